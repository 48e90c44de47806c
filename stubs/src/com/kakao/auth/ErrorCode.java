// Stand-in for the Kakao SDK (sign-in service): ErrorCode, the codes of an ErrorResult.
package com.kakao.auth;

public enum ErrorCode {
	CLIENT_ERROR_CODE(-777),
	INVALID_TOKEN_CODE(-401);

	public final int errorCode;

	ErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public static ErrorCode valueOf(int errorCode) {
		for (ErrorCode code : values()) {
			if (code.errorCode == errorCode) {
				return code;
			}
		}
		return null;
	}
}
