/*
 * Sends a contact message to the service's save_contactus endpoint and reports the outcome. submit
 * reads and checks the three fields, and only then calls sendContactUs. sendContactUs builds a
 * form-encoded body and starts an HttpRequest, whose listener shows a thank-you dialog, the
 * server's message or a load-failed alert. The e-mail field is hidden for logged-in users, and
 * validation skips it for them.
 */
package com.evratro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUs extends Activity {
	
	private void showAlert(int msgId) {
		AppHelper.showAlertWithMessage(this, msgId);
	}

	private void showAlert(String msg) {
		AppHelper.showAlertWithMessage(this, msg);
	}

	public void sendContactUs(String email, String title, String contents) {
		String deviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);
		// The free-text fields are URL-encoded with Uri.encode, so characters such as & or =
		// cannot split the body; device_kind is fixed at D02, and the OS version is the SDK level
		// number.
		String body = String.format("user_id=%s&email=%s&title=%s&content=%s&device_kind=D02&device_os_version=%s&app_version=%s&device_id=%s", AppHelper.getUserId(ContactUs.this), Uri.encode(email), Uri.encode(title), Uri.encode(contents), deviceOSVersion, AppCenter.defaultCenter().appVersion, AppCenter.defaultCenter().deviceID);
		HttpRequest request = new HttpRequest(AppCenter.apiRootAddress + "/policies/save_contactus.json", body, false);

		request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {

			@Override
			public void didFinishConnectionWithDoc(String doc) {
				// An empty response body, or a screen already left, shows no message at all.
				if (!isFinishing() && !TextUtils.isEmpty(doc)) {
					try {
						JSONObject object = new JSONObject(doc);
						// The server sends code as a string; 1 means the message was saved, and
						// any other number shows the server's own message.
						int code = Integer.parseInt(object.getString("code"));
						if (code == 1) {

							AlertDialog.Builder builder = new AlertDialog.Builder(ContactUs.this, AlertDialog.THEME_HOLO_LIGHT);
							builder.setTitle(R.string.alerttitle);
							builder.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Closing the thank-you dialog leaves the screen through
									// onBackPressed, with its transition.
									onBackPressed();
								}
							});
							builder.setMessage(R.string.alert_contactud_thanks);
							builder.show();
						}
						else {
							showAlert(object.getString("message"));
						}
					}
					catch (JSONException e) {
						showAlert(R.string.alert_load_failed);
						e.printStackTrace();
					}
				}
			}

			@Override
			public void didFailedConnectionWithError(int error) {
				// Connection errors show the load-failed alert unless the screen is already
				// closing.
				if (!isFinishing()) {
					showAlert(R.string.alert_load_failed);
				}
			}
		});
		request.start();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Leaving the screen always runs this exit transition, whether through the back key or
		// after the thank-you dialog.
		overridePendingTransition(R.anim.popedview, R.anim.popview);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactus);

		Tracker tracker = AppCenter.getTracker(this);
		tracker.setScreenName("contactus_view");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.enableExceptionReporting(true);

		// Logged-in users are identified by user id, so the e-mail field is not needed.
		if (AppHelper.isLogin(this)) {
			findViewById(R.id.contactus_email).setVisibility(View.GONE);
		}
		
		findViewById(R.id.contactus_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		
		
		TextView navTitle = (TextView)findViewById(R.id.nav_title);
		EditText email = (EditText)findViewById(R.id.contactus_email);
		EditText title = (EditText)findViewById(R.id.contactus_title);
		EditText comment = (EditText)findViewById(R.id.contactus_contents);
		Button confirm = (Button)findViewById(R.id.contactus_submit_btn);

		navTitle.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		email.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		title.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		comment.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		confirm.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		
	}

	public void submit() {
		String email = ((EditText)findViewById(R.id.contactus_email)).getText().toString();
		String title = ((EditText)findViewById(R.id.contactus_title)).getText().toString();
		String contents = ((EditText)findViewById(R.id.contactus_contents)).getText().toString();
		
		if (!AppHelper.isLogin(this) && (email.length() < 5 || !AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", email))) {
			AppHelper.showAlertWithMessage(this, R.string.alert_emailisinvalid);
		}
		else if (contents.length() < 10) {
			AppHelper.showAlertWithMessage(this, R.string.alert_contentsempty);
		}
		else {
			sendContactUs(email, title, contents);
		}

	}
}
