/*
 * Converts between dp and pixels using the display density from the context's resources, rounding
 * to the nearest int both ways.
 */
package com.evratro.util;

import android.content.Context;

public class DensityUtils {

	private static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static int dpToPx(Context context, int dp) {
		float density = getDensity(context);
		return Math.round(dp * density);
	}
	
	public static int pxToDp(Context context, int px) {
		float density = getDensity(context);
		return Math.round(px / density);
	}
}
