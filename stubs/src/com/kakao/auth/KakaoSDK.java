// Stand-in for the Kakao SDK (sign-in service): KakaoSDK. It signs in the profile that a test or the
// start hands it through handProfile; nothing leaves the machine.
package com.kakao.auth;

import android.content.Context;

import com.kakao.usermgmt.response.model.UserProfile;

public final class KakaoSDK {
	private static Context applicationContext;
	static UserProfile handedProfile;

	/** A new application starts with no profile and a closed session, as the real app's storage would. */
	public static void init(KakaoAdapter adapter) {
		Context app = adapter.getApplicationConfig().getApplicationContext();
		if (app != applicationContext) {
			applicationContext = app;
			handedProfile = null;
			Session.currentSession = new Session();
		}
	}

	/**
	 * Test entry: the Kakao account the login button signs in (id, nickname, email, answered by
	 * UserManagement.requestMe), or null for none. signedIn also leaves the session open for it, as
	 * if an earlier run had signed in; otherwise the session is closed.
	 */
	public static void handProfile(UserProfile profile, boolean signedIn) {
		handedProfile = profile;
		Session.getCurrentSession().start(signedIn ? profile : null);
	}
}
