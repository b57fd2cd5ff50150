/*
 * Builds a tag-cloud screen from up to 150 database keywords, shuffled by a seeded Random so that
 * a screen rebuilt from serializeView shows the same order. Each label's text size and colour come
 * from its keyword's Possition. The dictionary constructor also restores the saved scroll offset
 * once the view has been laid out.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.ui.FlowLayout;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;

public class BrowseAllView extends CarsView {
	
	private long seed;

	public BrowseAllView(Context context,Hashtable<String,Object> dic) {
		super(context, dic);
		
		// The dictionary must hold a Long under "Seed" and an Integer under "ScrollOffset"; a
		// missing key makes the unboxing throw a NullPointerException.
		init((Long)dic.get("Seed"));
		
		final int scrollPos = (Integer)dic.get("ScrollOffset");
		// The scroll is posted rather than applied here, because the children are only being added
		// in this constructor and have not been measured yet.
		post(new Runnable() {
			public void run() {
				scrollTo(0, scrollPos);
			}
		});
	}
	
	public BrowseAllView(Context context,long seed) {
		super(context);
		
		init(seed);
	}	
	
	private void init(long seed) {
		Context context = getContext();
		
		this.seed = seed;
		
		ArrayList<KeywordObject> keywords = DatabaseManager.getInstance().getAllKeywrodsList(150);
		Random rand = new Random();
		// A seed of 0 or below leaves the Random unseeded, so the order differs on every build and
		// a restore cannot reproduce it.
		if (seed>0) rand.setSeed(seed);
		Collections.shuffle(keywords,rand);		
		
		FlowLayout content = new FlowLayout(context);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		content.setCenterContent(true);
		content.setBackgroundColor(Color.WHITE);
		content.setPadding(0, 0, 0, FrameUtils.Padding);
		addView(content);
		
		int totalKeywordsCount = keywords.size();
		// This spreads 28 text sizes over the list. With 150 keywords the step is about 0.187, so
		// Possition 0 gets size 40 and Possition 75 gets 40 - 14 = 26.
		float stepSize = 28f/(float)totalKeywordsCount;
		final int five = FrameUtils.transaleDipToPixels(5);
		
		for (KeywordObject obj:keywords) {
			LinkedLable textView = new LinkedLable(context, obj);
			textView.setLayoutParams(new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setTextSize(40 - (int)((float)obj.Possition*stepSize));
			textView.setPadding(five, 0, five, 0);
			// Keywords in the top 20% of positions get white text on blue; with 150 keywords that
			// is Possition below 30.
			if ((float)(obj.Possition)/totalKeywordsCount<.2f) {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(Color.argb(255, 0, 152, 202));
			} else {
				textView.setBackgroundColor(Color.WHITE);
				textView.setTextColor(Color.BLACK);
			} 
			content.addView(textView);
		}
	}

	@Override
	public Hashtable<String, Object> serializeView() {
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		
		dic.put("Tag", UIManager.BrowseAllView);
		dic.put("ScreenTitle", "Browse All");
		dic.put("Seed", seed);
		dic.put("ScrollOffset", getScrollY());
		return dic;
	}

}
