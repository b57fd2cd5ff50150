// Stand-in for the analytics SDK, which is not rebuilt here: it takes every call and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	
	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}
	
	public void start(String accountId, Context context) {
	}
	
	public void setDispatchPeriod(int seconds) {
	}
	
	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}
	
	public void trackEvent(String category, String action, String label, int value) {
	}
	
	public void stop() {
	}
}
