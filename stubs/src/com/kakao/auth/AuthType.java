// Stand-in for the Kakao SDK (sign-in service): AuthType, the ways to sign in.
package com.kakao.auth;

public enum AuthType {
	KAKAO_LOGIN_ALL
}
