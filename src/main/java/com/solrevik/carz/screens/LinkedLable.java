/*
 * Shows a data object's name as a single-line clickable label that opens the matching manufacturer
 * or keyword screen and darkens while pressed.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.DataObject;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;

public class LinkedLable extends TextView{

	private DataObject dataObject;
	
	public LinkedLable(Context context , DataObject obj){
		super(context);
		dataObject = obj;
		setClickable(true);
		// Keeps drawing enabled so the draw override can paint the pressed overlay.
		setWillNotDraw(false);
		setSingleLine();
		// Long names are cut in the middle, so both the start and the end stay visible.
		setEllipsize(TextUtils.TruncateAt.MIDDLE);
		setText(obj.Name);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast depends on Type matching the object's subclass; any other Type does
				// nothing on click.
				switch (dataObject.Type) {
					case DataObject.Manufacture:
						UIManager.getInstance().switchToManufactureView((ManufactureObject) dataObject);
						break;
		
					case DataObject.Keyword:
						UIManager.getInstance().switchToKeywordView((KeywordObject) dataObject);
						break;
						
					default:
						break;
				}
			}
		});
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (isPressed()){
			// A half-transparent black layer is painted over the text while the label is held
			// down.
			canvas.drawColor(Color.argb(150, 0, 0, 0));
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on every press-state change, so the overlay shows on press and clears on
		// release.
		invalidate();
	}
}
