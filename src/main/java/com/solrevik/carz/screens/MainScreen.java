/*
 * Shows the home feed ten articles at a time, read from DatabaseManager. articlesIndex is the
 * start of the next page, so while the page starting at N is shown it holds N + 10. showNext10 and
 * showPrev10 each rebuild the whole screen, log the page to analytics and show or hide the back
 * button. serializeView saves the current page start and scroll offset, and the restoring
 * constructor rebuilds that same page and scrolls back. Only the first page gets the top-story
 * banner.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class MainScreen extends CarsView implements PagingScreenInterface {
	private int articlesIndex = 0;

	public MainScreen(Context context) {
		super(context);
		init();
	}

	public MainScreen(Context context, Hashtable<String, Object> dic) {
		super(context, dic);
		// The table must hold Integer values under ArticlesIndex and TableOffset; unboxing a
		// missing one throws NullPointerException. The saved value is a page start, so init's
		// showNext10 reloads that same page.
		articlesIndex = (Integer) dic.get("ArticlesIndex");
		init();
		final int scrollPos = (Integer) dic.get("TableOffset");
		if (scrollPos > 0) {
			// Posted so it runs after init's scrollTo(0, 0) and after the new content is laid out.
			this.post(new Runnable() {
				@Override
				public void run() {
					MainScreen.this.scrollTo(0, scrollPos);

				}
			});
		}
	}

	private void init() {
		this.setId(1);
		showNext10();
	}

	private void showNext10() {
		ArrayList<ArticleObject> articlesList = DatabaseManager.getInstance()
				.getArticlesForMainScreenStartingFromIndex(articlesIndex);
		loadScreenWithArticles(articlesList, true);
		// Example: on a fresh screen the page from 0 is shown, the index becomes 10, "Page 1" is
		// logged and the back button is hidden. The next call shows 10–19, the index becomes 20
		// and "Page 2" is logged with Back shown.
		articlesIndex += 10;

		GoogleAnalyticsTracker.getInstance().trackEvent("Main Screen",
				"Page " + String.valueOf(articlesIndex / 10), null, -1);

		if (articlesIndex > 10)
			UIManager.getInstance().adjustBackButton("Back", true);
		else
			UIManager.getInstance().adjustBackButton(null, false);
	}

	public void loadScreenWithArticles(ArrayList<ArticleObject> articlesList,
			Boolean next) {
		Context context = getContext();

		this.removeAllViews();

		// A day of month is never 0, so the first article always gets a date header. After that, a
		// header is added only when the day differs from the previous article's.
		int prevDay = 0;

		// True only on the first page. The flag is cleared on the first article, so the banner is
		// added once, after the first header. An empty list gets no banner.
		boolean showMainArticle = this.articlesIndex == 0;

		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		container.setBackgroundColor(Color.WHITE);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);

		for (final ArticleObject obj : articlesList) {

			// obj.Date is read as epoch milliseconds, and the Calendar uses the default time zone.
			Date dateObj = new Date(obj.Date);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateObj);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			if (day != prevDay) {
				SimpleDateFormat postFormater = new SimpleDateFormat(
						"MMMM, dd yyyy");
				String newDateStr = postFormater.format(dateObj);

				TextView label = new TextView(context);
				label.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, FrameUtils
								.transaleDipToPixels(24)));
				label.setPadding(FrameUtils.Padding, 0, 0, 0);
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setBackgroundResource(R.drawable.green_strip);
				label.setTextColor(Color.WHITE);
				label.setTextSize(14);
				label.getPaint().setFakeBoldText(true);
				label.setText(newDateStr);
				prevDay = day;
				container.addView(label);
			}

			if (showMainArticle) {
				showMainArticle = false;
				final ArticleObject mainArticle = DatabaseManager.getInstance().getTopStoryArticle();
				MainArticleContainer view = new MainArticleContainer(context,
						mainArticle);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						UIManager.getInstance().switchToArticleView(
								mainArticle);

					}
				});
				container.addView(view);
			}

			NewsButton view = new NewsButton(context, obj);
			view.showModelLable();
			container.addView(view);
		}

		LinearLayout buttonHolder = new LinearLayout(context);
		buttonHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				FrameUtils.transaleDipToPixels(55)));
		buttonHolder.setBackgroundColor(Color.argb(255, 112, 139, 148));
		buttonHolder.setGravity(Gravity.CENTER);
		addView(buttonHolder);

		MaskedButton button = new MaskedButton(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils
				.transaleDipToPixels(100), FrameUtils
				.transaleDipToPixels(34)));
		button.setBackgroundResource(R.drawable.gallery_button);
		button.setText("Next 10");
		button.setTextColor(Color.WHITE);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showNext10();

			}
		});
		buttonHolder.addView(button);

		View stripView = new View(getContext());
		stripView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				FrameUtils.Padding));
		stripView.setBackgroundColor(Color.argb(255, 186, 192, 194));
		addView(stripView);

		// The caller's list is emptied here, so it must not be reused after this call.
		scrollTo(0, 0);
		articlesList.clear();
	}

	@Override
	public Hashtable<String, Object> serializeView() {

		Hashtable<String, Object> dic = new Hashtable<String, Object>();

		dic.put("Tag", UIManager.MainView);
		// The start of the displayed page, not the next one.
		dic.put("ArticlesIndex", articlesIndex - 10);
		dic.put("TableOffset", this.getScrollY());
		dic.put("ScreenTitle", "Home");

		return dic;
	}

	@Override
	public boolean canShowPrevView() {
		// Paging back when possible. Returning true tells the caller the back action was handled.
		return showPrev10();

	}

	public boolean showPrev10() {

		if (articlesIndex <= 10)
			return false;

		// Subtract 20, then add 10. Example: at index 30 (showing 20–29), the page from 10 is
		// loaded, the index ends at 20 and "Page 2" is logged.
		articlesIndex -= 20;
		ArrayList<ArticleObject> articlesList = DatabaseManager.getInstance()
				.getArticlesForMainScreenStartingFromIndex(articlesIndex);
		loadScreenWithArticles(articlesList, false);
		articlesIndex += 10;

		GoogleAnalyticsTracker.getInstance().trackEvent("Main Screen",
				"Page " + String.valueOf(articlesIndex / 10), null, -1);

		if (articlesIndex > 10)
			UIManager.getInstance().adjustBackButton("Back", true);
		else
			UIManager.getInstance().adjustBackButton(null, false);

		return true;

	}

	@Override
	public void preventPrevView() {
		// Makes the next showPrev10 return false. It does not reload the page.
		articlesIndex = 10;

	}

	public int getArticlesIndex() {
		return articlesIndex;
	}

}
