/*
 * Application subclass that sets up MultiDex and the Kakao, Facebook and AppsFlyer SDKs at
 * startup. It keeps static handles to itself and to a current activity. onCreate stores the
 * instance before any SDK call. getGlobalApplicationContext returns that instance and throws while
 * it is unset, which is before onCreate runs and after onTerminate. currentActivity is only held
 * here; its value is whatever was last passed to setCurrentActivity.
 */
package com.evratro;

import android.app.Activity;
import android.util.Log;

import com.evratro.kakaoLogin.KakaoConfigAdapter;
import com.facebook.FacebookSdk;
import com.kakao.auth.KakaoSDK;

import java.util.Map;

public class EvratroApplication extends android.support.multidex.MultiDexApplication {
	/**
	 * singleton 애플리케이션 객체
	 */
	private static volatile EvratroApplication instance = null;
	/**
	 * singleton Current Activity
	 */
	private static volatile Activity currentActivity = null;

	/**
	 * 애플리케이션 종료시 singleton 어플리케이션 객체 초기화.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		instance = null;
	}

	/**
	 * MultiDex 및 외부 SDK 초기화
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any SDK setup, so getGlobalApplicationContext already succeeds for code run
		// later in this method.
		instance = this;
		android.support.multidex.MultiDex.install(this);

		KakaoSDK.init(new KakaoConfigAdapter());
		FacebookSdk.sdkInitialize(getApplicationContext());
		com.facebook.appevents.AppEventsLogger.activateApp(this);

		/**
		 * AppsFlyer
		 */
		com.appsflyer.AppsFlyerConversionListener conversionDataListener =
				new com.appsflyer.AppsFlyerConversionListener() {

					// Conversion and attribution data are ignored when they arrive. Only the two
					// failure callbacks do anything, and they just log the message.
					@Override
					public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
					}

					@Override
					public void onInstallConversionFailure(String errorMessage) {
						Log.d("AppsFlyer_4.8.6", "error getting conversion data: " + errorMessage);
					}

					@Override
					public void onAppOpenAttribution(Map<String, String> conversionData) {
					}

					@Override
					public void onAttributionFailure(String errorMessage) {
						Log.d("AppsFlyer_4.8.6", "error onAttributionFailure : " + errorMessage);
					}
				};
		// The listener is registered through init before startTracking starts tracking. Both calls
		// pass the same key string.
		com.appsflyer.AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, getApplicationContext());
		com.appsflyer.AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");

	}

	/**
	 * singleton 애플리케이션 객체를 얻는다.
	 *
	 * @return singleton 애플리케이션 객체
	 */
	public static EvratroApplication getGlobalApplicationContext() {
		if (instance == null)
			throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");
		return instance;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		EvratroApplication.currentActivity = currentActivity;
	}
}
