/*
 * Reads screen measures from the context's resources: isTablet uses the smallest-width
 * configuration, and getScreenWidth uses the shorter pixel side of the display metrics.
 */
package com.dalrerix.songoffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures.
 */
public class DisplayUtils {
	/**
	 * Tests whether the screen is a tablet's.
	 * @return the returned value is {@code true} when the screen's smallest width is at least
	 * 600dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Gets the screen's width as held upright.
	 * @return the returned value is the shorter side of the display in pixels.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a screen of 1080 by 1920 gives 1080, whether held upright or turned on its
		// side.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
