// Stand-in for the Kakao SDK (sign-in service): AuthService. The token info of the open Session, on
// the main looper; onSessionClosed while it is closed.
package com.kakao.auth;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.network.response.AccessTokenInfoResponse;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public class AuthService {
	public static void requestAccessTokenInfo(final ApiResponseCallback<AccessTokenInfoResponse> callback) {
		final Session session = Session.getCurrentSession();
		final UserProfile user = session.getUserProfile();
		final long expiresInMillis = session.expiresAt - System.currentTimeMillis();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user == null) {
					callback.onSessionClosed(new ErrorResult(ErrorCode.INVALID_TOKEN_CODE.errorCode, "session closed"));
				} else {
					callback.onSuccess(new AccessTokenInfoResponse(user.getId(), expiresInMillis));
				}
			}
		});
	}
}
