/*
 * Full-screen vertical panel with a toolbar strip across the top, holding a Close button at the
 * left and an optional centred title. Pressing Close first notifies the registered
 * OnPopupCloseListener, if one is set, and then clears the current popup through UIManager, so the
 * listener runs while this view is still the active popup. Touches that reach the panel are
 * consumed, so they do not fall through to the screen beneath.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.FrameUtils;

public class PopupView extends LinearLayout 
{
	
	private OnPopupCloseListener listener;

	private RelativeLayout bar;

	private TextView title;

	public PopupView(Context context)
	{
		super(context);
		
		setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
		setBackgroundColor(Color.argb(255, 186, 192, 194));

		setOrientation(LinearLayout.VERTICAL);
		
		bar = new RelativeLayout(context);
		bar.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
		bar.setBackgroundResource(R.drawable.toolbar);
		bar.setPadding(FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5), 0);
		addView(bar);

		MaskedButton close = new MaskedButton(context);
		close.setBackgroundResource(R.drawable.toobar_button);
		RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		close.setLayoutParams(closeButtonLayout);
		close.setTextSize(21.0f);
		close.setText("Close");
		close.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		close.getPaint().setFakeBoldText(true);
		close.setTextColor(Color.argb(255, 231, 231, 231));
		close.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The listener is optional; with none set, Close still dismisses the popup.
				if (listener != null)
					listener.onPopupClose(getMe());
				
				UIManager.getInstance().setPopup(null);
			}
		});
		bar.addView(close);
	}

	/**
	 * Inside the anonymous click listener `this` names the listener, so this helper is how the
	 * popup passes itself to onPopupClose.
	 */
	private PopupView getMe() 
	{
		return this;
	}

	public void setOnPopupCloseListener(OnPopupCloseListener listener) 
	{
		this.listener = listener;
	}
	
	public void hideToolbar()
	{
		// INVISIBLE rather than GONE keeps the bar's height, so the content below does not move up
		// into its place.
		bar.setVisibility(View.INVISIBLE);
	}
	
	public RelativeLayout getToobar()
	{
		return bar;
	}
	
	public void setTitleText(String text)
	{
		// Null or empty text removes the title view entirely rather than leaving a blank label; a
		// later non-empty call creates it again.
		if (text == null || text.length() == 0)
		{
			if (title != null)
			{
				bar.removeView(title);
				title = null;
			}
		}
		else
		{
			// The title view is built once and reused, so repeated calls only change its text.
			if (title == null)
			{
				title = new TextView(getContext());
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				title.setLayoutParams(titleParams);
				title.setTextSize(18.0f);
				title.setTextColor(Color.WHITE);
				bar.addView(title);
			}
			title.setText(text);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		// swallow touches so they don't reach views underneath the popup
		return true;
	}
	
	public interface OnPopupCloseListener
	{
		public void onPopupClose(PopupView view);
	}
}
