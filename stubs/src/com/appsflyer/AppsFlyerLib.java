// Stand-in for AppsFlyer (ad/analytics service): AppsFlyerLib. init, startTracking and trackEvent take
// what they are given and keep none of it. Nothing leaves the machine and no conversion data comes back.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void init(String key, AppsFlyerConversionListener listener, Context context) {
	}

	public void startTracking(Application application, String key) {
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
	}
}
