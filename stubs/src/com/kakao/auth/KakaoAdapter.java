// Stand-in for the Kakao SDK (sign-in service): KakaoAdapter, the app's configuration for KakaoSDK.init.
package com.kakao.auth;

public abstract class KakaoAdapter {
	public abstract ISessionConfig getSessionConfig();

	public abstract IApplicationConfig getApplicationConfig();
}
