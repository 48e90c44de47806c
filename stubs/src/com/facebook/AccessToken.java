// Stand-in for the Facebook SDK (sign-in service): AccessToken, the signed-in account's token.
// Changes of the current token reach each AccessTokenTracker on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {
	static AccessToken current;
	static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

	final JSONObject profile;

	AccessToken(JSONObject profile) {
		this.profile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Used by the stand-in's sign-in and LoginManager.logOut. */
	public static void setCurrentAccessToken(final AccessToken token) {
		final AccessToken old = current;
		current = token;
		if (old == token) {
			return;
		}
		for (final AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(trackers)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					tracker.onCurrentAccessTokenChanged(old, token);
				}
			});
		}
	}
}
