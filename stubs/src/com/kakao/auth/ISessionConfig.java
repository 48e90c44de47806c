// Stand-in for the Kakao SDK (sign-in service): ISessionConfig, the app's session settings.
package com.kakao.auth;

public interface ISessionConfig {
	AuthType[] getAuthTypes();

	boolean isUsingWebviewTimer();

	boolean isSecureMode();

	ApprovalType getApprovalType();

	boolean isSaveFormData();
}
