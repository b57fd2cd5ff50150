/*
 * Shows car models ranked by a score fetched from the server as a JSON array, ten at a time, with
 * "Next 10" paging and back-key paging. init shows a loading dialog, builds the title strip and
 * starts a thread that downloads the scores. The result returns to the UI thread, where
 * loadScreenData parses it and showNext10/loadScreen rebuild the page. After each render,
 * currentIndex points one page past the first shown item. showPrev10 and serializeView both depend
 * on that offset.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.LoadingDialog;
import com.solrevik.carz.ui.masked.MaskedLinearLayout;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuzzScoreView extends CarsView implements PagingScreenInterface {
	
	/**
	 * Stays null until a download parses. loadScreen reads it, so it only runs after
	 * loadScreenData succeeds.
	 */
	private JSONArray models;
	private String titleText;
	/**
	 * Before the first render this is the start of the page to show. After a render it is that
	 * start plus 10.
	 */
	private int currentIndex = 0;
	private RelativeLayout titleContainer;
	private LoadingDialog dialog;

	public BuzzScoreView(Context context,Hashtable<String,Object> dic) {
		super(context, dic);
		
		// The restored "Index" is the start of a page; init loads that page and showNext10 moves
		// the index 10 past it. "Index" and "ScrollOffset" must be present as Integers or unboxing
		// fails.
		currentIndex = (Integer)dic.get("Index");
		titleText = (String)dic.get("ScreenTitle");
		init();
		
		final int offset = (Integer)dic.get("ScrollOffset"); 
		if ( offset > 0 ) {
			post(new Runnable() {
				public void run() {
					scrollTo(0, offset);
				}
			});
		}
	}
	
	public BuzzScoreView(Context context,String title) {
		super(context);
		titleText = title;
		init();
	}
	
	private void init() {
		 
		final Context context = getContext();
		
		dialog = new LoadingDialog(context, "CarBuzz.com");
		// Cancelling the loading dialog, for example with the back key during the download, also
		// leaves this screen.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				UIManager.getInstance().backButtonPressed();
			}
		});
		dialog.show();
		
		// The title strip is built once and moved into each new page by loadScreen, which first
		// detaches it from the previous content, since a view can have only one parent.
		titleContainer = new RelativeLayout(getContext());
		titleContainer.setBackgroundResource(R.drawable.green_strip);
		
		TextView titleLabel = new TextView(getContext());
		titleLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		titleLabel.setBackgroundColor(Color.TRANSPARENT);
		titleLabel.setPadding(FrameUtils.Padding, 0 , 0, 0);
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setGravity(Gravity.CENTER_VERTICAL);
		titleLabel.setTextSize(14);
		titleLabel.getPaint().setFakeBoldText(true);
		titleLabel.setText(titleText);
		titleContainer.addView(titleLabel);
		titleContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT , FrameUtils.transaleDipToPixels(36)));
		
		ImageButton btn = new ImageButton(getContext());
		final RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnParams.setMargins(0, 0, FrameUtils.Padding, 0);
		btn.setLayoutParams(btnParams);
		btn.setImageResource(R.drawable.i_icon);
		btn.setBackgroundDrawable(null);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				UIManager.getInstance().setPopup(new WebViewPopup(getContext() , UIManager.getInstance().getString(R.string.server_url) + "Htmls/BuzzScore.html", "BuzzScore"));
			}
		});
		titleContainer.addView(btn);
		
		// These are the params set on the strip above, so the top margin takes effect without
		// setting them again.
		final LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)titleContainer.getLayoutParams();
		titleParams.setMargins(0, FrameUtils.Padding, 0, 0);
		
		// The download runs off the UI thread; the dialog is already showing while it waits.
		new Thread(new Runnable() {
			
			public void run() {
				getScoreFromServer();
			}
		}).start();
		
	}
	
	private void getScoreFromServer() {
		
		// If the fetch returns null, the dialog is dismissed and the screen stays empty, with no
		// retry.
		final byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "getBuzzScore.aspx");
		
		// Views may only be changed on the UI thread, so parsing and rendering are handed back
		// there.
		UIManager.getInstance().runOnUiThread(new Runnable() {
			
			public void run() {
				if (data != null) {
					loadScreenData(data);
				} else {
					dialog.dismiss();
				}
			}
		});
	}
	
	
	private void loadScreenData(byte[] data) {
		
		try {
			models = new JSONArray(new String(data));
		} catch (Exception e) {
			// As with no data: the dialog goes and no list is shown.
			dialog.dismiss();
			return;
		}
		
		// The first render starts at currentIndex, which is 0 for a new screen or the restored
		// page start.
		showNext10();

	}
	
	private void showNext10 () {	
		loadScreen();
		// The index advances only after loadScreen, because loadScreen reads it as the first item
		// of the page it draws.
		currentIndex += 10;
	}
	
	private void loadScreen() {
		final Context context = getContext();
		
		// Clears the previous page together with its button bar and spacer, which were added
		// directly to this view.
		removeAllViews();
		
		LinearLayout content = new LinearLayout(context);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		content.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, FrameUtils.Padding);
		addView(content);
		
		// The cast assumes the previous parent is the LinearLayout content from an earlier render.
		if (titleContainer.getParent() != null) {
			((LinearLayout)titleContainer.getParent()).removeView(titleContainer);
		}
		
		content.addView(titleContainer);
		
		// Draws at most ten entries from currentIndex. With 25 models and currentIndex 20, items
		// 20 to 24 are shown.
		for (int i=currentIndex;i<currentIndex+10 && i<models.length();i++) {
			JSONObject json = models.optJSONObject(i);
			// The Id arrives as a string and is parsed; a non-numeric Id throws here. Models not
			// found in the local database are skipped, so a page can show fewer than ten entries.
			final ModelObject model = DatabaseManager.getInstance().getModel(Integer.parseInt(json.optString("Id")));
			
			if (model != null) {
				MaskedLinearLayout container = new MaskedLinearLayout(context);
				container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				
				final LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)container.getLayoutParams();
				containerParams.setMargins(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
				
				container.setBackgroundResource(R.drawable.news_button_bg);
				content.addView(container);
				
				TextView score = new TextView(context);
				score.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)score.getLayoutParams()).setMargins(FrameUtils.transaleDipToPixels(10),FrameUtils.transaleDipToPixels(15), FrameUtils.transaleDipToPixels(10),FrameUtils.transaleDipToPixels(15));
				score.setTextSize(50);
				score.setBackgroundColor(Color.rgb(255, 102, 0));
				score.setTextColor(Color.WHITE);
				score.setText(json.optString("Score"));
				container.addView(score);
				
				LinearLayout modelContainer = new LinearLayout(context);
				modelContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
				modelContainer.setOrientation(LinearLayout.VERTICAL);
				modelContainer.setGravity(Gravity.CENTER);
				container.addView(modelContainer);
				
				AsynchImageWithLoading image = new AsynchImageWithLoading(context);
				image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)image.getLayoutParams()).setMargins(0, -FrameUtils.transaleDipToPixels(20),0,0);
				image.startDownloadInBackground(Utils.getBitGravityUrl(model.SmallImage,false));
				modelContainer.addView(image);
				
				TextView modelName = new TextView(context);
				modelName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)modelName.getLayoutParams()).setMargins(0, -FrameUtils.transaleDipToPixels(22), 0, 0);
				modelName.setTextColor(Color.BLACK);
				modelName.setTextSize(14);
				modelName.setSingleLine();
				modelName.setText(model.ManufactureName + " " + model.Name);
				modelContainer.addView(modelName);
				
				container.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						UIManager.getInstance().switchToModelView(model,false);
					}
				});
			}
		}
		
		// The "Next 10" bar appears only when items remain past this page. With 20 models and
		// currentIndex 10, 20 < 20 is false, so no bar is shown.
		if ((currentIndex+10)<models.length()) {
			LinearLayout buttonContainer = new LinearLayout(context);
			buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,FrameUtils.transaleDipToPixels(55)));
			buttonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
			buttonContainer.setGravity(Gravity.CENTER);
			// The bar and the spacer are added to this view after content, so they sit below the
			// list.
			addView(buttonContainer);
			
			Button viewMore = new Button(context);
			viewMore.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100),FrameUtils.transaleDipToPixels(34)));
			viewMore.setBackgroundResource(R.drawable.gallery_button);
			viewMore.setText("Next 10");
			viewMore.setTextColor(Color.WHITE);
			viewMore.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					showNext10();
				}
			});
			buttonContainer.addView(viewMore);
		}
		
		View empty = new View(getContext());
		empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,FrameUtils.Padding));
		empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
		addView(empty);
		
		// Every new page starts scrolled to the top.
		scrollTo(0, 0);
		
		// The dialog is only still showing on the first render.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Steps back one page: subtracting 20 from the past-the-end index gives the previous page's
	 * start, and showNext10 adds 10 again. Viewing items 20 to 29 (index 30) renders 10 to 19 and
	 * leaves the index at 20. On the first page (index 10) or before loading (index 0) it returns
	 * false and changes nothing.
	 */
	private boolean showPrev10() {
		boolean res = true;
		
		if (currentIndex > 10) {
			currentIndex -= 20;
			showNext10();
		} else {
			res = false;
		}
		return res;
	}

	@Override
	public boolean canShowPrevView() {
		// Returns whether an earlier page was drawn inside this screen; false means there is no
		// earlier page to show.
		return showPrev10();
	}

	@Override
	public void preventPrevView() {
		// With the index at 10, the next showPrev10 returns false; nothing is re-rendered.
		currentIndex = 10;
	}

	@Override
	public Hashtable<String, Object> serializeView() {
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		
		dic.put("Tag", UIManager.BuzzScoreView);
		dic.put("ScreenTitle", titleText);
		// The start of the shown page, or 0 before the scores have loaded.
		dic.put("Index",Math.max(0, currentIndex - 10));
		dic.put("ScrollOffset", getScrollY());
		
		return dic;
	}
	
}
