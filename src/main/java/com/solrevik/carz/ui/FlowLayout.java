/*
 * Arranges children left to right and wraps them to a new row when the next one would pass the
 * available width. onMeasure does all the placing: it measures each child and writes its top-left
 * corner into the child's FlowLayout.LayoutParams. onLayout then applies those stored x and y
 * values with the measured sizes. With centerContent set, each row is collected first, then
 * shifted sideways, and each child is centered vertically within the row's tallest height.
 */
package com.solrevik.carz.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {
	/**
	 * Gap between children in a row; the same value also separates rows.
	 */
	private int mHorizontalSpacing = FrameUtils.transaleDipToPixels(5);
	private int mVerticalSpacing = mHorizontalSpacing;
	private boolean centerContent;

	public FlowLayout(Context context) {
		super(context);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		// Wrap limit; a child still fits while its right edge stays at or below this value.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		ArrayList<View> line = centerContent ? new ArrayList<View>() : null;
		
		// With an UNSPECIFIED width nothing wraps, and all children form one row.
		boolean growHeight = widthMode != MeasureSpec.UNSPECIFIED;

		int maxHeight = 0;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int lineHeight = 0;
		int horizontalSpacing = 0;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);

			horizontalSpacing = mHorizontalSpacing;
			
			if (centerContent) {
				if (growHeight && child.getMeasuredWidth() + left > widthSize) {
					// The row starts at half the free space plus the left padding minus one
					// spacing, because left still holds the trailing gap; with width 100, no
					// padding, spacing 5 and two 40-wide children, left is 90 and the row starts
					// at 0.
					left = Math.max(0, (widthSize - left) / 2  + getPaddingLeft() - horizontalSpacing);
					
					for (View view : line) {
						LayoutParams lp = (LayoutParams) view.getLayoutParams();
						
						lp.x = left;
						int childHeight = view.getMeasuredHeight();
						lp.y = top + (maxHeight - childHeight) / 2;
						
						Log.d("FlowLayout", (view instanceof TextView ? ((TextView)view).getText() : view) + " (" + lp.x + "," + lp.y + ")");
						
						left += view.getMeasuredWidth() + horizontalSpacing;
					}
					
					width = Math.max(width, left - horizontalSpacing);
					top += maxHeight + mVerticalSpacing;
					line = new ArrayList<View>();
					left = getPaddingLeft();
					maxHeight = 0;
				}
				
				line.add(child);
				
				left += child.getMeasuredWidth() + horizontalSpacing;
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			} else {
				// Each child must carry FlowLayout.LayoutParams, or this cast fails.
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				
				// For example, with width 100 and spacing 5, children 40 wide land at x 0 and 45,
				// and a third wraps because 90 + 40 passes 100.
				if (growHeight && left + child.getMeasuredWidth() > widthSize) {
					top += lineHeight + mVerticalSpacing;
	
					lineHeight = 0;
	
					width = Math.max(width, left - horizontalSpacing);
					left = getPaddingLeft();
				}
				
				lp.x = left;
				lp.y = top;
	
				left += child.getMeasuredWidth() + horizontalSpacing;
				lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			}
		}
		
		// The last row never overflows inside the loop, so it is placed here in the same way.
		if (centerContent) {
			left = Math.max(0, (widthSize - left) / 2  + getPaddingLeft() - horizontalSpacing);
			
			for (View view : line) {
				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				
				lp.x = left;
				
				int childHeight = view.getMeasuredHeight();
				lp.y = top + (maxHeight - childHeight) / 2;
				
				Log.d("FlowLayout", (view instanceof TextView ? ((TextView)view).getText() : view) + " (" + lp.x + "," + lp.y + ")");
				
				left += view.getMeasuredWidth() + horizontalSpacing;
			}
			
			top += maxHeight;
		}
		
		// The last line counts too: its height (0 when centered, as maxHeight was added above)
		// and its width.
		top += lineHeight;
		width = Math.max(width, left - horizontalSpacing);

		width += getPaddingRight();
		height = top + getPaddingBottom();

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		int x;
		int y;

		public LayoutParams(int w, int h) {
			super(w, h);
		}
	}
	
	public boolean isCenterContent() {
		return centerContent;
	}
	
	public void setCenterContent(boolean centerContent) {
		this.centerContent = centerContent;
	}
}
