/*
 * Scrollable list of search results, shown in pages of up to 18 models below a white line that
 * echoes the search. setParams stores the query and starting offset and renders the first page.
 * Each render rebuilds all of the content, asks DatabaseManager for up to 19 rows from
 * currentIndex, and then advances currentIndex by 18. Between renders currentIndex therefore
 * points one page past the page on screen, and canShowPrevView and serializeView both rely on that
 * offset to step back or to record the visible page.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ResearchResultsView extends ScrollView implements PagingScreenInterface 
{
	private LinearLayout content;
	/**
	 * Offset of the next page to load, not of the page shown; after rendering from 0 it holds 18.
	 */
	private int currentIndex;
	private String query;
	private TextView searchParams;
	
	public ResearchResultsView(Context context) 
	{
		super(context);
		
		setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));
		setVerticalFadingEdgeEnabled(false);
		setFillViewport(true);
		setBackgroundColor(Color.argb(255, 186, 192, 194));

		content = new LinearLayout(context);
		content.setLayoutParams(new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content);
		
		// Built once and re-added on every render; content.removeAllViews detaches it first, so it
		// never has two parents.
		searchParams = new TextView(context);
		searchParams.setTextSize(14.0f);
		searchParams.setTextColor(Color.BLACK);
		searchParams.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		searchParams.setBackgroundColor(Color.WHITE);
	}

	public void setParams(String searchString, String query, int currentIndex) 
	{
		searchParams.setText(searchString);
		this.currentIndex = currentIndex;
		this.query = query;
		showNext10();
	}

	private void showNext10() 
	{
		Context context = getContext();
		
		content.removeAllViews();
		
		// one extra row tells whether a next page exists
		ArrayList<ModelObject> models = DatabaseManager.getInstance().excuteResearchString(query, currentIndex , 19);

		View empty = new View(getContext());
		empty.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, FrameUtils.Padding ));
		empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
		content.addView(empty);
		
		content.addView(searchParams);
		
		
		LinearLayout modelsContainer = new LinearLayout(context);
		modelsContainer.setOrientation(LinearLayout.VERTICAL);
		modelsContainer.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
		content.addView(modelsContainer);
		
		// At most 18 rows are shown even when 19 come back; the 19th row only decides whether the
		// button below appears.
		for (int i = 0; i < 18 && i < models.size(); i++)
		{
			final ModelObject model = models.get(i);
			
			ModelListObject listObject = new ModelListObject(context, model, 9);
			listObject.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
			listObject.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The clicked view is the ModelListObject itself, so its model is read from v
					// rather than taken from the captured variable.
					UIManager.getInstance().switchToModelView(((ModelListObject)v).getModelObject(), true);
				}
			});
			modelsContainer.addView(listObject);
		}
		
		// With 18 rows or fewer there is no following page, so no button is added.
		if (models.size() > 18)
		{
			LinearLayout buttonContainer = new LinearLayout(context);
			buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
																		  FrameUtils.transaleDipToPixels(55)));
			buttonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
			buttonContainer.setGravity(Gravity.CENTER);
			content.addView(buttonContainer);
			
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
		
		View emptyFooter = new View(getContext());
		emptyFooter.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, FrameUtils.Padding ));
		emptyFooter.setBackgroundColor(Color.argb(255, 186, 192, 194));
		content.addView(emptyFooter);
		
		// Each newly rendered page starts at the top instead of keeping the previous scroll
		// position.
		scrollTo(0, 0);
		
		currentIndex += 18;
	}
	
	public Hashtable<String, Object> serializeView() 
	{
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		// Subtracting 18 records the start of the page on screen; for example, after rows 18 to 35
		// are shown currentIndex is 36, and 18 is stored.
		dic.put("CurrentIndex", currentIndex - 18);
		dic.put("ScrollOffset", getScrollY());
		return dic;
	}

	@Override
	public boolean canShowPrevView() 
	{
		// Above 18 means at least the second page is showing. Example: with rows 18 to 35 on
		// screen currentIndex is 36; subtracting 36 gives 0, showNext10 redraws rows 0 to 17 and
		// leaves 18. At 18 the first page is showing, and the method returns false.
		if (currentIndex > 18)
		{
			currentIndex -= 36;
			showNext10();
			return true;
		}
		return false;
	}

	@Override
	public void preventPrevView() 
	{
		// Sets the offset as if the first page were on screen, so canShowPrevView returns false
		// until showNext10 runs again.
		currentIndex = 18;
	}

	public int getCurrentIndex() 
	{
		return currentIndex;
	}
}
