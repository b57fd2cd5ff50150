/*
 * Builds the on-screen block for one comment: a white, padded vertical column with a tappable
 * header row (user picture, name, date) above the comment text. The header is a relative layout
 * whose children are placed against each other by the fixed view ids, and tapping it opens a mini
 * profile popup for the comment's author.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.CommentObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedRelativeLayout;
import com.solrevik.carz.utils.FrameUtils;

/**
 * The view showed for a single comment
 */
public class SingleCommentView extends LinearLayout {
	
	// inner variables
	private static final int UserImageId = 111;
	
	/**
	 * Ids exist only so the name and date labels can be positioned against the picture and each
	 * other with RelativeLayout rules; they must stay distinct within the header.
	 */
	private static final int NameLabelId = 222;
	
	/**
	 * Kept so the click handler can read the author's id, name and picture kind after
	 * construction.
	 */
	private CommentObject comment;  // the comment
	/**
	 * Held as a field because the click handler passes its current drawable to the profile popup,
	 * so the picture is not downloaded again.
	 */
	private ASynchImageView imageView; // the userimage view
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Constructor ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	/**
	 * Create the View
	 * @param context
	 * @param obj - the comment object of the comment
	 */
	public SingleCommentView(Context context, CommentObject obj) {
		super(context);
		this.comment = obj;
		
		// set layout
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding);
		
		////////////////////////////////////// add user image + user name //////////////////////////////////
		MaskedRelativeLayout userLayout = new MaskedRelativeLayout(context);
		userLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(userLayout);
		
		// get the image url
		String imageUrl;
		
		// A positive website image number means the author has a picture stored on the site,
		// fetched by that number; zero or less falls back to the Facebook profile picture for the
		// comment's user id.
		if (obj.WebsiteUserImage > 0)
			imageUrl = "http://alt-a.bitg.net/nightmobile/cars/WebUsers/" + obj.WebsiteUserImage + ".jpg";
		else
			imageUrl = "http://graph.facebook.com/" + obj.Uid + "/picture";
		
		// create the user image view + set the parameters
		imageView = new ASynchImageView(context);
		imageView.setId(UserImageId);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(FrameUtils.transaleDipToPixels(35), FrameUtils.transaleDipToPixels(35)));
		imageView.startDownloadInBackground(imageUrl);
		userLayout.addView(imageView);
		
		// add name
		TextView name = new TextView(context);
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Name sits to the right of the 35dp picture with its top edge aligned to the picture's
		// top.
		nameParams.addRule(RelativeLayout.RIGHT_OF, UserImageId);
		nameParams.addRule(RelativeLayout.ALIGN_TOP, UserImageId);
		name.setLayoutParams(nameParams);
		name.setTextSize(18);
		name.setTextColor(Color.BLACK);
		name.setPadding(FrameUtils.Padding, 0, 0, 0);
		name.setText(obj.Name);
		name.setId(NameLabelId);
		userLayout.addView(name);
		
		// add date
		TextView date = new TextView(context);
		RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Date goes under the name and is also offset right of the picture, so both labels form a
		// column beside it.
		dateParams.addRule(RelativeLayout.BELOW, NameLabelId);
		dateParams.addRule(RelativeLayout.RIGHT_OF, UserImageId);
		date.setLayoutParams(dateParams);
		date.setTextSize(12);
		date.setTextColor(Color.rgb(129, 136, 138));
		date.setPadding(FrameUtils.Padding, 0, 0, 0);
		date.setText(obj.Date);
		userLayout.addView(date);
		
		// add text
		TextView message = new TextView(context);
		message.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		message.setTextColor(Color.BLACK);
		message.setTextSize(14);
		message.setText(obj.Text);
		addView(message);
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		
		// add click listener to user view
		userLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The boolean tells the profile whether the author is a website user, using the
				// same positive-image-number test that chose the picture URL.
				MiniProfile view = new MiniProfile(getContext(), comment.Uid, comment.WebsiteUserImage > 0, imageView.getDrawable(), comment.Name);
				UIManager.getInstance().setPopup(view);
			}
		});
	}
}
