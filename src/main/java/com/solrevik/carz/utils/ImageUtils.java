/*
 * Fetches bytes with a GET and decodes them into a Bitmap.
 */
package com.solrevik.carz.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
	
	/**
	 * Returns null when the image cannot be fetched or decoded.
	 */
	public static Bitmap getImageFromUrl(String url) {
		byte[] data = DataConnection.getData(url);
		
		// Bytes that are not an image also decode to null.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
