/*
 * Runs one HTTP or HTTPS request on a new thread and delivers the outcome through a Handler to an
 * OnCompleteListener. The constructors fix the URL and an optional POST body, optionally appending
 * device parameters; setContentType and setOnCompleteListener must be called before start to take
 * effect. start chooses the TLS path by URL prefix; both paths send a POST when a body exists and
 * a GET otherwise, read a 2xx body into a string and post a message to ResponseHandler. The
 * handler reports the document when the message carries one, and otherwise reports an error whose
 * code is the HTTP status or a negative constant.
 */
package com.evratro.util;

import android.os.Handler;
import android.os.Message;

import com.evratro.AppCenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpRequest {
	public interface OnCompleteListener {
		public void didFinishConnectionWithDoc(String doc);

		public void didFailedConnectionWithError(int errorCode);
	}

	private String contentType = "";
	String url;
	String postBody = null;
	public int tag = 0;
	private OnCompleteListener listener = null;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the request; listener callbacks run on that thread, which must have a Looper.
	 */
	ResponseHandler responseHandler = new ResponseHandler();
	/**
	 * Negative codes keep local failures apart from HTTP status codes, which are positive.
	 */
	public static int ERROR_MalformedURL = -1;
	public static int ERROR_IO = -2;
	public static int ERROR_JSON = -3;
	public static int ERROR_RESULT_FAILED = -4;

	public HttpRequest(String url) {
		responseHandler.owner = this;
		this.url = url;
	}

	public HttpRequest(String url, String params, boolean isAutoParameter) {
		responseHandler.owner = this;
		AppCenter center = AppCenter.defaultCenter();
		String autoParams = "&device_kind=D02&app_version=" + center.appVersion + "&device_id=" + center.deviceID;
		// A null params means GET with the extra parameters in the URL; any non-null params, even
		// an empty string, makes a POST body.
		if (params == null) {
			if (isAutoParameter)
				this.url = String.format("%s%s", url, autoParams);
			else
				this.url = url;
			postBody = null;
		} else {
			if (isAutoParameter) {
				this.url = url;
				postBody = params;
				postBody += autoParams;
			} else {
				this.url = url;
				postBody = params;
			}
		}
	}

	/**
	 * Static nested class, so it holds no implicit reference to a request; the constructors set
	 * owner instead.
	 */
	static class ResponseHandler extends Handler {
		public HttpRequest owner;

		@Override
		public void handleMessage(Message msg) {
			// No callback is made while AppCenter has no default instance.
			if (AppCenter.defaultCenter() == null)
				return;

			String str = (String) msg.obj;
			if (owner.listener != null) {
				// A null obj marks failure; a successful empty body arrives as "" and still counts
				// as a document.
				if (msg.obj == null)
					owner.listener.didFailedConnectionWithError(msg.what);
				else
					owner.listener.didFinishConnectionWithDoc(str);
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * readLine drops line breaks, so a multi-line body comes back as one joined line; an
	 * IOException while reading goes to the caller, which reports ERROR_IO.
	 */
	private String readStream(InputStream is) throws IOException {
		StringBuffer resultData = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				resultData.append(line);
			}
		} finally {
			br.close();
		}
		return resultData.toString();
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public HttpRequest setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
		return this;
	}

	public void start() {
		// The prefix test is case-sensitive and literal.
		if (this.url.startsWith("https")) {
			start_ssl();
		} else {
			// 통신을 해야 함으로 Thread를 생성한다
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL u = new URL(url);
						// 접속 주소를 가지고 있는 url 변수에 URL Class를 연결
						HttpURLConnection conn = (HttpURLConnection) u.openConnection();

						conn.setDoInput(true); // 입력을 사용하도록 설정 (default : true)
						conn.setDoOutput(false); // 출력을 사용하지 않도록 설정 (default : false)
						// Only a connect timeout is set on this path; reads have no explicit
						// limit.
						conn.setConnectTimeout(10000);
						conn.setDefaultUseCaches(false);
						if (contentType.length() > 0)
							conn.setRequestProperty("content-type", contentType);
						// The method must be set before getOutputStream, and the body is written
						// before getResponseCode so it goes out with the request.
						if (postBody != null) {
							conn.setRequestMethod("POST");
							conn.setDoOutput(true); // 출력 Stream 설정
							PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
							out.write(postBody);
							out.flush();
							out.close();
						}
						// getResponseCode sends the request if needed; any status from 200 to 299
						// counts as success, e.g. 204 yields an empty document.
						int rc = conn.getResponseCode();
						if (rc >= 200 && rc < 300) {
							InputStream in = conn.getInputStream();
							Message msg = new Message();
							// This path sends 0 on success while the TLS path sends the status
							// code; the listener's success callback receives only the body, not
							// this value.
							msg.what = 0;
							msg.obj = readStream(in);
							responseHandler.sendMessage(msg);
							in.close();
						} else {
							Message msg = new Message();
							msg.what = rc;
							responseHandler.sendMessage(msg);
						}
					} catch (MalformedURLException e) {
						responseHandler.sendEmptyMessage(HttpRequest.ERROR_MalformedURL);
						e.printStackTrace();
					} catch (IOException e) {
						responseHandler.sendEmptyMessage(HttpRequest.ERROR_IO);
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public void start_ssl() {
		// 통신을 해야 함으로 Thread를 생성한다
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL u = new URL(url);
					// 접속 주소를 가지고 있는 url 변수에 URL Class를 연결
					HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
					// Hostname 검증 설정
					conn.setHostnameVerifier(new HostnameVerifier() {
						public boolean verify(String host, SSLSession session) {
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
						}
					});

					try {
						// 기본 TLS SSLContext 사용
						SSLContext context = SSLContext.getInstance("TLS");
						// Null arguments select the default key managers, trust managers and
						// random source.
						context.init(null, null, null);
						conn.setSSLSocketFactory(context.getSocketFactory());
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (KeyManagementException e) {
						e.printStackTrace();
					}

					conn.setDoInput(true); // 입력을 사용하도록 설정 (default : true)
					conn.setConnectTimeout(10000);
					// Read timeout of 60000 ms, six times the 10000 ms connect timeout.
					conn.setReadTimeout(10000 * 6);
					conn.setDefaultUseCaches(false);
					if (contentType.length() > 0)
						conn.setRequestProperty("content-type", contentType);
					if (postBody != null) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true); // 출력 Stream 설정
						PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
						out.write(postBody);
						out.flush();
						out.close();
					}
					conn.connect();
					conn.setInstanceFollowRedirects(true);

					int rc = conn.getResponseCode();

					if (rc >= 200 && rc < 300) {
						InputStream in = conn.getInputStream();
						Message msg = new Message();
						msg.what = rc;
						msg.obj = readStream(in);
						responseHandler.sendMessage(msg);
						in.close();
					} else {
						// Error
						Message msg = new Message();
						// A non-2xx status is passed as the error code with no body, e.g. 404
						// reaches didFailedConnectionWithError(404).
						msg.what = rc;
						responseHandler.sendMessage(msg);
					}
				} catch (MalformedURLException e) {
					responseHandler.sendEmptyMessage(HttpRequest.ERROR_MalformedURL);
					e.printStackTrace();
				} catch (IOException e) {
					responseHandler.sendEmptyMessage(HttpRequest.ERROR_IO);
					e.printStackTrace();
				}
			}
		}).start();
	}
}
