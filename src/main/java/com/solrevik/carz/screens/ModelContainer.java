/*
 * Builds a scrolling detail screen for one car model: a like bar, a divider image, the model name,
 * a main photo, a photo-gallery cell, a small image, the description, optional trims, same-class
 * and search-results cells, and up to ten news entries with a "View All" button. Both constructors
 * end in init, and the Hashtable constructor rebuilds a screen from the same keys serializeView
 * writes ("ModelObject", "IsFromResearch", "ScrollOffset"). Counts and lists come from
 * DatabaseManager, and clicks open popups or switch screens through UIManager. Once layout is
 * done, posted runnables set the scroll; when restoring, the saved offset is posted after init's
 * own scroll and so is applied last.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ModelContainer extends CarsView
{
	/**
	 * The model being shown; labels, click listeners and serializeView all read it after init sets
	 * it.
	 */
	private ModelObject obj;
	/**
	 * Kept only so serializeView can save it; in init it adds the "Search Results" cell, and only
	 * when trims are shown too.
	 */
	private boolean isFromResearch;

	/**
	 * Restores a saved screen; a missing "IsFromResearch" or "ScrollOffset" key fails with
	 * NullPointerException when the value is unboxed.
	 */
	public ModelContainer(final Context context, final Hashtable<String, Object> dic)
	{
		super(context, dic);
		
		init((ModelObject)dic.get("ModelObject"), (Boolean)dic.get("IsFromResearch"));
		
		final int scrollPos = (Integer)dic.get("ScrollOffset");
		// Posted after init's runnable, so the saved offset replaces the scroll to the divider
		// that init sets.
		post(new Runnable()
			{
				public void run()
				{
					scrollTo(0, scrollPos);
				}
			});		
	}
	
	/**
	 * Fresh screen; it ends scrolled to the divider by init's posted runnable.
	 */
	public ModelContainer(Context context, ModelObject theObj, boolean isFromResearch)
	{
		super(context);
		init(theObj, isFromResearch);
	}
	
	private void init(ModelObject theObj, boolean isFromResearch)
	{
		final Context context = getContext();
		obj = theObj;
		
		// Fires on every construction, including restores from a saved dictionary.
		GoogleAnalyticsTracker.getInstance().trackEvent("Model Screen", obj.ManufactureName + " - " + obj.Name, null, -1);

		this.isFromResearch = isFromResearch;
		
		// like
		LikesView like = new LikesView(context, obj);
		addView(like);

		// trian
		final ImageView trian = new ImageView(getContext());
		trian.setImageBitmap(getSectionDivider());
		trian.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(24)));
		trian.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(trian);
				
		////
		// check if should show trims
		//////
		boolean showTrims = false;
		// Trims are shown for non-European manufacturers, or for all of them when the
		// dynamic-content flag parses as true; any value other than "true" (ignoring case) hides
		// them for European ones.
		if(!DatabaseManager.getInstance().isManufactureEuropean(obj.ManufactureId) ||	// not european
				Boolean.parseBoolean(DatabaseManager.getInstance().getDynamicContent().optString("Show_Trims_For_European_Models")))
			showTrims = true;
		
		// title
		TextView title = new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title.setTextSize(23);
		title.getPaint().setFakeBoldText(true);
		title.setTextColor(Color.BLACK);
		title.setText(obj.Name);
		title.setBackgroundColor(Color.WHITE);
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		addView(title);
		
		// main image
		AsynchImageWithLoading mainImage = new AsynchImageWithLoading(getContext());
		mainImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mainImage.setAdjustViewBounds(true);
		mainImage.setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding);
		mainImage.setBackgroundColor(Color.WHITE);
		// Placeholder shown until the background download replaces it, and kept if no valid id is
		// found.
		mainImage.setImageResource(R.drawable.void320_240);
		mainImage.saveToDisk();
		// Only the first comma-separated id is used, e.g. "12,34,56" downloads image 12; ids of
		// zero or less skip the download.
		if(obj.AllImages.length() > 0)
		{
			int imageId = -1;
			ArrayList<String> allImages = Utils.split(obj.AllImages, ",");
			if(allImages.size() > 0)
				imageId = Integer.parseInt(allImages.get(0));
			if(imageId > 0)
				mainImage.startDownloadInBackground(Utils.getBitGravityUrl(imageId, false));
		}
		addView(mainImage);
		
		// Border Cell for all image
		BorderedCell images = new BorderedCell(context);
		images.addBorderLine(1);
		images.addBorderLine(2);
		images.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					GoogleAnalyticsTracker.getInstance().trackEvent("Model Images Gallery", obj.ManufactureName + " " + obj.Name, null, -1);

					// The gallery receives every id in the list, unlike the main image, which uses
					// only the first.
					ImageGallery gallery = new ImageGallery(getContext(), Utils.split(obj.AllImages, ","), obj.Name);
					UIManager.getInstance().setPopup(gallery);
				}
			});
		// The count is the number of comma-separated entries, e.g. "12,34,56" gives "3 pics", and
		// an empty list gives "0 pics".
		Utils.setSpannableString(images.getTextView(), "All Photos / ", Color.BLACK, (obj.AllImages.length() == 0 ? 0 : obj.AllImages.split(",").length) + " pics", Color.argb(255, 81, 123, 137));
		addView(images);
		
		// small image container
		LinearLayout smallImageContainer = new LinearLayout(context);
		smallImageContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(100)));
		smallImageContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		smallImageContainer.setBackgroundColor(Color.WHITE);
		addView(smallImageContainer);
		
		// small image
		ASynchImageView smallImage = new ASynchImageView(context);
		LinearLayout.LayoutParams smallImageLayout = new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(200), FrameUtils.transaleDipToPixels(100));
		// The negative top margin shifts the 200x100dp image 20dp up inside its 100dp-tall
		// container.
		smallImageLayout.setMargins(0, -FrameUtils.transaleDipToPixels(20), 0, 0);
		smallImage.setLayoutParams(smallImageLayout);
		smallImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		smallImage.startDownloadInBackground(Utils.getBitGravityUrl(obj.SmallImage, false));
		smallImageContainer.addView(smallImage);
		
		// Description
		TextView desc = new TextView(context);
		desc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams)desc.getLayoutParams()).setMargins(0, -FrameUtils.transaleDipToPixels(10), 0, 0);
		desc.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, FrameUtils.Padding);
		desc.setText(obj.Description);
		desc.setBackgroundColor(Color.WHITE);
		desc.setTextColor(Color.BLACK);
		addView(desc);

		// The trims, same-class and search-results cells all depend on showTrims, so none of them
		// appear when it is false.
		if(showTrims)
		{
			// trims
			int numberOfTrims = DatabaseManager.getInstance().getNumberOfTrims(obj.Id);
			// A model with no trims gets no trims cell.
			if(numberOfTrims > 0)
			{
				BorderedCell trims = new BorderedCell(context);
				Utils.setSpannableString(trims.getTextView(), "Trims / ", Color.BLACK, String.valueOf(numberOfTrims), Color.argb(255, 81, 123, 137));
				trims.addBorderLine(1);
				trims.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							ModelTrims view = new ModelTrims(context, DatabaseManager.getInstance().getTrimsForModel(obj.Id));					
							UIManager.getInstance().setPopup(view);
						}
					});
				addView(trims);
			}
			
			// same class
			int numberOfSameClassModels = DatabaseManager.getInstance().getSameClassCount(obj);
			// Like trims, the cell is left out when the count is zero.
			if(numberOfSameClassModels > 0)
			{
				BorderedCell sameClass = new BorderedCell(context);
				Utils.setSpannableString(sameClass.getTextView(), "Same Class / ", Color.BLACK, String.valueOf(numberOfSameClassModels), Color.argb(255, 81, 123, 137));
				sameClass.addBorderLine(1);
				sameClass.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							GoogleAnalyticsTracker.getInstance().trackEvent("Same Class", obj.ManufactureName + " " + obj.Name, null, -1);

							AllModels view = new AllModels(context, DatabaseManager.getInstance().getSameClassModels(obj), AllModels.SameClass);					
							UIManager.getInstance().setPopup(view);
						}
					});
				addView(sameClass);
			}

			// research view
			if(isFromResearch)
			{
				BorderedCell research = new BorderedCell(context);
				// The count comes from ResearchView's static state, not from this model.
				Utils.setSpannableString(research.getTextView(), "Search Results / ", Color.BLACK, String.valueOf(ResearchView.getResultsCount()), Color.argb(255, 81, 123, 137));
				research.addBorderLine(1);
				research.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							UIManager.getInstance().switchToResearchView();
						}
					});
				addView(research);
			}
		}
		
		// content
		LinearLayout content = new LinearLayout(context);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.setBackgroundColor(Color.WHITE);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content);
				
		// articles
		ArrayList<ArticleObject> articles = DatabaseManager.getInstance().getArticlesForModelId(obj.Id, 11, 0);
		if(articles != null && articles.size() > 0)
		{
			// title
			TextView articlesTitle = new TextView(context);
			articlesTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(33)));
			articlesTitle.setBackgroundResource(R.drawable.green_strip);
			articlesTitle.setText("News");
			articlesTitle.setTextSize(18);
			articlesTitle.setGravity(Gravity.CENTER_VERTICAL);
			articlesTitle.setPadding(5, 0, 0, 0);
			articlesTitle.setTextColor(Color.argb(255, 255, 230, 152));
			content.addView(articlesTitle);

			// Shows at most ten; e.g. 11 results give ten buttons plus the "View All" button.
			for(int i = 0; i < articles.size() && i < 10; i++)
			{
				final ArticleObject articleObj = articles.get(i);
				NewsButton button = new NewsButton(getContext(), articleObj);
				content.addView(button);
			}
			
			// show all button
			if(articles.size() > 10)	// has more than 10 news
			{
				// This container is added to the screen itself, not to content, so it sits right
				// after the content block.
				LinearLayout buttonContainer = new LinearLayout(context);
				buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(55)));
				buttonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
				buttonContainer.setGravity(Gravity.CENTER);
				addView(buttonContainer);
				
				MaskedButton viewMore = new MaskedButton(context);
				viewMore.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100), FrameUtils.transaleDipToPixels(34)));
				viewMore.setBackgroundResource(R.drawable.gallery_button);
				viewMore.setText("View All");
				viewMore.setTextColor(Color.WHITE);
				viewMore.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							UIManager.getInstance().switchToAllModelArticles(obj);
						}
					});
				buttonContainer.addView(viewMore);
			}
		}
		
		// empty view for down spacing
		View empty = new View(getContext());
		// Spacer one padding unit tall at the bottom of the screen.
		empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.Padding));
		empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
		addView(empty);
		
		// Posted so it runs after layout, when screen positions are valid.
		post(new Runnable()
			{
				public void run()
				{
					int[] trianLocation = new int[2];
					int[] scrollViewLocation = new int[2];
					
					getLocationOnScreen(scrollViewLocation);
					trian.getLocationOnScreen(trianLocation);

					// The divider is 24dp tall, so adding 12dp targets its middle; e.g. view at
					// y=50, divider at y=290 and 12dp=18px give scrollTo(0, 258), putting the
					// divider's middle at the top edge.
					scrollTo(0, trianLocation[1] + FrameUtils.transaleDipToPixels(12) - scrollViewLocation[1]);
				}
			});
	}
	
	public ModelObject getModelObject()
	{
		return obj;
	}

	public void onFullScreenFrameChanged()
	{
	}

	/**
	 * Produces the dictionary the Hashtable constructor reads back; "Tag" and "ScreenTitle" are
	 * not read by that constructor.
	 */
	@Override
	public Hashtable<String, Object> serializeView()
	{
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		dic.put("Tag", UIManager.ModelView);
		// Title is the year, manufacturer name and model name joined by single spaces.
		dic.put("ScreenTitle", new String(obj.Year + " " + obj.ManufactureName + " " + obj.Name));
		dic.put("ModelObject", obj);
		// Saving the current scroll lets a restored screen return to the same position.
		dic.put("ScrollOffset", getScrollY());
		dic.put("IsFromResearch", isFromResearch);
		return dic;
	}
}
