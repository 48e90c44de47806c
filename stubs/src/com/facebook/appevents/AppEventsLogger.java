// Stand-in for the Facebook SDK (ad/analytics service): AppEventsLogger. It takes the events it is
// given and keeps none of them; nothing leaves the machine.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	public static void activateApp(Application application) {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
	}
}
