// Stand-in for the Facebook SDK (sign-in service): AccessTokenTracker. Creating one starts tracking
// the current AccessToken.
package com.facebook;

public abstract class AccessTokenTracker {
	public AccessTokenTracker() {
		AccessToken.trackers.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
