// Stand-in for the Kakao SDK (sign-in service): KakaoException, why a Session did not open.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
	public KakaoException(String message) {
		super(message);
	}
}
