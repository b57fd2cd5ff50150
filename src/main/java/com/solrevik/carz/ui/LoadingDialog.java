/*
 * Builds a full-screen modal overlay: a dimmed backdrop that centers a dark box holding a spinner
 * above a white message line.
 */
package com.solrevik.carz.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrevik.carbuzz.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Window features must be requested before setContentView, so this comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LinearLayout background = new LinearLayout(context);
		background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Black at alpha 150 of 255 dims the screen behind while leaving it visible.
		background.setBackgroundColor(Color.argb(150, 0, 0, 0));
		background.setGravity(Gravity.CENTER);
		
		LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundResource(R.drawable.loading_black);
		background.addView(linear);
		
		// Uses the default spinner style, which is larger than the small one used beside images.
		ProgressBar bar = new ProgressBar(context);
		bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linear.addView(bar);
		
		TextView text = new TextView(context);
		text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setText(message);
		// The size is in scaled pixels, so it follows the user's font setting.
		text.setTextSize(22);
		linear.addView(text);
		
		// The backdrop fills the window, so its center gravity places the box in the middle of the
		// screen.
		setContentView(background);
	}

}
