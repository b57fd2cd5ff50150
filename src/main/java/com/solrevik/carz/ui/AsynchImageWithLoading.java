/*
 * Stacks an ASynchImageView under a small centered spinner that shows while a download runs. The
 * inner view's download callback removes the spinner and then forwards to the caller's listener,
 * so in the background path the spinner stays up until a non-null image arrives. The methods that
 * set the picture, scale type and disk mode pass through to the inner view.
 */
package com.solrevik.carz.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class AsynchImageWithLoading extends RelativeLayout {
	private ASynchImageView image;
	private ProgressBar bar;
	private ASynchImageView.OnImageDownloadedListener listener;
	
	public AsynchImageWithLoading(Context context) {
		super(context);
		
		image = new ASynchImageView(context);
		image.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Registered once here; setOnImageDownloadedListener only swaps the outer listener that
		// this callback forwards to.
		image.setOnImageDownloadedListener(new ASynchImageView.OnImageDownloadedListener() {			
			@Override
			public void onImageDownloaded(ASynchImageView imageView) {
				removeView(bar);
				if (listener != null)
					listener.onImageDownloaded(imageView);
			}
		});
		addView(image);
		
		// Created but not yet added; the start methods add it when a download begins.
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		bar.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((LayoutParams)bar.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * Applies the background to the inner image rather than to this layout.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		image.setBackgroundResource(resid);
	}
	
	public void startDownloadOnCurrentThread(final String url) {
		// The guard stops repeated starts from adding the spinner twice, since a view that already
		// has a parent cannot be added again. The download ends on this thread, so the spinner
		// goes with it.
		if (bar.getParent() == null)
			addView(bar);
		
		image.startDownloadOnCurrentThread(url);
		removeView(bar);
	}
	
	public void startDownloadInBackground(final String url) {
		// The spinner is added after the task is queued and is removed by the inner callback once
		// the image is set.
		image.startDownloadInBackground(url);
		
		if (bar.getParent() == null)
			addView(bar);
	}
	
	public void setImageResource(int resid) {
		image.setImageResource(resid);
	}
	
	public void setOnImageDownloadedListener(ASynchImageView.OnImageDownloadedListener listener) {
		this.listener = listener;
	}
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		image.setScaleType(scaleType);
	}
	
	public void saveToDisk() {
		image.saveToDisk();
	}
	
	public void setImageDrawable(Drawable drawable) {
		image.setImageDrawable(drawable);
		
		// A drawable set directly ends any pending wait, so the spinner is taken down if it is
		// shown.
		if (bar.getParent() != null)
			removeView(bar);
	}
	
	public Drawable getDrawable() {
		return image.getDrawable();
	}
	
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		image.setAdjustViewBounds(adjustViewBounds);
	}
}
