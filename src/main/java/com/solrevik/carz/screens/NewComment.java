/*
 * Full-screen panel for writing a comment, with a text box and Cancel, Clear and Post buttons. A
 * text watcher enables Clear once any text exists and Post once it holds more than four
 * characters. Post hides the keyboard and passes the text to the listener set through
 * setOnNewCommentListener. Cancel hides the keyboard and clears the popup through UIManager.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.FrameUtils;

public class NewComment extends FrameLayout 
{
	/**
	 * Ids used by the RelativeLayout rules that place the buttons below the text box and Clear to
	 * the right of Cancel.
	 */
	private static final int TextViewId = 1;
	private static final int CancelButtonId = 2;
	
	/**
	 * Post and Clear are fields because the text watcher enables and disables them.
	 */
	private MaskedButton post;
	private MaskedButton clear;
	private EditText textView;
	
	private OnNewCommentAdded onNewCommentAdded;

	public NewComment(Context context) 
	{
		super(context);
		
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		RelativeLayout content = new RelativeLayout(context);
		content.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		// The inner panel takes only the height of its content. The rest of the frame shows the
		// outer grey.
		content.setBackgroundColor(Color.rgb(112, 139, 148));
		content.setPadding(FrameUtils.Padding,FrameUtils.Padding*2,FrameUtils.Padding,FrameUtils.Padding);
		addView(content);
		
		textView = new EditText(context);
		textView.setBackgroundColor(Color.WHITE);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				FrameUtils.transaleDipToPixels(240)));
		((RelativeLayout.LayoutParams)textView.getLayoutParams()).setMargins(0, 0, 0, FrameUtils.Padding);
		// Top gravity starts typing at the top of the 240dp box, not at its centre.
		textView.setGravity(Gravity.TOP);
		textView.setId(TextViewId);
		textView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Post needs at least five characters: "Nice" (4) keeps Post disabled but enables
				// Clear. The watcher uses post and clear, which are assigned later in this
				// constructor, so it relies on no text change firing before they exist.
				post.setEnabled(s.length() > 4);
				clear.setEnabled(s.length() > 0);
			}
		});
		content.addView(textView);
		
		MaskedButton cancel = new MaskedButton(context);
		RelativeLayout.LayoutParams cancelParameters = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		// Cancel sits at the left under the text box.
		cancelParameters.addRule(RelativeLayout.BELOW,TextViewId);
		cancel.setLayoutParams(cancelParameters);
		cancel.setBackgroundResource(R.drawable.gallery_button);
		cancel.setText("Cancel");
		cancel.setTextSize(20);
		cancel.setTextColor(Color.WHITE);
		cancel.setId(CancelButtonId);
		cancel.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		cancel.setOnClickListener(new OnClickListener() 
		{        	
        	@Override
        	public void onClick(View v) 
        	{
        		hideKeyboard();
        		UIManager.getInstance().setPopup(null);
        	}
        });
		
		content.addView(cancel);
		
		clear = new MaskedButton(context);
		RelativeLayout.LayoutParams clearParameters = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		clearParameters.addRule(RelativeLayout.BELOW,TextViewId);
		// Clear sits just right of Cancel, with a gap of one padding.
		clearParameters.addRule(RelativeLayout.RIGHT_OF,CancelButtonId);
		clearParameters.setMargins(FrameUtils.Padding, 0, 0, 0);
		clear.setLayoutParams(clearParameters);
		clear.setBackgroundResource(R.drawable.gallery_button);
		clear.setText("Clear");
		clear.setTextSize(20);
		// Starts disabled to match the empty text box, and Post does the same.
		clear.setEnabled(false);
		clear.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		clear.setTextColor(Color.WHITE);
		clear.setOnClickListener(new OnClickListener() 
		{        	
        	@Override
        	public void onClick(View v) 
        	{
        		// Emptying the text fires the watcher, which disables both Clear and Post again.
        		textView.setText("");
        	}
        });
		
		content.addView(clear);
		
		post = new MaskedButton(context);
		RelativeLayout.LayoutParams postParameters = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		// Post sits at the right under the text box.
		postParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		postParameters.addRule(RelativeLayout.BELOW,TextViewId);
		post.setLayoutParams(postParameters);
		post.setTextSize(20);
		post.setBackgroundResource(R.drawable.gallery_button);
		post.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		post.setText("Post");
		post.setEnabled(false);
		post.setOnClickListener(new OnClickListener() 
		{        	
        	@Override
        	public void onClick(View v) 
        	{    		
        		hideKeyboard();
        		// Without a listener, Post only hides the keyboard. The text is not cleared and
        		// the popup is not closed here either way.
        		if(onNewCommentAdded != null)
        		{
        			onNewCommentAdded.newCommentAdded(textView.getText().toString());
        		}
        	}
        });
		
		post.setTextColor(Color.rgb(255, 230, 152));
		
		content.addView(post);
	}
	
	public void showKeyboard()
	{
		// Focus comes first so the forced soft keyboard targets this text box.
		textView.requestFocus();
		InputMethodManager imm = (InputMethodManager) UIManager.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textView, InputMethodManager.SHOW_FORCED);
	}
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) UIManager.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}
	
	/**
	 * Only one listener is kept, and a later call replaces it.
	 */
	public void setOnNewCommentListener(OnNewCommentAdded listener)
	{
		onNewCommentAdded = listener;
	}
	
	public interface OnNewCommentAdded
	{
		/**
		 * Receives the full text of the box as typed.
		 */
		public void newCommentAdded(String message);
	}
}
