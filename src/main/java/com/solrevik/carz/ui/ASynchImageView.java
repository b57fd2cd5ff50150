/*
 * Shows a bitmap fetched from a URL, either on the calling thread or through an AsyncTask that
 * sets the result on the main thread. In disk mode it first reads the file named by the URL's last
 * path segment from local storage, and it downloads and saves that file only when it is absent.
 * The process-wide canSaveToDisk flag decides whether disk mode can be switched on. Only a
 * successful background load records the image size and notifies the listener.
 */
package com.solrevik.carz.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.ImageUtils;

import java.io.InputStream;

public class ASynchImageView extends ImageView {
	private String imageUrl;
	private OnImageDownloadedListener listener;
	private Size size;
	/**
	 * Per-view copy of the global flag, taken when saveToDisk() is called; later changes to
	 * canSaveToDisk do not reach views already set.
	 */
	private boolean saveToDisk = false;
	private static boolean canSaveToDisk;
	
	public interface OnImageDownloadedListener {
		public void onImageDownloaded(ASynchImageView imageView);
	}
	
	public ASynchImageView(Context context) {
		super(context);
	}
	
	public void startDownloadOnCurrentThread(final String url) {
		this.imageUrl = url;
		
		if (!saveToDisk) {
			Bitmap image = ImageUtils.getImageFromUrl(url);			
			setImageBitmap(image);
		} else {
			
			// The cache key is only the last path segment, so two URLs ending in the same name
			// share one stored file.
			Bitmap image = FileManager.getInstance().getImage(Uri.parse(url).getLastPathSegment());
			
			if (image == null) {
				InputStream is = DataConnection.OpenHttpConnection(url);
				
				if (FileManager.getInstance().saveFile(Uri.parse(url).getLastPathSegment(), is) > 0) {
					image = FileManager.getInstance().getImage(Uri.parse(url).getLastPathSegment());
				}
			}
			
			setImageBitmap(image);
		}
	}
	
	public void startDownloadInBackground(final String url) {
		this.imageUrl = url;
		
		// The task is started from the main thread so that onPostExecute, which touches the view,
		// runs there; other threads post the start to the UI thread.
		if (Thread.currentThread().getId() == UIManager.getMainThreadId()) {
			new DownloadInBackground().execute(url);
		} else {
			UIManager.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new DownloadInBackground().execute(url);
				}
			});
		}
	}
	
	private class DownloadInBackground extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap image;
			String url = args[0];
			
			if (!saveToDisk) {
				image = ImageUtils.getImageFromUrl(url);
			} else {
				String filename = Uri.parse(url).getLastPathSegment();
				image = FileManager.getInstance().getImage(filename);
				
				if (image == null) {
					InputStream is = DataConnection.OpenHttpConnection(url);
					
					if (FileManager.getInstance().saveFile(filename, is) > 0) {
						image = FileManager.getInstance().getImage(filename);
					} else {
						// If saving the stream fails, the bitmap is fetched straight from the URL
						// instead.
						image = ImageUtils.getImageFromUrl(url);
					}
				}
			}
			
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves the picture, the size and the listener untouched.
			if (result != null) {
				size = new Size(result.getWidth(), result.getHeight());
				setImageBitmap(result);
				if (listener != null)
					listener.onImageDownloaded(getMe());
				
				invalidate();
			}
		}
	}
	
	private ASynchImageView getMe() {
		return this;
	}
	
	/**
	 * Null until a background download succeeds; the current-thread path never sets it.
	 */
	public Size getImageSize() {
		return size;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void saveToDisk() {
		saveToDisk = canSaveToDisk;
	}
	
	public static boolean canSaveToDisk() {
		return canSaveToDisk;
	}
	
	public static void setCanSaveToDisk(boolean  canSave) {
		canSaveToDisk = canSave;
	}
	
	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		this.listener = listener;
	}
}
