// Stand-in for the Kakao SDK (sign-in service): ApiResponseCallback, the outcome of a Kakao API request.
package com.kakao.auth;

import com.kakao.network.ErrorResult;

public abstract class ApiResponseCallback<T> {
	public abstract void onSessionClosed(ErrorResult errorResult);

	public abstract void onNotSignedUp();

	public abstract void onSuccess(T result);

	public void onFailure(ErrorResult errorResult) {
	}
}
