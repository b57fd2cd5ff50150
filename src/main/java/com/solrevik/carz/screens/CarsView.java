/*
 * Provides a vertical scrolling screen whose child handling is redirected into one inner
 * LinearLayout, so callers add rows with addView while the ScrollView itself only ever holds that
 * layout. The inner layout has side padding and a grey background. A padding-high grey spacer is
 * kept as its first child and is put back whenever all rows are cleared. It also lazily draws one
 * shared divider bitmap that subclasses place between sections.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solrevik.carz.ui.SerializableView;
import com.solrevik.carz.utils.FrameUtils;

import java.util.Hashtable;

public class CarsView extends ScrollView implements SerializableView
{
	/**
	 * Built once by getSectionDivider and shared by every instance; its size comes from the
	 * FrameUtils values at the time of first use.
	 */
	private static Bitmap sectionDevider;
	private LinearLayout content;
	private View empty;
	
    public CarsView(Context context, Hashtable<String, Object> dic) 
    {
    	super(context);
    	
    	init();
    }
    
	public CarsView(Context context) 
	{
		super(context);
		
		init();
	}
	
	private void init()
	{
		setVerticalFadingEdgeEnabled(false);
		
		// Height 0 with weight 1 makes the view take whatever vertical space its LinearLayout
		// parent has left.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
		((LinearLayout.LayoutParams)getLayoutParams()).weight = 1;
		
		content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		content.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		content.setBackgroundColor(Color.argb(255, 186, 192, 194));
		// super.addView is required here, because the overridden addView would try to add content
		// into itself.
		super.addView(content);
		
		empty = new View(getContext());
		empty.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
		empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
		// Goes through the overridden addView, so content must already exist; the spacer ends up
		// as content's first child.
		addView(empty);
		
	}
	
	public void addView(View view)
	{
		content.addView(view);
	}
	
	public void removeView(View view)
	{
		content.removeView(view);
	}
	
	public void removeViewAt(int index)
	{
		content.removeViewAt(index);
	}
	
	public void removeAllViews()
	{
		content.removeAllViews();
		
		// Re-adds the spacer so a cleared screen keeps its top padding strip.
		addView(empty);
	}
	
	public LinearLayout getContent()
	{
		return content;
	}
	
	public Hashtable<String, Object> serializeView()
	{
		// Returns no state; CommentsView overrides this to be restorable.
		return null;
	}

	public static Bitmap getSectionDivider() 
	{
		if (sectionDevider==null)
		{
			// Spans the width between content's side padding; for example, Width 480 and Padding
			// 10 give 460 pixels.
			int width  = FrameUtils.Width - FrameUtils.Padding * 2;
			int height = FrameUtils.transaleDipToPixels(24);
			
			sectionDevider = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			Canvas canvas = new Canvas(sectionDevider);
			
			canvas.drawColor(Color.WHITE);
			
			Paint paint = new Paint();
			paint.setStrokeWidth(2);
			paint.setColor(Color.argb(255, 186, 192, 194));
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			// Grey triangle from the top-left corner to a point 30dp in at mid-height (12dp) and
			// back to the bottom-left corner; the second path mirrors it on the right edge.
			path.moveTo(0, 0);
			path.lineTo(FrameUtils.transaleDipToPixels(30), FrameUtils.transaleDipToPixels(12));
			path.lineTo(0, FrameUtils.transaleDipToPixels(24));
			path.close();
			canvas.drawPath(path, paint);
			
			path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(width, 0);
			path.lineTo(width - FrameUtils.transaleDipToPixels(30), FrameUtils.transaleDipToPixels(12));
			path.lineTo(width, height);
			path.close();
			canvas.drawPath(path, paint);
			
			
		}
		
		return sectionDevider;
	}
	
    
}
