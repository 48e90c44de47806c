// Stand-in for Google Play services (Analytics) Tracker: records its settings and every hit it is
// sent (with the screen name and the values set on it) in getHits(). Nothing leaves the machine.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public final String trackingId;
	public long sessionTimeout;
	public boolean advertisingIdCollection, exceptionReporting;
	private final Map<String, String> values = new HashMap<>();
	private final List<Map<String, String>> hits = new ArrayList<>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setSessionTimeout(long seconds) {
		sessionTimeout = seconds;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void enableExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}

	public synchronized void setScreenName(String screenName) {
		values.put("&cd", screenName);
	}

	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<>(values);
		sent.putAll(hit);
		hits.add(sent);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<>(hits);
	}
}
