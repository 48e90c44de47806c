// Stand-in for the Kakao SDK (sign-in service): LogoutResponseCallback, told when
// UserManagement.requestLogout has closed the session.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
	public abstract void onCompleteLogout();
}
