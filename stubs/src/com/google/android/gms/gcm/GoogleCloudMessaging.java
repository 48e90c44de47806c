// Stand-in for Google Play services (GCM) GoogleCloudMessaging: register() makes a registration id
// on the device (from the app, the device id and the sender ids, so it stays the same), and
// getMessageType() reads a push intent's "message_type" extra ("gcm", a plain message, when absent).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = context.getPackageName() + ":" + deviceId + ":" + TextUtils.join(",", senderIds);
		return "local-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
