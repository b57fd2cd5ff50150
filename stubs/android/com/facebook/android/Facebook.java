// Stand-in for the Facebook SDK, which is not rebuilt here: only the listener type that the app
// hands to FbDialog.
package com.facebook.android;

import android.os.Bundle;

public class Facebook {
	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
