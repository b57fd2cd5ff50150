/*
 * Builds the app's top bar as a vertical stack: a toolbar row holding the logo, a right-aligned
 * Cars button and a left-aligned back button, then a bordered "Comparison / N trims" cell below
 * it. The trim count is read once from DatabaseManager when the bar is built and kept in
 * trimsCount. After that, only addToTrimsCount changes it, which also rewrites the label and shows
 * or hides the cell. Tapping the cell asks UIManager to switch to the trims basket view.
 */
package com.solrevik.carz;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.screens.BorderedCell;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

public class UpperBar extends LinearLayout {
	private MaskedButton carsButton;
	private MaskedButton backButton;
	private BorderedCell trimsButton;
	private ImageView logo;
	/**
	 * Local copy of the basket count that drives both the label text and whether the cell is
	 * shown.
	 */
	private int trimsCount;
	
	public UpperBar(Context context) {		
		super(context);
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout bar = new RelativeLayout(context);
		bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bar.setPadding(FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5), 0);
		bar.setBackgroundResource(R.drawable.toolbar);
		addView(bar);
		
		logo = new ImageView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		logo.setLayoutParams(lp);
		logo.setImageResource(R.drawable.logo);
		logo.setPadding(FrameUtils.transaleDipToPixels(5), 0, 0, 0);
		bar.addView(logo);
		
		carsButton = new MaskedButton(context);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		carsButton.setLayoutParams(lp);
		carsButton.setBackgroundResource(R.drawable.toobar_button);
		carsButton.setText("Cars");	
		carsButton.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		carsButton.setTextSize(21);
		carsButton.setTextColor(Color.argb(255, 231, 231, 231));
		carsButton.getPaint().setFakeBoldText(true);
		
		bar.addView(carsButton);
		
		backButton = new MaskedButton(context);
		backButton.setBackgroundResource(R.drawable.toobar_button);
	            	
	    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton.setLayoutParams(lp);
		backButton.setTextSize(21);
		backButton.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		backButton.getPaint().setFakeBoldText(true);
		backButton.setTextColor(Color.argb(255, 231, 231, 231));
		// INVISIBLE rather than GONE, so the button keeps its slot in the bar; no text is set
		// here.
		backButton.setVisibility(View.INVISIBLE);
	    
		bar.addView(backButton);
		
		trimsButton = new BorderedCell(context);
		
		trimsButton.addBorderLine(2);
		
		// Label example: a count of 1 gives "1 trim", 3 gives "3 trims"; a count of 0 gives "0
		// trim", but the cell is hidden below.
		trimsCount = DatabaseManager.getInstance().getTrimsBasketCount();
		Utils.setSpannableString(trimsButton.getTextView(), "Comparison / ", Color.BLACK, trimsCount+" trim"+(trimsCount > 1 ? "s" : ""), Color.argb(255, 81, 123, 137));
		
		trimsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIManager.getInstance().switchToTrimsBasketView();
			} 
		});
		
		addView(trimsButton);
		
		// GONE removes the cell from layout entirely, so an empty basket takes no vertical space.
		if (trimsCount == 0) {
			trimsButton.setVisibility(View.GONE);
		}
	}
	
	public Button getCarsButton() {
		return carsButton;
	}
	
	public Button getBackButton() {
		return backButton;
	}
	
	public BorderedCell getTrimsButton() {
		return trimsButton;
	}
	
	public ImageView getLogo() {
		return logo;
	}
	
	/**
	 * Adds a signed delta to the count; visibility changes only when leaving 0 (shown) or when
	 * dropping from 1 (hidden). For example, 0 plus 1 shows the cell, and 1 minus 1 hides it. The
	 * root view is asked to re-layout so the space the cell gains or frees is redistributed.
	 */
	public void addToTrimsCount(int value)
	{
		int oldCount = trimsCount;
		trimsCount += value;
		
		if (oldCount == 0)
		{
			trimsButton.setVisibility(View.VISIBLE);
			UIManager.getInstance().getRootView().requestLayout();
		}
		else
		if (oldCount == 1 && value < 0)
		{
			trimsButton.setVisibility(View.GONE);
			UIManager.getInstance().getRootView().requestLayout();
		}
		
		Utils.setSpannableString(trimsButton.getTextView(), "Comparison / ", Color.BLACK, trimsCount+" trim"+(trimsCount > 1 ? "s" : ""), Color.argb(255, 81, 123, 137));
	}
	
	public void setTrimButtonVisibilty(int visibilty)
	{
		// Ignored while the count is 0, so callers cannot reveal the cell for an empty basket.
		if (trimsCount > 0)
			trimsButton.setVisibility(visibilty);
	}
}
