/*
 * Popup listing car models as a scrollable column of ModelListObject rows framed by grey spacer
 * strips at top and bottom. The setting picks the row display flags: ManufactureModels shows only
 * the year-if-upcoming flag, while SameClass adds the brand. Tapping a row asks UIManager to open
 * that row's model. An empty list yields just the two spacers.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;

public class AllModels extends PopupView {
	public static final int ManufactureModels = 1;
	public static final int SameClass = 2;
	
	public AllModels(Context context, ArrayList<ModelObject> models, int setting) {
		super(context);
		
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Fill viewport stretches the inner column to the scroll view's height even when the rows
		// are too few to scroll.
		sv.setFillViewport(true);
		sv.setVerticalFadingEdgeEnabled(false);
		addView(sv);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		((FrameLayout.LayoutParams)ll.getLayoutParams()).setMargins(0, 0, 0, FrameUtils.Padding);
		sv.addView(ll);	
		
		View spacer = new View(getContext());		
		spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));				
		spacer.setBackgroundColor(Color.argb(255, 186, 192, 194));		
		ll.addView(spacer);
		
		
		// display flags passed to each ModelListObject
		int mask = ModelListObject.YearIfUpcoming;
		
		// Example: SameClass gives YearIfUpcoming | Brand; any other setting leaves only
		// YearIfUpcoming.
		if (setting == SameClass)
			mask |= ModelListObject.Brand;
		
		for(ModelObject model : models)
		{			
			ModelListObject mo= new ModelListObject(context, model, mask);
			((LinearLayout.LayoutParams)mo.getLayoutParams()).setMargins(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
	        mo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The model is read back from the clicked view, so the listener does not
					// depend on the loop variable.
					UIManager.getInstance().switchToModelView(((ModelListObject)v).getModelObject(), false);
					
				}
			});
	        ll.addView(mo);
		}
		
		// A fresh spacer is needed because a view can have only one parent; this one closes the
		// list.
		spacer = new View(getContext());		
		spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));				
		spacer.setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		ll.addView(spacer);
		
	}

}
