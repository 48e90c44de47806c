// Stand-in for AppsFlyer (ad/analytics service): AppsFlyerLib. init and startTracking record what they
// are given; trackEvent records each event in trackedEvents, which a test can read. Nothing leaves
// the machine and no conversion data comes back.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public String devKey;
	public AppsFlyerConversionListener conversionListener;
	public boolean tracking;
	/** Each tracked event: "eventName" followed by its values. */
	public final List<Map<String, Object>> trackedEvents = new ArrayList<Map<String, Object>>();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void init(String key, AppsFlyerConversionListener listener, Context context) {
		devKey = key;
		conversionListener = listener;
	}

	public void startTracking(Application application, String key) {
		devKey = key;
		tracking = true;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("eventName", eventName);
		event.putAll(eventValues);
		trackedEvents.add(event);
	}
}
