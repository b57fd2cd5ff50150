/*
 * Shows one manufacturer. The screen has a logo header, a cell with the model count that opens a
 * models popup, the manufacturer's articles and a bottom strip. The first article is an image
 * banner and the rest are NewsButtons, and a View All button appears when there are more than ten.
 * The screen is built either from a ManufactureObject or from the table serializeView produces,
 * which holds that object and the scroll offset.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ManufactureContainer extends CarsView {

	/**
	 * Set by init. The click listeners and serializeView read it afterwards.
	 */
	private ManufactureObject obj;

	public ManufactureContainer(Context context, Hashtable<String, Object> dic) {
		super(context, dic);
		// The table must hold ManufactureObject and an Integer ScrollOffset; a missing offset
		// throws NullPointerException on unboxing.
		ManufactureObject manObj = (ManufactureObject) dic.get("ManufactureObject");
		init(manObj);
		final int scrollPos = (Integer) dic.get("ScrollOffset");
		// The scroll is posted even when the offset is 0, so it runs after the content is laid
		// out.
		this.post(new Runnable() {
			@Override
			public void run() {
				ManufactureContainer.this.scrollTo(0, scrollPos);

			}
		});

	}

	public ManufactureContainer(Context context, ManufactureObject manufactureObject) {
		super(context);
		init(manufactureObject);
	}

	private void init(ManufactureObject manufactureObject) {
		final Context context = getContext();
		this.obj = manufactureObject;

		// Logged each time the screen is built, including restores.
		GoogleAnalyticsTracker.getInstance().trackEvent("Manfuacture Screen", obj.Name, null, -1);

		LinearLayout topCointainer = new LinearLayout(context);
		topCointainer.setBackgroundColor(Color.WHITE);
		topCointainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(165)));
		topCointainer.setGravity(Gravity.CENTER);
		AsynchImageWithLoading imageView = new AsynchImageWithLoading(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// saveToDisk is called before the download starts.
		imageView.saveToDisk();
		imageView.startDownloadInBackground(Utils.getBitGravityUrl(obj.ImageId, false));
		topCointainer.addView(imageView);
		addView(topCointainer);

		ArrayList<ArticleObject> articlesArray = DatabaseManager.getInstance().getArticlesForManufactureId(obj.Id);

		BorderedCell modelsCell = new BorderedCell(context);
		modelsCell.addBorderLine(1);
		modelsCell.addBorderLine(2);
		// Shows e.g. "Name Models / 12", with the name part in black and the count in blue-grey.
		Utils.setSpannableString(modelsCell.getTextView(), obj.Name + " Models / ", Color.BLACK,
				String.valueOf(DatabaseManager.getInstance().getModelsCount(obj.Id)), Color.argb(255, 81, 123, 137));

		modelsCell.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				GoogleAnalyticsTracker.getInstance().trackEvent("All Models Screen", obj.Name, null, -1);

				// The model list is read at click time and shown as a popup rather than a screen
				// switch.
				AllModels view = new AllModels(context, DatabaseManager.getInstance().getAllManufactureModels(obj.Id),
						AllModels.ManufactureModels);
				UIManager.getInstance().setPopup(view);
			}
		});

		addView(modelsCell);

		// With no articles, only the header, the models cell and the strip appear.
		if (articlesArray.size() > 0) {

			LinearLayout container = new LinearLayout(context);
			container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.setBackgroundColor(Color.WHITE);
			container.setOrientation(LinearLayout.VERTICAL);
			addView(container);

			for (int i = 0; i < articlesArray.size(); i++) {

				// On this screen the banner is the manufacturer's first article, not the global
				// top story that MainScreen uses.
				if (i == 0) {

					final ArticleObject mainArticle = articlesArray.get(i);

					MainArticleContainer view = new MainArticleContainer(context, mainArticle);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							UIManager.getInstance().switchToArticleView(mainArticle);

						}
					});
					container.addView(view);
				} else {
					NewsButton view = new NewsButton(context, articlesArray.get(i));
					container.addView(view);
				}
			}

			// The button is added only when there are more than ten articles. Every returned
			// article is still listed above it.
			if (articlesArray.size() > 10) {
				LinearLayout buttonHolder = new LinearLayout(context);
				buttonHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils
						.transaleDipToPixels(55)));
				buttonHolder.setBackgroundColor(Color.argb(255, 112, 139, 148));
				buttonHolder.setGravity(Gravity.CENTER);
				addView(buttonHolder);

				MaskedButton button = new MaskedButton(context);
				button.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100), FrameUtils
						.transaleDipToPixels(34)));
				button.setBackgroundResource(R.drawable.gallery_button);
				button.setText("View All");
				button.setTextColor(Color.WHITE);
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						UIManager.getInstance().switchToAllManufactureArticles(obj);

					}
				});
				buttonHolder.addView(button);
			}
		}

		View stripView = new View(getContext());
		stripView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.Padding));
		stripView.setBackgroundColor(Color.argb(255, 186, 192, 194));
		addView(stripView);
	}

	@Override
	public Hashtable<String, Object> serializeView() {
		Hashtable<String, Object> dic = new Hashtable<String, Object>();

		// These keys must match the ones the restoring constructor reads.
		dic.put("Tag", UIManager.ManufactureView);
		dic.put("ScreenTitle", obj.Name);
		dic.put("ManufactureObject", obj);
		dic.put("ScrollOffset", this.getScrollY());

		return dic;

	}

}
