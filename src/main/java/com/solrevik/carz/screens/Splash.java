/*
 * Shows a full-screen splash ad with a progress bar, keeps it up for at least a stored minimum
 * time, then starts the app. Image id and minimum duration come from shared preferences; when no
 * cached image exists, a background thread fetches new settings and the ad image, saves both, and
 * only then starts the wait. The wait thread reports progress through a Handler until the minimum
 * time has passed and setAppIsReady has been called, then starts the app after a short delay.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.io.File;

import org.json.JSONObject;

public class Splash extends FrameLayout {

	/**
	 * Reset by each waitForApp call, so the minimum duration is measured from when waiting begins,
	 * not from construction.
	 */
	private long startTime;
	
	private int imageId;
	private int duration;
	
	/**
	 * Set from outside through setAppIsReady; the wait loop polls it every 200 ms.
	 */
	private boolean appIsReady = false;
	
	private ImageView image;
	private ProgressBar bar;
	
	/**
	 * Created in the constructor, so posted progress updates run on the thread that built the
	 * view.
	 */
	private Handler handler;
	
	public Splash(Context context) {
		super(context);
		
		setBackgroundColor(Color.argb(255, 186, 192, 194));
		handler = new Handler();
		boolean canStartApp = true;
		
		SharedPreferences prefs =  context.getSharedPreferences("CarBuzz", 0);
		imageId 	= prefs.getInt("Splash_Ad_Image", 		0);
		// Defaults mean a first run has no ad image (id 0) and a 10000 ms minimum display time.
		duration 	= prefs.getInt("Splash_Min_Duration", 	10000);
		
		image = new ImageView(context);
		image.setBackgroundColor(Color.argb(255, 186, 192, 194));
		image.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The wait starts immediately only when a stored id exists and its saved file decodes;
		// otherwise the download path starts it later.
		if (imageId > 0) {
			Bitmap imageBitmap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + File.separator + "splash_" + imageId + ".jpg");
			
			if (imageBitmap == null) {
				startDownloadThread();
				canStartApp = false;
			}
			else {
				image.setImageBitmap(imageBitmap);
			}
		}
		else {
			startDownloadThread();
			canStartApp = false;
		}
		
		addView(image);
		
		// add ProgressBar
		LinearLayout barContainer = new LinearLayout(context);
		barContainer.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(60)));
		((LayoutParams)barContainer.getLayoutParams()).gravity = Gravity.BOTTOM;
		barContainer.setOrientation(LinearLayout.VERTICAL);
		barContainer.setBackgroundColor(Color.BLACK);
		addView(barContainer);
		
		// add text
		TextView message = new TextView(context);
		message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		message.setTextColor(Color.WHITE);
		message.setTextSize(18);
		// The label reflects the stored id before any download, so a first run with id 0 says
		// setup.
		if (imageId == 0)
			message.setText("First run setup");
		else
			message.setText("Updating news");
		message.setGravity(Gravity.CENTER);
		barContainer.addView(message);
		
		// add the bar
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(15)));
		bar.setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, 0);
		bar.setProgress(1);
		barContainer.addView(bar);
		
		if (canStartApp)
			waitForApp();
	}
	
	private void startDownloadThread() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				downloadImage();
			}
		}).start();
	}
	
	private void downloadImage() {
		JSONObject json = null;
		// If this returns null, building the String throws, and the catch below starts the app
		// wait just as invalid JSON does.
		byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "GetSplashAdData.aspx?Device=3");
		
		try {
			json = new JSONObject(new String(data));
		}
		catch (Exception e) {
			waitForApp();
			return; // if JSON isn't valid -> start the app
		}
		
		// If JSON is valid, than set new data to shared preference
		duration 	= json.optInt("Splash_Duration_Android");
		imageId 	= json.optInt("Splash_Ad_Image_Android");
		
		// Settings are saved before the image download, so a failed download still leaves the new
		// id for the next launch, where the missing file triggers another download.
		SharedPreferences prefs =  getContext().getSharedPreferences("CarBuzz", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("Splash_Ad_Image", 	imageId);
		editor.putInt("Splash_Min_Duration", duration);
		editor.commit();
		
		// Get the image resolution
		int width =  FrameUtils.Width;
		
		// Snaps the screen width to 320, 480 or 600: a width of 540 becomes 600, 360 becomes 480,
		// and 240 becomes 320.
		if (width != 320 && width != 480 && width != 600) {
			if (width > 480) {
				width = 600;
			}
			else if (width > 320) {
				width = 480;
			}
			else {
				width = 320;
			}
		}
		
		int height = FrameUtils.Height;
		
		// Pairs the width with a supported height, sometimes raising both: 320 wide with any
		// height but 480 becomes 480x800, 480 wide with height other than 800 or 854 becomes
		// 600x1024, and a 720x1280 screen ends up at 600x1024.
		if (width == 320 && height != 480) {
			width  = 480;
			height = 800;
		}
		else if (width == 480 && height != 800 && height != 854) {
			width  = 600;
			height = 1024;
		}
		else if (width == 600 && height != 1024) {
			height = 1024;
		}
		
		String imageUrl = Utils.getBitGravityUrl(imageId, false);
		imageUrl = imageUrl.replace(".jpg", "_" + width + "x" + height + ".jpg");
		data = DataConnection.getData(imageUrl);
		
		// A null response means the sized image is not available; the app starts without a new ad.
		if (data == null) {
			waitForApp();
			return;
		}
		
		// Download image file
		long imageSize = FileManager.getInstance().saveFile("splash_" + imageId + ".jpg", DataConnection.OpenHttpConnection(imageUrl));
		
		if (imageSize == 0) // if didn't succeed saving the file -> start the app
			waitForApp();
		else {
			UIManager.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setImageOnMainThread();
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread because it touches the ImageView, decoding the file just saved under
	 * the same splash_<id> name.
	 */
	private void setImageOnMainThread() {
		// set the image from the file
		Bitmap imageBitmap = BitmapFactory.decodeFile(UIManager.getInstance().getFilesDir().getAbsolutePath() + File.separator + "splash_" + imageId + ".jpg");
		image.setImageBitmap(imageBitmap);
		
		waitForApp();
	}
	
	private void waitForApp() {
		startTime = System.currentTimeMillis();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Loops while the app is not ready or the minimum time has not passed. Every 200
				// ms it posts progress as elapsed time over duration, capped at 90 until the end:
				// with 10000 ms, 4500 ms elapsed shows 45 and anything past 9000 ms stays at 90.
				while (!appIsReady || System.currentTimeMillis() - startTime < duration) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							long timePass = System.currentTimeMillis() - startTime;
							float proportion = (float)timePass / duration;
							int percentage = (int)(proportion * 100);
							bar.setProgress(Math.min(90, percentage));
						}
					});
					
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				
				// show that the app is ready
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						bar.setProgress(100);
					}
				});
				
				// start app after 0.1 second
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						UIManager.getInstance().startApp();
					}
				}, 100);
			}
		}).start();
	}
	
	public void setAppIsReady() {
		this.appIsReady = true;
	}
}
