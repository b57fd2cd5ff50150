/*
 * Lays the same pressed overlay over whatever ASynchImageView draws, image included, because the
 * overlay is painted after it.
 */
package com.solrevik.carz.ui.masked;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import com.solrevik.carz.ui.ASynchImageView;

/**
 * ASynchImageView that darkens while pressed.
 */
public class MaskedAsynchImageView extends ASynchImageView {

	public MaskedAsynchImageView(Context context) {
		super(context);
		// Keeps draw running for this view so the overlay is always painted.
		setWillNotDraw(false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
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
