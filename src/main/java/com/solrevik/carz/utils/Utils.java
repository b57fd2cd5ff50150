/*
 * Shared UI and string helpers: a font loaded from assets, a pressed-state list row background,
 * string splitting into lists, a sharded image URL built from a numeric id, and two-colour text on
 * a TextView.
 */
package com.solrevik.carz.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.solrevik.carz.UIManager;

import java.util.ArrayList;
import java.util.Arrays;

public class Utils {
	
	/**
	 * Loaded when the class is first used, so UIManager must already have an instance by then.
	 */
	public final static Typeface Helvetica = Typeface.createFromAsset(UIManager.getInstance().getAssets(),"Helvetica.ttf");
	
	/**
	 * The pressed state is added first because a StateListDrawable uses the first matching entry;
	 * in the other order an enabled row would stay white when pressed.
	 */
	public static StateListDrawable getListViewCellBackground()
	{
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
		background.addState(new int[]{android.R.attr.state_enabled},new ColorDrawable(Color.WHITE));
		
		return background;
	}
	
	public static ArrayList<String> split(String[] data)
	{
		return new ArrayList<String>(Arrays.asList(data));
	}
	
	/**
	 * The mark is a regular expression, as in String.split, so "." or "|" must be escaped; null
	 * input gives an empty list, and trailing empty parts are dropped.
	 */
	public static ArrayList<String> split(String data,String mark)
	{
		if(data == null) return new ArrayList<String>();
		
		String[] splitString = data.split(mark);
		return split(splitString);
	}
	
	/**
	 * Builds the image path from the id's ten-thousands, thousands and hundreds; an id of 0 gives
	 * an empty string.
	 */
	public static String getBitGravityUrl(int imageId,boolean isThumbnail)
	{
		if(imageId == 0) 
			return "";
		// For 123456 this gives 120000, then 3000, then 400, so the path ends in
		// 120000/3000/400/123456.jpg.
		int imageIdTmp = (imageId/10000)*10000;
		int secondStage = (((imageId-imageIdTmp)/1000)*1000);
		int thirdStage = (((imageId-(imageIdTmp+secondStage))/100)*100);
		
		String res = "http://media.example/cars/images2/"+ ((isThumbnail)?"Thumbnails/":"") + imageIdTmp + "/" + secondStage + "/" + thirdStage + "/" + imageId + ".jpg";
		
		return res;
	}
	
	/**
	 * Colours the first string with colorOne and the second with colorTwo, in a single text value.
	 */
	public static void setSpannableString(TextView view,String one,int colorOne,String two,int colorTwo)
	{
		// SPANNABLE buffer type makes getText return a Spannable, so the cast below holds.
		view.setText(one+two,TextView.BufferType.SPANNABLE);
		Spannable spannableText = (Spannable) view.getText();
		spannableText.setSpan(new ForegroundColorSpan(colorOne),0,one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableText.setSpan(new ForegroundColorSpan(colorTwo), one.length(), one.length()+two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
