/*
 * Shows one article as a screen built in two phases. init puts up a grey mask and a cancellable
 * loading dialog, then fetches the article's pages as JSON on a background thread. loadScreen runs
 * on the UI thread and appends, in order, one ArticlePage per page with a divider after each, a
 * row per related model, a block of brand and keyword links, a bar with gallery, share and
 * favourite buttons, and a grey spacer. A timer removes the mask and dialog no sooner than two
 * seconds after the fetch began. serializeView returns a dictionary whose "ArticleObject" entry
 * the dictionary constructor reads back.
 */
package com.solrevik.carz.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.FlowLayout;
import com.solrevik.carz.ui.LoadingDialog;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ArticleContainer extends CarsView{
	
	/**
	 * Shown from init until the timer in loadScreen dismisses it; it is dismissed earlier if the
	 * user cancels it or if the response cannot be parsed.
	 */
	private LoadingDialog dialog;
	/**
	 * The article being shown. Its Id keys the server request and every database lookup, and its
	 * Name, Date and AllImages supply the title, the publication line and the gallery.
	 */
	private ArticleObject obj;
	/**
	 * The favourite button's icon always mirrors isFav. isFav is read from the bookmark list when
	 * the bar is built and afterwards changed only by toggleBookmarks.
	 */
	private MaskedImageButton fav;
	private boolean isFav;
	/**
	 * Written on the fetch thread before the UI-thread hand-off, and read by loadScreen to work
	 * out how long the loading screen must still stay up.
	 */
	private long startTime;
	private View mask; // covers the content until the article has been loaded
	
	/**
	 * Restores the screen from a dictionary such as the one serializeView builds. The
	 * "ArticleObject" entry must hold an ArticleObject, or the cast throws.
	 */
	public ArticleContainer(Context context,Hashtable<String, Object> dic) {
		super(context,dic);
		init((ArticleObject)dic.get("ArticleObject"));
	}
	
	public ArticleContainer(Context context,ArticleObject obj) {
		super(context);
		init(obj);
	}
	
	/**
	 * Stores the article, shows the dialog and mask, then starts the fetch on a new thread so the
	 * network call does not block the UI thread.
	 */
	private void init(ArticleObject obj) {
		this.obj = obj;
		dialog = new LoadingDialog(getContext(), "autonews.example");
		dialog.setCancelable(true);
		// Backing out of the loading dialog closes it and leaves the screen, so the user is not
		// held waiting for the fetch.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				UIManager.getInstance().backButtonPressed();
			}
		});
		dialog.show();
		
		mask = new View(getContext());
		mask.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		this.setFillViewport(true);
		mask.setBackgroundColor(Color.argb(255, 65, 65, 65));
		addView(mask);
		
		// getArticleData runs here and posts its result back to the UI thread itself.
		new Thread( new Runnable() {
			@Override
			public void run() {
				getArticleData();
			}
		}).start();
	}
	
	/**
	 * Records the start time and downloads the page data from the configured server URL plus
	 * GetArticleAndroid.aspx with the article Id. It then posts loadScreen to the UI thread, since
	 * views may only be changed there.
	 */
	private void getArticleData() {
		
		startTime = System.currentTimeMillis();
		final byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "GetArticleAndroid.aspx?Id="+obj.Id);
		
		UIManager.getInstance().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				loadScreen(data);
			}
		});
	}
	
	/**
	 * Parses the response as a JSON array and adds every content view after the mask. A parse
	 * failure of any kind dismisses the dialog and goes back, so no partial screen is left.
	 */
	private void loadScreen(byte[]data) {
		JSONArray json;
		try {
			json = new JSONArray(new String(data));
		} catch (Exception e) {
			dialog.dismiss();
			UIManager.getInstance().backButtonPressed();
			return;
		}
		
		// Each element i is itself an array of content blocks for one page, and the elements are
		// added in array order.
		for( int i = 0; i< json.length(); i++){
			
			ArticlePage page = new ArticlePage(json.optJSONArray(i),getContext());
			
			// The listener cannot capture the changing loop variable, so it keeps this copy to
			// tell the comments screen and the tracking event which page was tapped.
			final int pageNumber = i;
			page.getCommentsButton().setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTracker.getInstance().trackEvent("Comments Screen", obj.Name, String.valueOf(pageNumber), -1);
					// The button's tag is the comment-count string that ArticlePage stored. It is
					// parsed here, so a tag of "3" passes 3.
					UIManager.getInstance().switchToCommentsView(obj.Id, pageNumber, Integer.parseInt((String)v.getTag()), (MaskedButton)v);
				}
			});
			// Only a page whose comment block comes after an image has a share button. Its tag is
			// that image view, and its menu shares the image rather than the article.
			if(page.getShareButton()!=null){
				page.getShareButton().setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ASynchImageView view = ((ASynchImageView)v.getTag());
						// The menu opens only once the image view has a drawable; a tap before
						// that does nothing.
						if(view.getDrawable()!=null){
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ArticleContainer.this.getContext());
							builder.setItems(new String [] {"Upload to Facebook","Send by Email","Save Picture"}, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ShareManager man = new ShareManager(ArticleContainer.this.getContext(),obj);
									man.setShareCompleteListener(new ShareManager.ShareCompleteListener() {
										
										@Override
										public void shareComplete(ShareManager manager) {
											if(manager.getMessage()!=null)
												Toast.makeText(ArticleContainer.this.getContext(),manager.getMessage(), Toast.LENGTH_LONG).show();
										}
									});
									// which is the index of the tapped menu item: 0 uploads to
									// Facebook, 1 emails the picture and 2 saves it. Each case
									// casts the drawable to BitmapDrawable to get the bitmap.
									switch (which) {
									case 0:
										man.uploadImageToFacebook(((BitmapDrawable)view.getDrawable()).getBitmap());
										break;
									case 1:
										man.sendImageByMail(((BitmapDrawable)view.getDrawable()).getBitmap());
										break;
									case 2:
										man.saveImage(((BitmapDrawable)view.getDrawable()).getBitmap());
										break;
									}
									
									dialog.dismiss();
								}
							});
							builder.show();
							
						}
					}
				});
			}
			// Only the first page gets the title. Date(long) reads obj.Date as epoch milliseconds,
			// and the pattern gives the full month name, a comma, a two-digit day and a four-digit
			// year.
			if(i==0) {
				Date dateObj = new Date(obj.Date);
				SimpleDateFormat postFormater = new SimpleDateFormat("MMMM, dd yyyy"); 
				String newDateStr = postFormater.format(dateObj);
				page.addTitle(obj.Name,"Published: "+newDateStr);
			}	
			addView(page);
			
			// A divider follows every page, the last one included. It is stretched (FIT_XY) to
			// full width and 24 dip high.
			ImageView trian = new ImageView(getContext());
			trian.setImageBitmap(getSectionDivider());
			trian.setLayoutParams( new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(24)));
			trian.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(trian);
		}
		
		
		// One row per model that the local database links to this article, and tapping a row opens
		// that model's screen. Inside this loop, the local name obj hides the article field.
		ArrayList<ModelObject> relatedModels = DatabaseManager.getInstance().getModelsRelatedToArticle(obj.Id);
		for(ModelObject model : relatedModels) {
			ModelListObject obj = new ModelListObject(getContext(), model, 9);
			obj.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UIManager.getInstance().switchToModelView(((ModelListObject)v).getModelObject(),false);
				}
			});
			addView(obj);
		}
		
		
		final FlowLayout links = getLinks();
		addView(links);
				
		LinearLayout gallery = new LinearLayout(getContext());
		gallery.setPadding(FrameUtils.Padding, 0 , FrameUtils.Padding,0);
		gallery.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(55)));
		gallery.setBackgroundColor(Color.argb(255, 112, 139, 148));
		gallery.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// With a weight sum of 1.0, any spare width in the bar goes 0.6 : 0.2 : 0.2 to the
		// gallery, share and favourite buttons.
		gallery.setWeightSum(1.0f);
		
		MaskedButton galleryButton = new MaskedButton(getContext());
		galleryButton.setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.6f));
		galleryButton.setBackgroundResource(R.drawable.gallery_button);
		String fullGalleryString = "See full gallery / ";
		// The count is the number of comma-separated entries in AllImages. For example,
		// "a.jpg,b.jpg,c.jpg" gives "3 pics".
		String galleryCount = obj.AllImages.split(",").length+" pics";
		
		galleryButton.setText(fullGalleryString+galleryCount, TextView.BufferType.SPANNABLE);
		// Setting the text with BufferType.SPANNABLE lets getText be cast to Spannable and
		// coloured in place. The label "See full gallery / " is 19 characters, so it spans 0 to 19
		// in white. A count of "3 pics" then spans 19 to 25 in pale yellow.
		Spannable word1 = (Spannable)galleryButton.getText();
		word1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, fullGalleryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		word1.setSpan(new ForegroundColorSpan(Color.argb(255,255,230,152)), fullGalleryString.length(),
				fullGalleryString.length()+galleryCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 
		galleryButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsTracker.getInstance().trackEvent("Article Images Gallery", obj.Name, null, -1);
				// The gallery opens as a popup built from the same comma-split list that gave the
				// count.
				ImageGallery gallery = new ImageGallery(getContext(), Utils.split(obj.AllImages, ","), obj.Name);
				UIManager.getInstance().setPopup(gallery);
			}
		});
		gallery.addView(galleryButton);
		
		
		MaskedImageButton share = new MaskedImageButton(getContext());
		share.setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.2f));
		((LinearLayout.LayoutParams)share.getLayoutParams()).setMargins(FrameUtils.Padding, 0, 0, 0);
		share.setBackgroundResource(R.drawable.gallery_button);
		share.setImageResource(R.drawable.share_icon);
		
		share.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ArticleContainer.this.getContext());
				// The article-level menu: 0 posts the article to Facebook and 1 emails a link.
				// When the ShareManager reports a message, a toast shows it.
				builder.setItems(new String [] {"Post to facebook","Email link"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ShareManager man = new ShareManager(ArticleContainer.this.getContext(),obj);
						man.setShareCompleteListener(new ShareManager.ShareCompleteListener() {
							
							@Override
							public void shareComplete(ShareManager manager) {
								if(manager.getMessage()!=null)
									Toast.makeText(ArticleContainer.this.getContext(),manager.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
						switch (which) {
						case 0:
							man.postArticleToFacebook();
							break;
						case 1:
							man.postArticleByMail();
							break;
						}
						
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		gallery.addView(share);
		
		fav =  new MaskedImageButton(getContext());
		fav.setLayoutParams( new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.2f));
		((LinearLayout.LayoutParams)fav.getLayoutParams()).setMargins(FrameUtils.Padding, 0, 0, 0);
		// The initial icon comes from whether this article's Id is in the stored bookmark list.
		isFav = DatabaseManager.getInstance().getBookmarks().contains(obj.Id);
		fav.setBackgroundResource(R.drawable.gallery_button);
		if(isFav)
			fav.setImageResource(R.drawable.fav_icon_on);
		else
			fav.setImageResource(R.drawable.fav_icon_off);
		
		fav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleBookmarks();	
			}
		});
		gallery.addView(fav);
		addView(gallery);
		
		View empty = new View(getContext());
		empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.Padding));
		empty.setBackgroundColor(Color.argb(255,186,192,194));
		addView(empty);
		
		// The delay is 2000 ms minus the time since the fetch started, floored at 0. If fetching
		// and building took 700 ms, the mask stays 1300 ms longer; if they took 2500 ms, it goes
		// at once. The task runs on the timer's thread, so the view removal is posted to the UI
		// thread.
		final Timer timer = new Timer();
		timer.schedule( new TimerTask() {
			
			@Override
			public void run() {
				// The timer's thread ends with its only task.
				timer.cancel();
				UIManager.getInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						removeView(mask);
						dialog.dismiss();
					}
				});
			}
		}, Math.max(2000 - (System.currentTimeMillis() - startTime),0));
	}
	
	/**
	 * Updates the database, isFav and the icon together so they never disagree, then confirms the
	 * change with an alert. Each tap reverses the previous one.
	 */
	private void toggleBookmarks() {
		if(isFav) {
			DatabaseManager.getInstance().setArticleBookmark(false, obj.Id);
			isFav = false;
			fav.setImageResource(R.drawable.fav_icon_off);
			new AlertDialog.Builder(getContext()).setMessage("This article has been removed from your Favorites section")
			.setTitle("Car Buzz").setPositiveButton("OK", null).show();
		} else {
			DatabaseManager.getInstance().setArticleBookmark(true, obj.Id);
			isFav = true;
			fav.setImageResource(R.drawable.fav_icon_on);
			new AlertDialog.Builder(getContext()).setMessage("This article has added to your Favorites section")
			.setTitle("Car Buzz").setPositiveButton("OK", null).show();
		}
	}
	
	/**
	 * Builds a padded white flow layout that starts with a "Tags: " label. It then adds one orange
	 * link label per related brand, followed by one per related keyword. Brands keep the database
	 * order, while keywords are shuffled, so their order can differ each time the screen is built.
	 */
	private FlowLayout getLinks() {
		Context context = getContext();
		FlowLayout links = new FlowLayout(context);
		links.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		links.setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding);
		links.setBackgroundColor(Color.WHITE);
		
		TextView tags = new TextView(context);
		tags.setLayoutParams( new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
														  FlowLayout.LayoutParams.WRAP_CONTENT));
		tags.setTextColor(Color.BLACK);
		tags.setTextSize(25f);
		tags.setText("Tags: ");
		links.addView(tags);
		
		ArrayList<ManufactureObject> brands = DatabaseManager.getInstance().getManufactureRelatedToArticleId(obj.Id);
		ArrayList<KeywordObject> keywords = DatabaseManager.getInstance().getKeywordRelatedToArticle(obj.Id);
		Collections.shuffle(keywords);
		
		// Five dip converted to pixels, used as the left and right padding of every link label.
		int five = FrameUtils.transaleDipToPixels(5);
		
		for(ManufactureObject brand : brands) {
			LinkedLable label = new LinkedLable(getContext(), brand);
			label.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
					FlowLayout.LayoutParams.WRAP_CONTENT));
			label.setBackgroundColor(Color.argb(255, 232, 93, 25));
			label.setTextColor(Color.WHITE);
			label.setTextSize(25f);
			
			label.setPadding(five, 0, five, 0);
			links.addView(label);
		}
	
		for(KeywordObject keyword : keywords) {
			LinkedLable label = new LinkedLable(getContext(), keyword);
			label.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, 
					FlowLayout.LayoutParams.WRAP_CONTENT));
			label.setBackgroundColor(Color.argb(255, 232, 93, 25));
			label.setTextColor(Color.WHITE);
			label.setTextSize(25f);
			
			label.setPadding(five, 0, five, 0);
			links.addView(label);
		}
		return links;
	}

	/**
	 * Records the screen tag, the title, the article (which the dictionary constructor needs) and
	 * this instance itself.
	 */
	@Override
	public Hashtable<String, Object> serializeView() {
		Hashtable<String,Object> dic = new Hashtable<String, Object>();
		dic.put("Tag", UIManager.ArticleView);
		dic.put("ScreenTitle", obj.Name);
		dic.put("ArticleObject", this.obj);
		dic.put("Screen", this);
		return dic;
	}
 }
