// Stand-in for the Facebook SDK (ad/analytics service): AppEventsLogger. It only records the events it
// is given in loggedEvents, which a test can read; nothing leaves the machine.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	/** Each logged event: its parameters plus "_eventName" and, where given, "_valueToSum". */
	public static final List<Bundle> loggedEvents = new ArrayList<Bundle>();

	public static void activateApp(Application application) {
		log("fb_mobile_activate_app", null, null);
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
		log(eventName, null, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		log(eventName, valueToSum, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		Bundle purchase = new Bundle(parameters);
		purchase.putString("fb_currency", currency.getCurrencyCode());
		log("fb_mobile_purchase", purchaseAmount.doubleValue(), purchase);
	}

	private static void log(String eventName, Double valueToSum, Bundle parameters) {
		Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
		event.putString("_eventName", eventName);
		if (valueToSum != null) {
			event.putDouble("_valueToSum", valueToSum);
		}
		loggedEvents.add(event);
	}
}
