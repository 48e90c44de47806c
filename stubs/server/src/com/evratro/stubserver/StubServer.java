// Stand-in for the app's own servers, TrustYou's review API and Google Static Maps (see the class comment below).
package com.evratro.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own servers, TrustYou's review API and Google Static Maps: the API server (main info, search,
 * suggestions, hotel pages, favourites, contact form), the member server (members, events,
 * reservations, saved cards, push flags), the rate server (prices per booking site), the click-out
 * server (booking pages of the sites, booking log), TrustYou's meta review and the static map
 * image (a plain picture of the asked size, no map), all answered on 127.0.0.1 from data.json and what
 * the requests change while it runs.
 *
 * HTTPS uses the key in the keystore named by javax.net.ssl.trustStore (the build makes it with
 * keytool; the same file is the runs' trust store); plain HTTP is served on a second port.
 */
public class StubServer {
	private HttpsServer https;
	private HttpServer http;
	final Routes routes;

	private StubServer(JsonObject data) {
		routes = new Routes(this, data);
	}

	/** Starts HTTPS on the port (0 = a free one) and HTTP on a free port, with data.json's data. */
	public static StubServer start(int port) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("data.json");
		if (in == null)
			throw new IOException("data.json is not on the class path beside StubServer");
		StubServer server = new StubServer(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		in.close();
		server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.https.createContext("/", server::handle);
		server.http.createContext("/", server::handle);
		server.https.start();
		server.http.start();
		return server;
	}

	private static SSLContext sslContext() throws IOException {
		String file = System.getProperty("javax.net.ssl.trustStore");
		String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
		if (file == null)
			throw new IOException("javax.net.ssl.trustStore must name the stub server's keystore");
		try (InputStream in = new FileInputStream(file)) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(in, password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	public String root() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	public String httpRoot() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** For AppCenter.apiRootAddress. */
	public String apiRoot() {
		return root() + "/api";
	}

	/** For AppCenter.memberRootAddress. */
	public String memberRoot() {
		return root() + "/rest";
	}

	/** For AppCenter.rateRootAddress. */
	public String rateRoot() {
		return root() + "/rate";
	}

	/** For AppCenter.clickRootAddress. */
	public String clickRoot() {
		return root() + "/click";
	}

	/** Stands for https://api.trustyou.com. */
	public String trustYouRoot() {
		return root() + "/trustyou";
	}

	/** Stands for https://maps.googleapis.com (AppCenter.staticMapRootAddress). */
	public String staticMapRoot() {
		return root() + "/googlemaps";
	}

	/** The app version main.json offers as the latest one. */
	public void setLatestVersion(String version) {
		synchronized (routes) {
			routes.latestVersion = version;
		}
	}

	/** Takes the events off: the banner list is empty from then on. */
	public void clearEvents() {
		synchronized (routes) {
			routes.clearEvents();
		}
	}

	/** Contact-form messages and mails (temporary passwords) sent while it runs. */
	public List<JsonObject> messages() {
		synchronized (routes) {
			return new ArrayList<JsonObject>(routes.messages);
		}
	}

	/** The push flags last sent for a device id (empty when none). */
	public JsonObject pushFlags(String deviceId) {
		synchronized (routes) {
			JsonObject flags = routes.push.get(deviceId);
			return flags == null ? new JsonObject() : flags.deepCopy();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Object reply;
		int status = 200;
		try {
			Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			synchronized (routes) {
				reply = routes.route(decode(exchange.getRequestURI().getRawPath()), params);
			}
			if (reply == null) {
				status = 404;
				reply = "<html><body>Not found</body></html>";
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = "<html><body>" + e + "</body></html>";
		}
		String type = "text/html; charset=utf-8";
		byte[] body;
		if (reply instanceof byte[]) {
			type = "image/png";
			body = (byte[]) reply;
		} else if (reply instanceof JsonElement) {
			type = "application/json; charset=utf-8";
			body = Routes.G.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
		} else {
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Form or query text as a server reads it (a=1&b[]=2&b[]=3): split on "&", then at the first "=", both sides URL-decoded. */
	static void parse(String text, Map<String, List<String>> params) {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!params.containsKey(key))
				params.put(key, new ArrayList<String>());
			params.get(key).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** A small PNG whose colours follow the name. */
	static byte[] png(String name) throws IOException {
		final int hash = name.hashCode();
		return png(96, 64, (x, y) -> {
			int shade = (x + y) % 32 < 16 ? 0 : 40;
			return (((hash >> 16) + shade) & 0xff) << 16 | (((hash >> 8) + shade) & 0xff) << 8 | ((hash + shade) & 0xff);
		});
	}

	/** Static Maps' picture of the asked size ("720x360"): one red circle on a plain ground, no map. */
	static byte[] staticMap(String size) throws IOException {
		String[] wh = size.split("x");
		final int width = Integer.parseInt(wh[0]), height = Integer.parseInt(wh[1]), r = Math.min(width, height) / 4;
		return png(width, height, (x, y) -> {
			int dx = x - width / 2, dy = y - height / 2;
			return dx * dx + dy * dy < r * r ? 0xee3755 : 0xe8e4dc;
		});
	}

	/** An RGB PNG, each pixel's colour (0xRRGGBB) from rgb; made without AWT. */
	private static byte[] png(int width, int height, IntBinaryOperator rgb) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0;
			for (int x = 0; x < width; x++) {
				int c = rgb.applyAsInt(x, y);
				raw[i++] = (byte) (c >> 16);
				raw[i++] = (byte) (c >> 8);
				raw[i++] = (byte) c;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			idat.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
				(byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	/** Starts the server (port from the first argument, default a free one) and prints its roots. */
	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("apiRootAddress    = " + server.apiRoot());
		System.out.println("memberRootAddress = " + server.memberRoot());
		System.out.println("rateRootAddress   = " + server.rateRoot());
		System.out.println("clickRootAddress  = " + server.clickRoot());
		System.out.println("TrustYou root     = " + server.trustYouRoot());
		System.out.println("Static Maps root  = " + server.staticMapRoot());
	}
}
