// Stand-in for Facebook In-App Notifications (push card): presentNotification shows a notification
// whose tap opens the given intent carrying the card; presentCardFromNotification shows the card's
// alert text in a dialog on the activity opened by that tap.
package com.facebook.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsManager {
	private static final String CARD = "fb_push_card";

	public static void presentNotification(Context context, Bundle notificationBundle, Intent onClickIntent) {
		String card = notificationBundle.getString(CARD);
		onClickIntent.putExtra(CARD, card);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(alertOf(card))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(CARD, 0, notification);
	}

	public static boolean presentCardFromNotification(Activity activity) {
		String card = activity.getIntent().getStringExtra(CARD);
		if (card == null) {
			return false;
		}
		activity.getIntent().removeExtra(CARD);
		new AlertDialog.Builder(activity).setMessage(alertOf(card)).setPositiveButton(android.R.string.ok, null).show();
		return true;
	}

	private static String alertOf(String card) {
		try {
			return new JSONObject(card).optString("alert");
		} catch (JSONException e) {
			return card;
		}
	}
}
