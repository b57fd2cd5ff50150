/*
 * Builds a popup that sets its title and then adds one CustomWebView, which fills the popup both
 * ways and starts loading url as soon as it is built.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.widget.LinearLayout;

import com.solrevik.carz.ui.CustomWebView;

/**
 * Popup titled title that shows the page at url.
 */
public class WebViewPopup extends PopupView {

	public WebViewPopup(Context context, String url, String title) {
		super(context);
		setTitleText(title);
		
		CustomWebView webView = new CustomWebView(context);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		webView.loadUrl(url);
		addView(webView);
	}
}
