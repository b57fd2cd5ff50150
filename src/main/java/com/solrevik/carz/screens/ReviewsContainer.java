/*
 * Paged list of articles, ten per page, under a coloured title strip. The type code selects which
 * DatabaseManager query fills the list, and obj supplies the id for the types that need one. Each
 * page asks for 11 rows so that the eleventh can decide whether a Next 10 button appears;
 * afterwards currentIndex moves 10 past the page's start, so it always points one page beyond what
 * is shown. The second constructor rebuilds a screen from the table that serializeView writes,
 * restoring type, title, object, page and scroll offset.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.DataObject;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ReviewsContainer extends CarsView implements PagingScreenInterface
{
	/**
	 * Type codes are chosen by the caller and saved under "Type"; each one selects a branch in
	 * getArticlesArray.
	 */
	public static final int Review = 1;
	public static final int Keyword = 2;
	public static final int Popular = 3;
	public static final int Others = 4;
	public static final int FavoritesBrands = 5;
	public static final int ManufactureAllArticles = 6;
	public static final int BookmarkedArticles = 7;
	public static final int ModelArticles = 8;
	
	private RelativeLayout titleContainer;
	private LinearLayout content;

	private int type;
	private DataObject obj;
	private String title;

	/**
	 * Offset of the next page to load; once the first page has rendered it is 10.
	 */
	private int currentIndex = 0;

	public ReviewsContainer(Context context, int atype, DataObject aobj, String atitle) 
	{
		super(context);
		init(atype, aobj, atitle);
	}

	public ReviewsContainer(Context context, Hashtable<String, Object> dic) 
	{
		super(context);
		
		DataObject aobj = null;
		
		if (dic.containsKey("Object"))
			aobj = (DataObject)dic.get("Object");
		// Page holds the start of the page that was visible, so the showNext10 call inside init
		// reloads that same page and then moves on by 10. Page, Type and ScrollOffset must all be
		// present, because unboxing a missing value throws; Object is optional.
		currentIndex = (Integer)dic.get("Page");
		init((Integer)dic.get("Type"), aobj, (String)dic.get("ScreenTitle"));
		
		final int scrollPos = (Integer)dic.get("ScrollOffset");
		// Posted so that it runs after the scrollTo(0, 0) that init triggers and after the rebuilt
		// list has been laid out, letting the saved offset apply to the full list.
		post(new Runnable() 
		{			
			@Override
			public void run() 
			{
				scrollTo(0, scrollPos);			
			}
		});		
	}

	private void init(int atype, DataObject aobj, String atitle) 
	{
		title = atitle;
		type = atype;
		// A null object leaves obj unset, and serializeView then omits "Object".
		if (aobj != null)
			obj = aobj;

		titleContainer = new RelativeLayout(getContext());
		titleContainer.setBackgroundResource(R.drawable.green_strip);
		TextView titleLabel = new TextView(getContext());
		titleLabel.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
		titleLabel.setBackgroundColor(Color.TRANSPARENT);
		titleLabel.setPadding(FrameUtils.Padding, 0, 0, 0);
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setGravity(Gravity.CENTER_VERTICAL);
		titleLabel.setTextSize(14.0f);
		titleLabel.getPaint().setFakeBoldText(true);
		titleLabel.setText(atitle);
		titleContainer.addView(titleLabel);
		
		// Only these two list types get the 36 dip strip with a settings button; every other type
		// gets a 24 dip strip with just the label.
		if (type == FavoritesBrands || type == BookmarkedArticles)
		{
			titleContainer.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
						   												  FrameUtils.transaleDipToPixels(36) ));
			MaskedImageButton btn = new MaskedImageButton(getContext());
			RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			btnParams.setMargins(0, 0, FrameUtils.Padding, 0);
			btn.setLayoutParams(btnParams);
			btn.setImageResource(R.drawable.menu_settings);
			btn.setBackgroundDrawable(null);
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// For favourite brands the button opens the brand chooser as a popup; for
					// bookmarks it toggles delete buttons on the rows of the current page.
					if (type == FavoritesBrands)
					{
						UIManager.getInstance().setPopup(new ChooseBrands(getContext()));
					}
					else
					{
						// toggle delete buttons on bookmarked articles
						for (int i = 0; i < content.getChildCount(); i++)
						{
							View view = content.getChildAt(i);
							
							// Only NewsButton rows get a toggle; the title strip and any message
							// text are skipped.
							if (view instanceof NewsButton)
							{
								final NewsButton news = (NewsButton)view;
								MaskedButton button = news.toggleDeleteButton();
								// A listener is attached only when toggleDeleteButton returns a
								// button.
								if (button != null)
								{
									button.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											ArticleObject obj = news.getObj();
											// Clears the bookmark in the database and hides the
											// row with GONE; the page is not fetched again.
											DatabaseManager.getInstance().setArticleBookmark(false, obj.Id);
											news.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}
				}
			});
			titleContainer.addView(btn);
		}
		else
		{
			titleContainer.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, 
																		  FrameUtils.transaleDipToPixels(24) ));
		}

		showNext10();
	}

	private void showNext10()
	{
		loadScreenWithArticles(getArticlesArray());
		// The page number is the page's start divided by 10, taken before the advance, so the
		// first page is page 0.
		GoogleAnalyticsTracker.getInstance().trackEvent("Listing Screen", title, "Page " + String.valueOf(currentIndex / 10), -1);
		currentIndex += 10;
	}

	/**
	 * Requests 11 rows at the current offset; ManufactureAllArticles and ModelArticles pass
	 * currentIndex + 10 as the offset instead. Others has no case, so for that code the result
	 * stays null.
	 */
	public ArrayList<ArticleObject> getArticlesArray()
	{
		ArrayList<ArticleObject> articles = null;
		switch (type) 
		{
			case Review :
				articles = DatabaseManager.getInstance().getReviewArticles(11, currentIndex);
				break;
			case Keyword:
				articles = DatabaseManager.getInstance().getArticlesForKeywordId(obj.Id, 	
																			11, 
																			currentIndex);
				break;
			case Popular:
				articles = DatabaseManager.getInstance().getPopularArticles(11, currentIndex);
				break;
			case FavoritesBrands:
				articles = DatabaseManager.getInstance().getFavoritesBrandsArticles(11, currentIndex);
				break;
			case ManufactureAllArticles:
				articles = DatabaseManager.getInstance().getManufactureArticles(obj.Id, 11, currentIndex + 10);
				break;
			case ModelArticles:
				articles = DatabaseManager.getInstance().getArticlesForModelId(obj.Id, 11, currentIndex + 10);
				break;			
			case BookmarkedArticles:
				articles = DatabaseManager.getInstance().getBookmarkedArticles(11, currentIndex);
				break;
		}
		return articles;
	}

	public boolean showPrev10() 
	{
		// Below 20 means the page starting at 0 is showing. Example: with rows 20 to 29 on screen
		// currentIndex is 30; subtracting 20 gives 10, rows 10 to 19 load, and adding 10 restores
		// the one-page-ahead offset of 20.
		if (currentIndex < 20)
		{
			return false;
		}
		else
		{
			currentIndex -= 20;
			loadScreenWithArticles(getArticlesArray());
			currentIndex += 10;
			// Numbered as showNext10 does, from the page's start: the first page is page 0.
			GoogleAnalyticsTracker.getInstance().trackEvent("Listing Screen", title, "Page " + String.valueOf((currentIndex - 10) / 10), -1);
		}
		
		return true;
	}
	
	private void loadScreenWithArticles(ArrayList<ArticleObject> articles)
	{
		Context context = getContext();
		
		removeAllViews();

		content = new LinearLayout(context);
		content.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		addView(content);
		
		// The title strip is reused across pages and still belongs to the previous content layout;
		// a view can have only one parent, so it is detached before being added again.
		if (titleContainer.getParent() != null)
			((LinearLayout)titleContainer.getParent()).removeView(titleContainer);
		
		content.addView(titleContainer);
		
		// The empty message appears only on the first page. Content is stretched to fill the
		// viewport so that the message is centred vertically.
		if (articles.size() == 0 && currentIndex == 0)
		{
			content.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
			((LinearLayout.LayoutParams)content.getLayoutParams()).setMargins(0, 0, 0, FrameUtils.Padding);
			setFillViewport(true);
			
			TextView textView = new TextView(context);
			textView.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
			textView.setBackgroundColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
			textView.setTextSize(18.0f);
			textView.setTextColor(Color.BLACK);
			if (type == BookmarkedArticles)
				textView.setText("You didn't choose any articles as bookmarks");
			else
				textView.setText("You can follow your favorites brands feeds by clicking the setting button on the top and choose the ones you would like follow");
			content.addView(textView);
		}
		else
		{
			// Rows past the tenth are not shown; they only signal that a next page exists.
			for (int i = 0; i < 10 && i < articles.size(); i++)
			{
				ArticleObject articleObject = articles.get(i);
				NewsButton button = new NewsButton(context, articleObject);
				content.addView(button);
			}

			if (articles.size() > 10)
			{
				LinearLayout buttonContainer = new LinearLayout(context);
				buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						   FrameUtils.transaleDipToPixels(55)));
				buttonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
				buttonContainer.setGravity(Gravity.CENTER);
				// The button strip, and the spacer below it, are added to this container after
				// content, not inside content.
				addView(buttonContainer);

				Button viewMore = new Button(context);
				viewMore.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100),
						FrameUtils.transaleDipToPixels(34)));
				viewMore.setBackgroundResource(R.drawable.gallery_button);
				viewMore.setText("Next 10");
				viewMore.setTextColor(Color.WHITE);
				viewMore.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						showNext10();
					}
				});
				buttonContainer.addView(viewMore);
			}
			
			View empty = new View(getContext());
			empty.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, FrameUtils.Padding ));
			empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
			addView(empty);
			
			scrollTo(0, 0);
		}
	}

	@Override
	public Hashtable<String, Object> serializeView() 
	{
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		dic.put("Tag", UIManager.ReviewsView);
		dic.put("ScreenTitle", title);
		dic.put("Type", type);
		dic.put("ScrollOffset", getScrollY());
		// Stores the start of the visible page, which the restoring constructor turns back into
		// currentIndex.
		dic.put("Page", currentIndex - 10);
		
		if (obj != null)
			dic.put("Object", obj);
		
		return dic;
	}
	
	public boolean canShowPrevView()
	{
		// Steps back one page when possible; false tells the caller that there is no earlier page.
		return showPrev10();
	}
	
	public void preventPrevView()
	{
		// Acts as if the first page were shown, so showPrev10 returns false until another page is
		// loaded.
		currentIndex = 10;
	}

	public void reload() 
	{
		// Steps back to the visible page's start and fetches that page again.
		currentIndex -= 10;
		showNext10();
	}
}
