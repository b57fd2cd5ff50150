/*
 * A full-width tappable row: a white 33-dip text label with a right-aligned arrow drawn over its
 * end, inside a vertical masked layout. The vertical layout lets addBorderLine place thin grey
 * lines above or below the row. Callers set the text through getTextView.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.ui.masked.MaskedLinearLayout;
import com.solrevik.carz.utils.FrameUtils;

public class BorderedCell extends MaskedLinearLayout{

	/**
	 * Arguments for addBorderLine. Top inserts at index 0, and any other value, Bottom included,
	 * appends at the end.
	 */
	public static final int Top = 1;
	public static final int Bottom =2;
	private TextView textView;
	
	public BorderedCell(Context context) {
		super(context);
		setLayoutParams( new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		
		// A relative layout lets the arrow overlap the right end of the full-width label and stay
		// vertically centred on it.
		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams( new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(container);
		
		textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(21f);
		textView.setBackgroundColor(Color.WHITE);
		textView.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		textView.setLayoutParams( new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(33)));
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		container.addView(textView);
		
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.arrow);
		RelativeLayout.LayoutParams arrowLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		arrow.setLayoutParams(arrowLayout);
		// The right padding keeps the arrow inset by the same amount as the label's text padding.
		arrow.setPadding(0, 0, FrameUtils.Padding, 0);
		
		container.addView(arrow);
	}
	
	public TextView getTextView() {
		return textView;
	}
	
	/**
	 * Adds a 1-pixel grey line as the first or last child. Each call adds a new line, so both
	 * sides can be bordered.
	 */
	public void addBorderLine(int position){
		View view = new View(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		view.setBackgroundColor(Color.argb(255,186,192,194));
		
		// getChildCount() as the index appends after the container and after any line already at
		// the bottom.
		addView(view,position==Top?0:getChildCount());
	}
	
}
