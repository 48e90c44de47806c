// Stand-in for the Kakao SDK (sign-in service): UserManagement. Answers from the open Session on the
// main looper (onSessionClosed while it is closed); logout and unlink close the Session.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.ErrorCode;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import java.util.List;

/**
 * Unlike the SDK, which sends these requests to Kakao's servers, this stub makes no network call
 * and ignores secureResource; a profile filtered by propertyKeys keeps its id but has null for
 * every property not listed.
 */
public class UserManagement {
	public static void requestMe(MeResponseCallback callback) {
		requestMe(callback, null, false);
	}

	/** propertyKeys ("nickname", "kaccount_email") choose the properties answered; null answers all. */
	public static void requestMe(final MeResponseCallback callback, List<String> propertyKeys, boolean secureResource) {
		final UserProfile user = Session.getCurrentSession().getUserProfile();
		final UserProfile me = user == null || propertyKeys == null ? user : new UserProfile(user.getId(),
				propertyKeys.contains("nickname") ? user.getNickname() : null,
				propertyKeys.contains("kaccount_email") ? user.getEmail() : null);
		post(new Runnable() {
			@Override
			public void run() {
				if (me == null) {
					callback.onSessionClosed(sessionClosed());
				} else {
					callback.onSuccess(me);
				}
			}
		});
	}

	public static void requestUnlink(final UnLinkResponseCallback callback) {
		final UserProfile user = Session.getCurrentSession().getUserProfile();
		Session.getCurrentSession().close();
		post(new Runnable() {
			@Override
			public void run() {
				if (user == null) {
					callback.onSessionClosed(sessionClosed());
				} else {
					callback.onSuccess(user.getId());
				}
			}
		});
	}

	public static void requestLogout(final LogoutResponseCallback callback) {
		Session.getCurrentSession().close();
		post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleteLogout();
			}
		});
	}

	private static ErrorResult sessionClosed() {
		return new ErrorResult(ErrorCode.INVALID_TOKEN_CODE.errorCode, "session closed");
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
