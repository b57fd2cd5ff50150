/*
 * Builds a tappable news row from one article, with its image downloaded into the left half and
 * its title in the right half. Tapping the row asks UIManager to open the article. showModelLable
 * can insert the article's label above the title. toggleDeleteButton adds or removes a close
 * button in the text area and returns the new button so the caller can attach its handling.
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
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedLinearLayout;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

public class NewsButton extends MaskedLinearLayout
{
	/**
	 * A fixed id lets toggleDeleteButton find a delete button it added earlier.
	 */
	private static final int DeleteButtonId = 444;
	
	private ArticleObject obj;
	
	private LinearLayout textContainer;
	private RelativeLayout textLayout;
	
	public NewsButton(Context context, ArticleObject article) 
	{	
		super(context);
		
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		
		// With a weight sum of 1 and weights of 0.5, the image and the text area each take half
		// the width.
		setWeightSum(1);
		
		obj = article;
	    
		ASynchImageView articleImage = new ASynchImageView(context);
		articleImage.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,
				0.5f));
		articleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		articleImage.setAdjustViewBounds(true);
		// The placeholder image shows until the background download replaces it.
		articleImage.setImageResource(R.drawable.void160_120);
		articleImage.startDownloadInBackground(Utils.getBitGravityUrl(obj.MainImage, false));
		addView(articleImage);

		textLayout = new RelativeLayout(context);
		textLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT,
				0.5f));
		addView(textLayout);
		
		textContainer = new LinearLayout(context);
		textContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT));
		textContainer.setOrientation(LinearLayout.VERTICAL);
		textContainer.setBackgroundResource(R.drawable.news_button_bg);
		textContainer.setGravity(Gravity.CENTER_VERTICAL);
		textContainer.setPadding(FrameUtils.transaleDipToPixels(5), 0, 0, 0);
		textLayout.addView(textContainer);
		
		TextView text = new TextView(context);
		text.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		text.setTextSize(14);
		text.setTextColor(Color.BLACK);
		// Long titles are cut off after three lines.
		text.setMaxLines(3);
		text.setText(obj.Name);
		textContainer.addView(text);

		// The whole row is clickable, not just the image or title.
		setOnClickListener(new OnClickListener() 
		{        	
        	@Override
        	public void onClick(View v) 
        	{
    			UIManager.getInstance().switchToArticleView(obj);
        	}
        });
	}
	
	public void showModelLable()
	{
		TextView label = new TextView(getContext());
		label.setBackgroundColor(Color.argb(255, 232, 93, 25));
		label.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		label.setText(obj.Label);
		label.setTextColor(Color.WHITE);
		label.setTextSize(15);
		label.setPadding(FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5), 0);
		// Index 0 puts the label above the title. Each call adds another label.
		textContainer.addView(label,0);
	}
	
	public MaskedButton toggleDeleteButton()
	{
		// Stays null when an existing button is removed, so the caller receives null in that case.
		MaskedButton button = null;
		View view = textLayout.findViewById(DeleteButtonId);
		if(view != null)
		{
			textLayout.removeView(view);
		}
		else
		{
			button = new MaskedButton(getContext());
			button.setId(DeleteButtonId);
			button.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT));
			((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((RelativeLayout.LayoutParams)button.getLayoutParams()).setMargins(5,5,0,0);
			button.setBackgroundResource(R.drawable.close_icon);
			textLayout.addView(button);
		}
		return button;
	}
	
	public ArticleObject getObj()
	{
		return obj;
	}
}
