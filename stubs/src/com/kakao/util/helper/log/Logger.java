// Stand-in for the Kakao SDK (sign-in service): Logger, writing to the Android log.
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
	private static final String TAG = "Kakao";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(Throwable throwable) {
		Log.e(TAG, throwable.getMessage(), throwable);
	}
}
