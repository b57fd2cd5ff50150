/*
 * A LinearLayout whose draw adds a black fill at alpha 150 over its children whenever isPressed
 * holds.
 */
package com.solrevik.carz.ui.masked;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * LinearLayout that darkens while pressed.
 */
public class MaskedLinearLayout extends LinearLayout {

	public MaskedLinearLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// The fill covers the whole clip given to this view's draw.
		if (isPressed()) {
			canvas.drawColor(Color.argb(150, 0, 0, 0));
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
