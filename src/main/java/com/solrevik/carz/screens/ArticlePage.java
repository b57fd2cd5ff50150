/*
 * Turns one page's JSON array of blocks into a white vertical layout, reading each block's "Type"
 * and "Data" fields in order. Image blocks load the URL in Data in the background, and text blocks
 * show Data as body text. Video blocks show the video's thumbnail with a play icon and open the
 * watch page on tap. A comment block adds the comment-count button and, if an image came earlier
 * on the page, a share button tagged with that image. ArticleContainer wires both buttons and may
 * call addTitle.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedRelativeLayout;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticlePage extends LinearLayout{

	/**
	 * The four recognised Type values. A block with any other type, or with none, adds no view.
	 */
	private static final String TypeComment = "Comments";
	private static final String TypeImage = "Image";
	private static final String TypeText = "Text";
	private static final String TypeVideo = "Video";
	
	/**
	 * comments is created in the constructor, so getCommentsButton never returns null. share stays
	 * null unless a comment block follows an image block.
	 */
	private MaskedButton comments,share;
	
	public ArticlePage(JSONArray array,Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(FrameUtils.transaleDipToPixels(10), FrameUtils.transaleDipToPixels(13),
				FrameUtils.transaleDipToPixels(10), 0);
		
		comments = new MaskedButton(context);
		// The most recent image view on this page, which a later comment block attaches to its
		// share button.
		ASynchImageView image = null;
		for( int i = 0; i < array.length(); i++){
			final JSONObject obj = array.optJSONObject(i);
			
			final String type = obj.optString("Type");
			
			if(type.equals(TypeImage)) {
				image = new ASynchImageView(context);
				image.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				image.startDownloadInBackground(obj.optString("Data"));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setAdjustViewBounds(true);
				// The placeholder drawable is set right after the background download for Data has
				// been started.
				image.setImageResource(R.drawable.void320_240);
				addView(image);
			}
			else if(type.equals(TypeText)) {
				TextView text = new TextView(context);
				text.setLineSpacing(2.0f, 1.0f);
				text.setTextSize(12);
				text.getPaint().setTypeface(Utils.Helvetica);
				text.setTextColor(Color.BLACK);
				text.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				text.setText(obj.optString("Data"));
				addView(text);
			}
			else if(type.equals(TypeVideo)) {
				// Data holds the video Id, which builds both the thumbnail address and the watch
				// link.
				final String videoId = obj.optString("Data");
				MaskedRelativeLayout container = new MaskedRelativeLayout(context);
				container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				ASynchImageView youTubeImage = new ASynchImageView(context);
				// The thumbnail fills the relative container, and the play icon added later is
				// centred over it.
				youTubeImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				youTubeImage.startDownloadInBackground("http://img.youtube.com/vi/"+videoId+"/0.jpg");
				youTubeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				youTubeImage.setAdjustViewBounds(true);
				
				container.addView(youTubeImage);
				
				ImageView youtubeButton = new ImageView(context);
				youtubeButton.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)youtubeButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
				youtubeButton.setImageResource(R.drawable.video_icon_android);
				youtubeButton.setBackgroundColor(Color.TRANSPARENT);
			
				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIManager.getInstance().
								startActivity( new Intent(Intent.ACTION_VIEW, 
										Uri.parse("http://www.youtube.com/watch?hd=1&v="+videoId)));
					}
				});
				container.addView(youtubeButton);
				addView(container);
				
			}
			else if(type.equals(TypeComment)) {
				LinearLayout container = new LinearLayout(context);
				container.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(45)));
				((LinearLayout.LayoutParams)container.getLayoutParams()).
							setMargins(0, FrameUtils.transaleDipToPixels(5), 0, 0);
				container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				comments.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				String count = obj.optString("Data");
				// A count of exactly "0" gets the empty bubble and any other string the full one.
				// The same string is the label and the tag, which ArticleContainer parses as an
				// int.
				if(count.equals("0"))
					comments.setBackgroundResource(R.drawable.buble_empty);
				else
					comments.setBackgroundResource(R.drawable.buble_full);
				comments.setTextSize(14f);
				comments.setPadding(FrameUtils.transaleDipToPixels(4), FrameUtils.transaleDipToPixels(4), 0, 0);
				comments.setText(count);
				comments.setTag(count);
				container.addView(comments);
				
				if(image!=null){
					share = new MaskedButton(context);
					share.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					share.setBackgroundResource(R.drawable.share_light);
					share.setPadding(FrameUtils.transaleDipToPixels(4), FrameUtils.transaleDipToPixels(4), 0, 0);
					// The image view rides on the share button's tag so that the click handler can
					// fetch its drawable when tapped.
					share.setTag(image);
					container.addView(share);
				}

				addView(container);
			}	
		}
	}
	
	/**
	 * Inserts the date at index 0 and then the title at index 1. The page therefore reads date,
	 * then title, then the blocks.
	 */
	public void addTitle(String title,String date){
		TextView dateLabel = new TextView(getContext());
		dateLabel.getPaint().setTypeface(Utils.Helvetica);
		dateLabel.setTextColor(Color.argb(255, 153, 162, 162));
		dateLabel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		dateLabel.setText(date);
		addView(dateLabel, 0);
		
		TextView titleLabel = new TextView(getContext());
		titleLabel.getPaint().setTypeface(Utils.Helvetica);
		titleLabel.setTextSize(18);
		titleLabel.setTextColor(Color.BLACK);
		titleLabel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		titleLabel.setText(title);
		titleLabel.getPaint().setFakeBoldText(true);
		addView(titleLabel, 1);
	}
	
	public MaskedButton getCommentsButton(){
		return comments;
	}
	
	public MaskedButton getShareButton(){
		return share;
	}
}
