// Stand-in for Google Play services (Analytics) Tracker: takes its settings, the screen name and
// every hit it is sent, and keeps none of them. Nothing leaves the machine.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void setSessionTimeout(long seconds) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void set(String key, String value) {
	}

	public void send(Map<String, String> hit) {
	}
}
