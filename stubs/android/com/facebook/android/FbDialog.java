// Stand-in for the Facebook SDK's sign-in dialog, which is not rebuilt here: it never signs
// anyone in, and show() declines at once by telling the listener that the user cancelled.
package com.facebook.android;

import android.content.Context;

public class FbDialog {
	private Facebook.DialogListener listener;
	
	/**
	 * The context and url are ignored; the SDK's dialog loads that url in a web view.
	 */
	public FbDialog(Context context, String url, Facebook.DialogListener listener) {
		this.listener = listener;
	}
	
	public void show() {
		listener.onCancel();
	}
}
