/*
 * Shared holder of ad settings read from the database's dynamic content; loadData must run before
 * adForLocation so that banners get a context.
 */
package com.solrevik.carz.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Ad settings from the DynamicContent JSON: Ads_Active, Ads_Locations (UIManager view constants,
 * comma separated) and Ads_Targeted_Brand (a manufacturer id).
 */
public class AdsManager {
	private static AdsManager instance;
	
	private Context context;
	private boolean showAds;
	private String locations = "";
	private int targetedBrandId;
	
	public static AdsManager getInstance() {
		if (instance == null)
			instance = new AdsManager();
		
		return instance;
	}
	
	public void loadData(Context context) {
		this.context = context;
		JSONObject content = DatabaseManager.getInstance().getDynamicContent();
		
		// With no content the defaults stay: no ads, no locations, brand 0.
		if (content != null) {
			showAds = content.optBoolean("Ads_Active");
			locations = content.optString("Ads_Locations");
			targetedBrandId = content.optInt("Ads_Targeted_Brand");
		}
	}
	
	public boolean shouldShowAds() {
		return showAds;
	}
	
	public boolean shouldDisplayAd(int location) {
		// Location 7 is looked for as "7" among the comma-split pieces, so "1,7" matches and "17"
		// does not.
		return Utils.split(locations, ",").contains(String.valueOf(location));
	}
	
	public int getTargetedBrandId() {
		return targetedBrandId;
	}
	
	public AdView adForLocation(int location) {
		// Uses the context kept by the last loadData; before any loadData it is null.
		return new AdView(context, location);
	}
}
