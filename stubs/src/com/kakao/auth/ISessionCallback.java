// Stand-in for the Kakao SDK (sign-in service): ISessionCallback, told when a Session opens or fails.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
	void onSessionOpened();

	void onSessionOpenFailed(KakaoException exception);
}
