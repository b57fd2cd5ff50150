// Stand-in for the Facebook SDK's error, which is not rebuilt here.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
