// Stand-in for the Kakao SDK (sign-in service): IApplicationConfig, the app's context for the SDK.
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
	Context getApplicationContext();
}
