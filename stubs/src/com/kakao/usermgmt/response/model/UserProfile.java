// Stand-in for the Kakao SDK (sign-in service): UserProfile, a Kakao account (made by a test or the
// start and handed to KakaoSDK.handProfile).
package com.kakao.usermgmt.response.model;

public class UserProfile {
	private final long id;
	private final String nickname;
	private final String email;

	public UserProfile(long id, String nickname, String email) {
		this.id = id;
		this.nickname = nickname;
		this.email = email;
	}

	public long getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getEmail() {
		return email;
	}
}
