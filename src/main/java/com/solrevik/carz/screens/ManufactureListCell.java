/*
 * Row view for ManufacturesList. Rows with children are drawn as title strips. Leaf rows get a
 * right-hand arrow, and Bookmarks and TrimsBasket leaves show live counts. An optional orange
 * "New" badge sits left of the arrow. setListData and setShowNewLabel add or remove the arrow and
 * badge on each call, so one cell can be reused for different rows.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

public class ManufactureListCell extends RelativeLayout {
	/**
	 * The arrow's id. The "New" badge uses it as the anchor for its LEFT_OF rule.
	 */
	private static final int ArrowId = 888;
	private TextView textView,newLabel;
	private ImageView arrow;
	private ManufacturesList.ListData data;
	private boolean expanded;
	
	

	public ManufactureListCell(Context context) {
		super(context);
		// The cell uses AbsListView params because it is a list row, fixed at 33dp high.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(33)));
		setBackgroundColor(Color.argb(255, 186, 192, 194));
		setPadding(FrameUtils.transaleDipToPixels(9), 0,FrameUtils.transaleDipToPixels(9), 0);
		// Left non-clickable so the enclosing list, rather than the row, handles taps.
		setClickable(false);
		textView=new TextView(context);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextSize(18);
		textView.setPadding(FrameUtils.transaleDipToPixels(5),0,0,0);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		addView(textView);

		// Created once but not attached here. setListData adds it only for leaf rows.
		arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.arrow);
		arrow.setPadding(0, 0, FrameUtils.transaleDipToPixels(5), 0);

		arrow.setId(ArrowId);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		arrow.setLayoutParams(layout);
	}

	public void setListData(ManufacturesList.ListData data){
		this.data = data;	
		if (data.hasChilds()) {
			
			// Headers of type 8 use the tab_quick background with white text. All other headers
			// use the grey strip with black text.
			if(data.getType() == 8) {
				textView.setBackgroundResource(R.drawable.tab_quick);
				textView.setTextColor(Color.WHITE);
			}
			else {
				textView.setBackgroundResource(R.drawable.grey_strip);
				textView.setTextColor(Color.BLACK);
			}
				
				
			textView.setText(data.getTitle());
			
			
		}
		else {

			switch (data.getType()) {
			// Bookmarks and TrimsBasket append a live count from the database after " / ", in blue-grey.
			case ManufacturesList.Bookmarks:
				Utils.setSpannableString(textView, data.getTitle() + " / ", Color.BLACK, 
						String.valueOf(DatabaseManager.getInstance().getBookmarksCount()) , Color.argb(255, 81, 123, 137));
				break;
			case ManufacturesList.TrimsBasket:
				Utils.setSpannableString(textView, data.getTitle() + " / ", Color.BLACK, 
					String.valueOf(DatabaseManager.getInstance().getTrimsBasketCount()), Color.argb(255, 81, 123, 137));
				break;
			default:
				textView.setTextColor(Color.BLACK);
				textView.setText(data.getTitle());
				break;
			}

			textView.setBackgroundDrawable(Utils.getListViewCellBackground());
		}
		
		// The parent checks matter because a reused cell may already hold the arrow. Adding a
		// child that has a parent throws IllegalStateException.
		if (!data.hasChilds() && arrow.getParent() == null)
			addView(arrow);
		else if (data.hasChilds() && arrow.getParent() != null)
			removeView(arrow);
	}
	
	public void setShowNewLabel(boolean showNewLabel) {
		if(showNewLabel) {
			// The badge is built lazily once. Hiding it only detaches it, so showing it again
			// reuses the same view.
			if(newLabel ==null) {
				newLabel = new TextView(getContext());
				newLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)newLabel.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, ArrowId);
				((RelativeLayout.LayoutParams)newLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
				((RelativeLayout.LayoutParams)newLabel.getLayoutParams()).setMargins(0, 0, FrameUtils.Padding, 0);
				newLabel.setBackgroundColor(Color.rgb(255,153,0));
				newLabel.setTextSize(15);
				newLabel.setTextColor(Color.WHITE);
				newLabel.setPadding(FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5), 0);
				newLabel.setText("New");
			}
			if(newLabel.getParent() == null)
				addView(newLabel);
		}
		else {
			if(newLabel != null)
				if(newLabel.getParent() != null)
					removeView(newLabel);
		}
	}


	/**
	 * setListData must have been called first, or data is null and this throws
	 * NullPointerException.
	 */
	public boolean isExpandable() {
		return data.hasChilds();
	}

	public boolean isEpanded() {
		return expanded;
	}

	public ManufacturesList.ListData getData() {
		return data;
	}

}
