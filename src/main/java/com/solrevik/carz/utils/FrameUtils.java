/*
 * Building one with an activity fills the static screen fields; until then they, and the
 * conversion, give 0.
 */
package com.solrevik.carz.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and the dip conversion, read once from the activity.
 */
public class FrameUtils {
	public static int Width;
	public static int Height;
	public static int Padding;
	private static float density;
	
	public FrameUtils(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Width = metrics.widthPixels;
		Height = metrics.heightPixels;
		density = metrics.density;
		Padding = transaleDipToPixels(10);
	}
	
	public static int transaleDipToPixels(int dip) {
		// Rounds to the nearest pixel: 10 dip at density 2.75 is 27.5, and adding 0.5 gives 28.
		return (int) (dip * density + 0.5f);
	}
}
