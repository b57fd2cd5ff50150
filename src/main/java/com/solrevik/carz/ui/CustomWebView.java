/*
 * A WebView with JavaScript switched on as soon as it is built.
 */
package com.solrevik.carz.ui;

import android.content.Context;
import android.webkit.WebView;

public class CustomWebView extends WebView {
	public CustomWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
