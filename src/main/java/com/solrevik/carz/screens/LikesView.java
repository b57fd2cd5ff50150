package com.solrevik.carz.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.masked.MaskedAsynchImageView;
import com.solrevik.carz.ui.masked.MaskedLinearLayout;
import com.solrevik.carz.ui.masked.MaskedRelativeLayout;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.SocialNetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesView extends LinearLayout{
	
	/**
	 * Like types passed to DatabaseManager and sent to the server as the Type parameter;
	 * buttonPressed treats any value other than DreamIt as HaveIt.
	 */
	public static final int HaveIt = 1;
	public static final int DreamIt = 2;
	/**
	 * Tag values kept on wantButtonImage and myRideImage; the update methods read this tag, not
	 * the database, to decide whether a press removes or adds.
	 */
	private static final String Selected = "Selected";
	private static final String NotSelected = "NotSelected";
	private ModelObject obj;
	private TextView buzzScoreLabel;
	private ImageView wantButtonImage;
	private ImageView myRideImage;
	private DatabaseManager db = DatabaseManager.getInstance();
	private TableLayout likes;
	/**
	 * View id given to the user's own picture in the first owners row, so reOrderLikeUsers can
	 * find it again and remove it.
	 */
	private static final int MyImageId = 555;
	
	public LikesView(Context context , ModelObject obj){
		super(context);
		this.obj = obj;
		// The weight sum of 1 lets each column below take half the width through its 0.5 weight.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT , FrameUtils.transaleDipToPixels(173)));
		setWeightSum(1f);
		setBackgroundColor(Color.WHITE);
		
		// Left part: buzz score
		LinearLayout buzzScoreLayout = new LinearLayout(context);
		buzzScoreLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.5f));
		buzzScoreLayout.setOrientation(LinearLayout.VERTICAL);
		buzzScoreLayout.setGravity(Gravity.CENTER);
		addView(buzzScoreLayout);
		
		MaskedRelativeLayout buzzTitleContainer = new MaskedRelativeLayout(context);
		buzzTitleContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		buzzTitleContainer.setBackgroundResource(R.drawable.green_strip);
		buzzTitleContainer.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		buzzScoreLayout.addView(buzzTitleContainer);
		
		TextView title = new TextView(context);
		title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams)title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		title.setTextColor(Color.rgb(255, 230, 152));
		title.setTextSize(18f);
		title.setText("Buzz Score");
		buzzTitleContainer.addView(title);
		
		ImageView moreInfo = new ImageView(context);
		moreInfo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams)moreInfo.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)moreInfo.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		moreInfo.setImageResource(R.drawable.i_icon);
		buzzTitleContainer.addView(moreInfo);
		buzzTitleContainer.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Opens a web page under the server_url string resource in a popup that explains
				// the score.
				UIManager.getInstance().setPopup(new WebViewPopup(getContext(), UIManager.getInstance().getString(R.string.server_url) + "Htmls/BuzzScore.html", "BuzzScore"));
			}
		});
				
		buzzScoreLabel = new TextView(context);
		LinearLayout.LayoutParams scoreLabelLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		scoreLabelLayout.setMargins(0, FrameUtils.Padding, 0, FrameUtils.Padding);
		buzzScoreLabel.setLayoutParams(scoreLabelLayout);
		// Stays hidden until loadScreen sets the score, so a pending or failed load shows no empty
		// orange box.
		buzzScoreLabel.setVisibility(View.INVISIBLE);
		buzzScoreLabel.setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding);
		buzzScoreLabel.setTextSize(40f);
		buzzScoreLabel.setTextColor(Color.WHITE);
		buzzScoreLabel.setBackgroundColor(Color.argb(255, 255, 102, 0));
		buzzScoreLayout.addView(buzzScoreLabel);
		
		MaskedLinearLayout inside = new MaskedLinearLayout(context);
		inside.setBackgroundResource(R.drawable.grey_button);
		inside.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		((LayoutParams)inside.getLayoutParams()).setMargins(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		inside.setGravity(Gravity.CENTER);
		inside.setPadding(0, FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5));
		buzzScoreLayout.addView(inside);
		
		wantButtonImage = new ImageView(context);
		wantButtonImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		// The starting toggle state comes only from the local database, never from the server
		// response.
		Boolean b = DatabaseManager.getInstance().isUserLike(obj.Id, DreamIt);
		if (b){
			wantButtonImage.setImageResource(R.drawable.remove_like);
			wantButtonImage.setTag(Selected);
		}else{
			wantButtonImage.setImageResource(R.drawable.add_like);
			wantButtonImage.setTag(NotSelected);
		}
		inside.addView(wantButtonImage);
		
		TextView buyText = new TextView(context);
		buyText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		buyText.setPadding(FrameUtils.transaleDipToPixels(5), 0, 0, 0);
		buyText.setTextSize(16f);
		buyText.setTextColor(Color.BLACK);
		buyText.setText("I want this");
		inside.addView(buyText);
		inside.setTag(b);
		inside.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				buttonPressed(DreamIt);
			}
		});
		
		View emptySpace = new View(context);
		// One-pixel grey divider between the two columns.
		emptySpace.setLayoutParams(new LayoutParams(1,LayoutParams.FILL_PARENT));
		emptySpace.setBackgroundColor(Color.argb(255,186,192,194));
		addView(emptySpace);
		
		// Right part: owners
		LinearLayout ownersLayout = new LinearLayout(context);
		ownersLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.5f));
		ownersLayout.setOrientation(LinearLayout.VERTICAL);
		ownersLayout.setGravity(Gravity.CENTER);
		addView(ownersLayout);
		
		MaskedRelativeLayout ownersTitleContainer = new MaskedRelativeLayout(context);
		ownersTitleContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		ownersTitleContainer.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		ownersTitleContainer.setBackgroundResource(R.drawable.green_strip);
		ownersLayout.addView(ownersTitleContainer);
		
		title = new TextView(context);
		title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		title.setTextColor(Color.rgb(255, 230, 152));
		title.setTextSize(18f);
		((RelativeLayout.LayoutParams)title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		title.setText("Owners");
		ownersTitleContainer.addView(title);
		
		moreInfo = new ImageView(context);
		moreInfo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams)moreInfo.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)moreInfo.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
		moreInfo.setImageResource(R.drawable.i_icon);
		ownersTitleContainer.addView(moreInfo);
		ownersTitleContainer.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				UIManager.getInstance().setPopup(new WebViewPopup(getContext(), UIManager.getInstance().getString(R.string.server_url) + "Htmls/MyRide.html", "Cars Owner"));
			}
		});
		
		
		likes = new TableLayout(context);
		// The 71 dp height holds two rows of the 32 dp pictures that loadScreen adds.
		LayoutParams l = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,FrameUtils.transaleDipToPixels(71));
		l.setMargins(0, FrameUtils.Padding, 0, FrameUtils.Padding);
		likes.setLayoutParams(l);
		ownersLayout.addView(likes);
		
		LinearLayout myRideLayout = new LinearLayout(context);
		myRideLayout.setBackgroundResource(R.drawable.grey_button);
		myRideLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		((LayoutParams)myRideLayout.getLayoutParams()).setMargins(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		myRideLayout.setGravity(Gravity.CENTER);
		myRideLayout.setPadding(0, FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(5));
		ownersLayout.addView(myRideLayout);
		
		myRideImage = new ImageView(context);
		myRideImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		b = DatabaseManager.getInstance().isUserLike(obj.Id, HaveIt);
		if (b){
			myRideImage.setImageResource(R.drawable.remove_like);
			myRideImage.setTag(Selected);
		}else{
			myRideImage.setImageResource(R.drawable.add_like);
			myRideImage.setTag(NotSelected);	
		}
		myRideLayout.addView(myRideImage);
		
		buyText = new TextView(context);
		buyText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		buyText.setPadding(FrameUtils.transaleDipToPixels(5), 0, 0, 0);
		buyText.setTextSize(16f);
		buyText.setTextColor(Color.BLACK);
		buyText.setText("My ride");
		myRideLayout.addView(buyText);
		
		myRideLayout.setTag(b);
		myRideLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonPressed(HaveIt);
			}
		});
		
		// The network fetch runs off the UI thread; loadData hands the result back through
		// runOnUiThread, so views are only touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		}).start();
	}
	
	private void loadData(){
		// Blocking request on the background thread; the bytes are passed unchanged to loadScreen.
		final byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "GetUsersLike.aspx?Version=2&ModelId=" + obj.Id);
		UIManager.getInstance().runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				loadScreen(data);	
			}
		});
	}
	

	private void loadScreen(byte[] data){
		JSONObject dic;
		// If data is null, new String throws a NullPointerException, and text that is not JSON
		// makes the constructor throw; either way the method returns early, with no owner pictures
		// and the score still hidden.
		try {
			dic = new JSONObject(new String(data));	
		} catch (Exception e) {
			return;
		}
		final DatabaseManager db = DatabaseManager.getInstance();
		final int h = FrameUtils.transaleDipToPixels(32);
		JSONArray a = dic.optJSONArray("Likes");
		// At most six pictures are shown, laid out as rows of three.
		int len = Math.min(6, a.length());
		long myId = 0;
		
		TableRow r = new TableRow(getContext());
		r.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		likes.addView(r);
		
		// When logged in and the model is on the local "have it" list, the user's own picture goes
		// first and uses up one of the six slots.
		if (SocialNetworkManager.getInstance().getLoginStatus() != SocialNetworkManager.None && db.isUserLike(obj.Id, HaveIt)){
			myId = SocialNetworkManager.getInstance().getUserId();
			MaskedAsynchImageView imageView = new MaskedAsynchImageView(getContext());
			imageView.setBackgroundColor(Color.argb(255, 186, 192, 194));
			imageView.setPadding(1, 1, 1, 1);
			imageView.setId(MyImageId);
			// A CarBuzz login gets the shared web-user image; any other login gets the profile
			// picture fetched by user id.
			final boolean isWebUser = SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.CarBuzz;
			
			if (!isWebUser) 
				imageView.startDownloadInBackground("http://graph.facebook.com/" + myId + "/picture");
			else
				imageView.startDownloadInBackground("http://static.example/nightmobile/cars/WebUsers/1.jpg");
				
			final long mYIdLong = Long.valueOf(myId);
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MiniProfile m = new MiniProfile(getContext(), mYIdLong, isWebUser, null, null);
					UIManager.getInstance().setPopup(m);
				}
			});
			r.addView(imageView);
			len--;
		}
		
		// For example, with eight likes and the own picture already placed, len is 5: entries 0
		// and 1 fill the first row up to three, and entries 2 to 4 form a second row.
		for (int i = 0;i < len;i++){
			JSONObject facebookUser = a.optJSONObject(i);
			final long uid = facebookUser.optLong("UID");
			// Skips the user's own entry so it is not shown twice; when the own picture was not
			// added, myId stays 0.
			if (uid != myId){
				MaskedAsynchImageView imageView = new MaskedAsynchImageView(getContext());
				imageView.setBackgroundColor(Color.argb(255, 186, 192, 194));
				imageView.setPadding(1, 1, 1, 1);
				// Type 1 loads a profile picture by UID; any other Type gets the shared web-user
				// image.
				final boolean isWebUser = facebookUser.optInt("Type") != 1;
				imageView.setLayoutParams(new TableRow.LayoutParams(h, h));
				
				if (!isWebUser) 
					imageView.startDownloadInBackground("http://graph.facebook.com/" + uid + "/picture");
				else
					imageView.startDownloadInBackground("http://static.example/nightmobile/cars/WebUsers/1.jpg");
				
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MiniProfile m = new MiniProfile(getContext(), Long.valueOf(uid), isWebUser, null, null);
						UIManager.getInstance().setPopup(m);
					}
				});
				
				// Starts a new row once the current one holds three pictures, which keeps each row
				// at most three wide.
				if (r.getVirtualChildCount() == 3){
					r = new TableRow(getContext());
					r.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					likes.addView(r);
				}
				r.addView(imageView);
			}
		}
		
		// The score is set only after the owners grid is built; a missing Score key makes
		// optString return an empty string.
		buzzScoreLabel.setText(dic.optString("Score"));
		buzzScoreLabel.setVisibility(View.VISIBLE);
	}
	
	private void buttonPressed(final int type){
		// Changing a like needs a logged-in user; otherwise the network chooser runs first and the
		// update waits for the login callback.
		if (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.None){
			final SocialNetworkManager.SocialNetworkDelegate delegate = new SocialNetworkManager.SocialNetworkDelegate() {
				@Override
				public void socialNetworkMangerStateChanged(int status) {
					// Any status other than a completed login is ignored, so a cancelled or failed
					// login leaves the toggle unchanged.
					if (status != SocialNetworkManager.SocialNetworkDelegate.UserLogedIn)
						return;
					if (type == DreamIt)
						updateDreamItStatus();
					else
						updateHaveStatus();
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Choose network")
			.setSingleChoiceItems(new String[]{"Facebook","CarBuzz"}, -1, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0)
						SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, delegate);
					else
						SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.CarBuzz, delegate);
					
					// The dialog closes as soon as login starts; the delegate performs the update
					// later.
					dialog.dismiss();
				}
			});
			
		
			builder.show();
			
			
		}else{
			if (type == DreamIt)
				updateDreamItStatus();
			else
				updateHaveStatus();
		}
	}
	
	private void updateDreamItStatus(){
		// The tag set in the constructor or in an earlier press decides whether this press removes
		// or adds.
		if (wantButtonImage.getTag().equals(Selected)){
			db.removeModelFromLikeList(obj.Id, DreamIt);
			wantButtonImage.setTag(NotSelected);
			wantButtonImage.setImageResource(R.drawable.add_like);
			showAlert("You have just removed this car as your dream car");
			// The server is told after the local list changes; the request runs in the background
			// and its result is never checked.
			updateStatusToServer(DreamIt, false);
		}else{
			// maximum is true while the limit for this type has not been reached, so adding needs
			// room left and no earlier like.
			boolean maximum = !db.isMaximumLikesForType(DreamIt);
			boolean likedBefore = db.isUserLike(obj.Id, DreamIt);
			if (maximum && !likedBefore){
				db.addToLikeList(obj.Id, DreamIt);
				wantButtonImage.setTag(Selected);
				wantButtonImage.setImageResource(R.drawable.remove_like);
				showAlert("You have just added this car as your dream car");
				updateStatusToServer(DreamIt, true);
			}else{
				String message = "";
				// If the model is already liked and the limit is also reached, the limit message
				// wins because it is assigned last.
				if (likedBefore)
					message = "This model is already on your list";
				if (!maximum)
					message = "You have reached the maximum you can choose as your dream car";
				showAlert(message);
				
			}
		}
	}
	
	private void updateHaveStatus(){
		if (myRideImage.getTag().equals(Selected)){
			db.removeModelFromLikeList(obj.Id, HaveIt);
			myRideImage.setTag(NotSelected);
			myRideImage.setImageResource(R.drawable.add_like);
			// Updates the owners grid right away instead of waiting for a reload.
			reOrderLikeUsers(false);
			showAlert("You have just removed this car from your 'Rides' list");
			updateStatusToServer(HaveIt, false);
		}else{
			boolean maximum = !db.isMaximumLikesForType(HaveIt);
			boolean likedBefore = db.isUserLike(obj.Id, HaveIt);
			if (maximum && !likedBefore){
				db.addToLikeList(obj.Id, HaveIt);
				myRideImage.setTag(Selected);
				myRideImage.setImageResource(R.drawable.remove_like);
				reOrderLikeUsers(true);
				showAlert("You have just added this car as your 'Ride'");
				updateStatusToServer(HaveIt, true);
				// Asks for a new layout pass so the panel accounts for the picture just added to
				// the owners grid.
				requestLayout();
			}else{
				String message = "";
				if (likedBefore)
					message = "This model is already on your list";
				if (!maximum)
					message = "You have reached the maximum you can choose as your 'Ride'";
				showAlert(message);
				
			}
		}
	}
	
	private void reOrderLikeUsers(boolean addMe){
		// Only the first row is changed, because loadScreen places the user's own picture there.
		TableRow r = (TableRow)likes.getChildAt(0);
		
		// Before the likes have loaded, or when they failed, there is no row: the load shows the
		// user's own picture when it comes.
		if (r == null)
			return;
		
		if (!addMe)
			r.removeView(r.findViewById(MyImageId));
		else{
			// The picture source follows the same rule as loadScreen: a CarBuzz login gets the
			// shared image, any other login gets the profile picture by user id.
			long myId = SocialNetworkManager.getInstance().getUserId();
			MaskedAsynchImageView imageView = new MaskedAsynchImageView(getContext());
			imageView.setBackgroundColor(Color.argb(255, 186, 192, 194));
			imageView.setPadding(1, 1, 1, 1);
			imageView.setId(MyImageId);
			final boolean isWebUser = SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.CarBuzz;
			if (isWebUser)
				imageView.startDownloadInBackground("http://static.example/nightmobile/cars/WebUsers/1.jpg");
			else
				imageView.startDownloadInBackground("http://graph.facebook.com/" + myId + "/picture");
				
			final long mYIdLong = Long.valueOf(myId);
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MiniProfile m = new MiniProfile(getContext(), mYIdLong, isWebUser, null, null);
					UIManager.getInstance().setPopup(m);
				}
			});
			// The new picture is added at the end of the first row.
			r.addView(imageView);
		}
	}
	
	/**
	 * Shows a modal message under the "Car Buzz" title; OK only closes it.
	 */
	private void showAlert(String str){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(str)
		.setTitle("Car Buzz")
		   .setPositiveButton("OK", null)
		   .show();
	}
	
	/**
	 * Sends the like change without waiting for a reply and ignores the response; UserType is "1"
	 * when the login status equals 2, otherwise "2".
	 */
	private void updateStatusToServer(final int type, final boolean like){
		new Thread(new Runnable() {	
			@Override
			public void run() {
				// Value is sent as the text true or false from the boolean like.
				DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "UpdateLikeStatus.aspx?UID=" + SocialNetworkManager.getInstance().getUserId() + "&Model=" + obj.Id + "&Value=" + like + "&Type=" + type + "&UserType=" + (SocialNetworkManager.getInstance().getLoginStatus() == 2 ? "1" : "2") );
			}
		}).start();
	}
}
