// Stand-in for the Facebook SDK (sign-in service): FacebookSdk. It signs in the profile that a test
// or the start hands it through handProfile; nothing leaves the machine.
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {
	private static Context applicationContext;
	private static JSONObject handedProfile;

	/** A new application starts with no profile, no token and no trackers, as the real app's storage would. */
	public static void sdkInitialize(Context context) {
		Context app = context.getApplicationContext();
		if (app != applicationContext) {
			applicationContext = app;
			handedProfile = null;
			AccessToken.current = null;
			AccessToken.trackers.clear();
		}
	}

	/**
	 * Test entry: the Facebook account the login button signs in (id, name, email, gender, birthday,
	 * answered by Graph /me), or null for none. signedIn also makes a token for it current, as if an
	 * earlier run had signed in; otherwise no token is current.
	 */
	public static void handProfile(JSONObject profile, boolean signedIn) {
		handedProfile = profile;
		AccessToken.setCurrentAccessToken(signedIn && profile != null ? new AccessToken(profile) : null);
	}

	/** For the stand-in's LoginButton: makes a token for the handed profile current; null when none was handed. */
	public static AccessToken logIn() {
		if (handedProfile == null) {
			return null;
		}
		AccessToken token = new AccessToken(handedProfile);
		AccessToken.setCurrentAccessToken(token);
		return token;
	}
}
