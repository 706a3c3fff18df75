/*
 * Reports the portrait screen width as the smaller display side, which is the same in either
 * orientation, and whether that width is positive and so usable for fitting columns.
 */
package com.velsaza.iqmusic;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

	/**
	 * The screen's width in pixels in portrait: the smaller side of the display
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Whether the screen's width is known
	 */
	public static boolean canFitColumns(Context context) {
		return getScreenWidth(context) > 0;
	}
}
