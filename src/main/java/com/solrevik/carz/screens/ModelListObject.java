/*
 * Builds a fixed 100dp-tall white tile for one model, with its small image above a single-line
 * name whose contents are chosen by bit flags. After construction, getSettingsButton and addBadge
 * place overlays onto the small image. A null model gives an empty tile with no image or name, and
 * then neither overlay method can be used, because both add into the small image, which exists
 * only when a model was given.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.ui.masked.MaskedLinearLayout;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

public class ModelListObject extends MaskedLinearLayout
{
	/**
	 * Bit flags combined with |, e.g. Brand | Year = 3; addBadge also reuses Year as its badge
	 * type.
	 */
	public static final int Brand = 1;
	public static final int Year = 2;
	public static final int YearIfUpcoming = 8;
	public static final int Price = 4;
	public static final int SmallImageSize = 16;

	private ModelObject obj;
	private AsynchImageWithLoading smallImage;
	private TextView nameLable;

	public ModelListObject(Context context, ModelObject obj, int flags)
	{
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(100)));
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		this.obj = obj;

		// With a null model, smallImage and nameLable stay null.
		if(obj != null)
		{
			// small image
			smallImage = new AsynchImageWithLoading(context);
			// Same 200x100dp size and 20dp upward shift as the small image on the model detail
			// screen.
			LinearLayout.LayoutParams smallImageLayout = new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(200), FrameUtils.transaleDipToPixels(100));
			smallImageLayout.setMargins(0, -FrameUtils.transaleDipToPixels(20), 0, 0);
			smallImage.setLayoutParams(smallImageLayout);
			smallImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			smallImage.saveToDisk();
			smallImage.startDownloadInBackground(Utils.getBitGravityUrl(obj.SmallImage, false));
			addView(smallImage);

			// name
			nameLable = new TextView(context);
			nameLable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			nameLable.setBackgroundColor(Color.TRANSPARENT);
			nameLable.setTextSize(14);
			nameLable.setSingleLine();
			nameLable.setTextColor(Color.BLACK);
			
			// Year goes first, then brand, then name, whatever the flag values; e.g. flags 3 give
			// year, manufacturer and name, while YearIfUpcoming (8) alone on a model that is not
			// upcoming gives just the name.
			StringBuilder nameString = new StringBuilder();
			if((flags & Year) > 0 ||	// Always add model year
					(flags & YearIfUpcoming) > 0 && obj.Upcoming)	// Add model year only if upcoming
				nameString.append(obj.Year + " ");
			if((flags & Brand) > 0)	// Add manufacture name
				nameString.append(obj.ManufactureName + " ");
			nameString.append(obj.Name);
					
			nameLable.setText(nameString.toString());
			
			addView(nameLable);
		}
	}

	/**
	 * Each call adds another right-aligned remove icon to the small image and returns it so the
	 * caller can attach a listener.
	 */
	public MaskedImageButton getSettingsButton()
	{
		MaskedImageButton settings = new MaskedImageButton(getContext());
		settings.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams)settings.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		settings.setImageResource(R.drawable.remove);
		settings.setPadding(0, FrameUtils.transaleDipToPixels(20), 0, 0);
		settings.setBackgroundColor(Color.WHITE);
		smallImage.addView(settings);
		return settings;
	}
	
	/**
	 * Year selects the dream-car label and any other value the my-car label; each call adds one
	 * more badge to the small image.
	 */
	public void addBadge(int type)
	{
		ImageView badge = new ImageView(getContext());
		badge.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		badge.setPadding(0, FrameUtils.transaleDipToPixels(20), 0, 0);
		badge.setBackgroundColor(Color.TRANSPARENT);
		if(type == Year)
			badge.setImageResource(R.drawable.dream_car_label);
		else
			badge.setImageResource(R.drawable.my_car_label);
		smallImage.addView(badge);
	}
	
	
	public ModelObject getModelObject()
	{
		return obj;
	}
}
