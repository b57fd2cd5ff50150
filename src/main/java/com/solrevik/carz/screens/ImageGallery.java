/*
 * Shows a popup with a horizontal strip of thumbnails, a large image and a Save button in the
 * toolbar. Each entry in the image list is a numeric string that is turned into a download URL.
 * Tapping a thumbnail loads that entry into the shared main image and stores its position as the
 * view id. Save writes the main image's bitmap under a name built from the title and that id, then
 * shows the result message in a dialog.
 */
package com.solrevik.carz.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.Size;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;

public class ImageGallery extends PopupView {
	private ArrayList<String> images;
	private AsynchImageWithLoading mainImage;
	private String imageTitle;
	/**
	 * Thumbnail size, 80 by 60 dip converted to pixels once for all galleries.
	 */
	private static final Size ImageSize = new Size(FrameUtils.transaleDipToPixels(80),  FrameUtils.transaleDipToPixels(60));
	
	/**
	 * The list must hold at least one entry, and a first entry that is not blank must parse as an
	 * integer, because entry 0 is loaded at once with no exception handling.
	 */
	public ImageGallery(Context context, ArrayList<String> images, String imageTitle) {
		super(context);
		this.images = images;
		this.imageTitle = imageTitle; 
		setBackgroundColor(Color.BLACK);
		
		Gallery gallery = new Gallery(context);
		gallery.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		gallery.setAdapter(new MyGalleryAdapter());
		gallery.setSpacing(5);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An entry that does not parse as an integer is skipped, as the thumbnails do. The
				// position is stored as the main image's id and becomes part of the saved file name.
				try {
					mainImage.startDownloadInBackground(Utils.getBitGravityUrl(Integer.valueOf(images.get(position)), false));
					mainImage.setId(position);
				}
				catch (NumberFormatException e) {}
			}
		});
		addView(gallery);
		
		
		mainImage = new AsynchImageWithLoading(context);
		LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
		mainImage.setLayoutParams(imageLayout);
		mainImage.setGravity(Gravity.CENTER);
		if(!"".equals(this.images.get(0))){
			mainImage.startDownloadInBackground(Utils.getBitGravityUrl(Integer.valueOf(this.images.get(0)), false));
		}
		// Matches the first entry, so saving before any tap gives a file name ending in "_0.jpg".
		mainImage.setId(0);
		
		addView(mainImage);
		
		MaskedButton save = new MaskedButton(context);
		save.setBackgroundResource(R.drawable.toobar_button);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		save.setLayoutParams(layout);
		save.setTextSize(21);
		save.setText("Save");
		save.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		save.getPaint().setFakeBoldText(true);
		save.setTextColor(Color.argb(255, 231,231,231));
		save.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Drawable image = mainImage.getDrawable();
				String message;
				if(image == null){
					message = "No image found, try waiting a few seconds and retry";
				}
				else{
					// A null drawable means no download has finished yet. Otherwise the drawable
					// is treated as a bitmap, and with title "title" and position 3 the file is
					// "title_3.jpg". The dialog shows whatever text the file manager returns.
					BitmapDrawable myImage = (BitmapDrawable)image;
					message = FileManager.getInstance().saveImageInPublicDir(imageTitle + "_" + mainImage.getId() + ".jpg", myImage.getBitmap());
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());  
				alert.setMessage(message)    
				.setTitle("CarBuzz")
				.setPositiveButton("OK",null)
				.show();
			}
		});
		getToobar().addView(save);
	}
	
	private class MyGalleryAdapter extends BaseAdapter{

		/**
		 * One thumbnail per list entry; item ids are the positions and no item objects are given
		 * out.
		 */
		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view and download are made on every call, because convertView is never reused.
			AsynchImageWithLoading asynchImage = new AsynchImageWithLoading(getContext());
			asynchImage.setLayoutParams(new Gallery.LayoutParams(ImageSize.width, ImageSize.height));
			int itemId = -1;
			try{
				itemId = Integer.valueOf(images.get(position));
			}
			catch (Exception e) {}
			
			// Entries that are zero, negative or not numeric stay -1 or below and show an empty
			// tile. The URL flag is true for thumbnails and false for the main image.
			if(itemId > 0){
				asynchImage.startDownloadInBackground(Utils.getBitGravityUrl(itemId, true));
			}
			
			return asynchImage;
		}
		
	}
}
