// Stand-in for the Kakao SDK (sign-in service): Session. Opening signs in the profile handed to
// KakaoSDK.handProfile; the ISessionCallbacks hear of it on the main looper.
package com.kakao.auth;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final long TOKEN_LIFETIME_MILLIS = 12 * 60 * 60 * 1000L;
	static Session currentSession = new Session();

	private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
	private UserProfile user;
	long expiresAt;

	public static Session getCurrentSession() {
		return currentSession;
	}

	public void addCallback(ISessionCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(ISessionCallback callback) {
		callbacks.remove(callback);
	}

	/** Opens again with the token kept from an earlier sign-in; false when there is none. */
	public boolean checkAndImplicitOpen() {
		if (user == null) {
			return false;
		}
		report(null);
		return true;
	}

	/** The stand-in signs in without another activity, so no activity result is the session's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** For the stand-in's LoginButton: signs in the handed profile, or fails when none was handed. */
	public void open() {
		start(KakaoSDK.handedProfile);
		report(user != null ? null : new KakaoException("no Kakao account to sign in"));
	}

	/** For the stand-in's UserManagement: logout and unlink. */
	public void close() {
		start(null);
	}

	/** The signed-in user, null while the session is closed. */
	public UserProfile getUserProfile() {
		return user;
	}

	void start(UserProfile profile) {
		user = profile;
		expiresAt = profile != null ? System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS : 0;
	}

	private void report(final KakaoException failure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ISessionCallback callback : new ArrayList<ISessionCallback>(callbacks)) {
					if (failure == null) {
						callback.onSessionOpened();
					} else {
						callback.onSessionOpenFailed(failure);
					}
				}
			}
		});
	}
}
