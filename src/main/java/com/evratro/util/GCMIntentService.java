/*
 * Receives push-message intents on the IntentService worker thread and turns them into
 * notifications. onHandleIntent copies three flags from the "cache" preferences into fields, then
 * for a non-empty "gcm" message either calls showNotification, hands a card payload to the
 * external notifications manager, or first copies "body" into "message". showNotification reads
 * those flags, so it relies on onHandleIntent having set them for the current intent. After
 * posting, it launches GCM_Activity while the keyguard restricts input, and otherwise posts a
 * custom toast through toastHandler.
 */
package com.evratro.util;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evratro.GCM_Activity;
import com.evratro.MainActivity;
import com.evratro.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class GCMIntentService extends IntentService {
	public static final String TAG = "appdev";
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Standard vibration pattern of off/on pairs: wait 0 ms, then vibrate for 1000 ms.
	 */
	long[] vibratePattern = { 0, 1000 };
	boolean alarmEnabled = false, soundEnabled = false, vibrateEnabled = false;
	/**
	 * Static, so the counter is shared by every instance in the process; it serves as both
	 * notification id and PendingIntent request code, and is incremented only after notify.
	 */
	public static int noti_id = 0;
	String senderId = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super("GcmIntentService");
		
	}

	private void showNotification(Bundle extra) {
		String msg = "";
		String title = "";
		try {
			// Both values are URL-decoded as UTF-8, so "+" becomes a space and %XX escapes become
			// characters; the title defaults to an empty string when absent.
			msg = URLDecoder.decode(extra.getString("message"), "UTF-8");
			title = URLDecoder.decode(extra.getString("title", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String img_url = "";
		if (extra.containsKey("img_url"))
			img_url = extra.getString("img_url");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		builder.setContentTitle(title);
		builder.setContentText(msg);
		if (img_url.length() > 0) {
			// With an image that downloads, the collapsed text is cleared and the message is shown
			// as the picture's summary; otherwise the message stays as the text.
			try {
				Bitmap large, img;
				large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				URL image = new URL(img_url);
				// The download runs synchronously on the worker thread; on an IOException the
				// builder keeps the plain title and text and no style is set.
				InputStream in = image.openStream();
				img = BitmapFactory.decodeStream(in);
				in.close();

				// Big picture style shows the downloaded image
				NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle();
				bs.bigLargeIcon(large);
				bs.bigPicture(img);
				bs.setSummaryText(msg);
				builder.setStyle(bs);
				builder.setContentText("");
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			// Without an image, the expanded view shows the whole message under the title.
			NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
			bs.bigText(msg).setBigContentTitle(title);

			builder.setContentText(msg);
			builder.setStyle(bs);
		}
		builder.setAutoCancel(true);
		// LED in the app colour, 3000 ms on and 3000 ms off.
		builder.setLights(getResources().getColor(R.color.evratroColor), 3000, 3000);

		if (vibrateEnabled) {
			builder.setVibrate(vibratePattern);
		}
		if (soundEnabled) {
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(defaultSoundUri);
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("extra", extra);
		// Each notification's request code is its id, so each keeps its own message's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, noti_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(noti_id, builder.build());
		noti_id++;

		final KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (myKM.inKeyguardRestrictedInputMode()) {
			// 잠겨 있을때
			/* Create Pending Intents. */
			Intent launch_intent = new Intent(getApplicationContext(), GCM_Activity.class);
			launch_intent.putExtra("extra", extra);
			launch_intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each launch
			// replaces the previous extras.
			PendingIntent p_intent = PendingIntent.getActivity(getApplicationContext(), 0, launch_intent, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				p_intent.send();
			} catch (Exception e) {
			}
		} else {
			Message toastMsg = new Message();
			toastMsg.obj = "[" + title + "]\n" + msg;
			// toastHandler is created when the service object is constructed, so the toast is
			// shown on that thread's looper rather than on the worker thread running
			// onHandleIntent.
			toastHandler.sendMessage(toastMsg);
		}
	}

	Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.gcm_toast_activity, null);
			TextView tv = (TextView) view.findViewById(R.id.toast_tv);
			tv.setText((String) msg.obj);
			Toast toast = new Toast(getApplicationContext());
			// Centred horizontally and shifted 250 pixels up from the default position.
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -250);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every flag defaults to true, so alerts, sound and vibration stay on until the stored
		// preference turns them off.
		SharedPreferences prefs = getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		alarmEnabled = prefs.getBoolean("alarm_enable", true);
		soundEnabled = prefs.getBoolean("alarm_sound_enable", true);
		vibrateEnabled = prefs.getBoolean("alarm_vib_enable", true);

		if (alarmEnabled) {
			Bundle extras = intent.getExtras();
			com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			// Only a non-empty bundle whose message type is "gcm" is handled; other message types
			// are dropped.
			if (!extras.isEmpty() && "gcm".equals(messageType)) {
				if (extras.containsKey("message")) {
					showNotification(extras);

				} else {
					// Facebook push message
					try {
						if (extras.containsKey("fb_push_card")) {
							Intent onClickIntent = new Intent(getApplicationContext(), MainActivity.class);
							com.facebook.notifications.NotificationsManager.presentNotification(this, extras, onClickIntent);
						} else {
							// Copying "body" into "message" lets payloads without a "message" key
							// reuse showNotification; exceptions from either branch are discarded.
							extras.putString("message", extras.getString("body"));
							showNotification(extras);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
