/*
 * Shows a full-width strip 50 dip high on a dark blue background, with centered white text naming
 * the location it was made for.
 */
package com.solrevik.carz.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: a plain strip that shows where
 * the ad sits and for which location it was asked.
 */
public class AdView extends TextView {
	
	public AdView(Context context, int location) {
		super(context);
		// The height comes from FrameUtils, so a FrameUtils must be built first or the strip gets
		// 0 pixels.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(50)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(40, 60, 90));
		setTextColor(Color.WHITE);
		// The tests read this text; location 7 gives "Ad (7)".
		setText("Ad (" + location + ")");
	}
}
