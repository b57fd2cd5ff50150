/*
 * Builds the account settings screen as a RelativeLayout that stacks a title bar, an account
 * button, a login or logout button, an image cache block and an About cell. The login state is
 * read once when the screen is built and kept in isLogedIn. Logout is handled in place by removing
 * the account button. Login goes through a network picker and reports back through
 * socialNetworkMangerStateChanged, which redoes the layout changes in reverse. The cache block
 * saves the disk-saving choice to shared preferences and shows the current storage size, which it
 * recounts after clearing.
 */
package com.solrevik.carz.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.SocialNetworkManager;

import java.util.Hashtable;

public class FacebookSettings extends CarsView implements SocialNetworkManager.SocialNetworkDelegate{
	
	/**
	 * Fixed view ids that the RelativeLayout rules below refer to, so each one must stay distinct.
	 */
	private final static int TitleBarId = 1;
	private final static int EmptyId = 2;
	private final static int MyAcountId = 3;
	private final static int LoginButtonId = 4;
	private final static int AboutId = 5;
	private RelativeLayout content;
	
	private MaskedButton myAcount;
	private MaskedButton login;
	/**
	 * Decides whether the account button is shown, where the login button is anchored and what a
	 * tap on the login button does.
	 */
	private boolean isLogedIn;
	
	/**
	 * The table argument is not read, so both constructors build the same screen.
	 */
	public FacebookSettings(final Context context, Hashtable<String, Object> dic) {
		super(context);
		init();
	}
	public FacebookSettings(final Context context) {
		super(context);
		init();
	}
	
	private void init(){
		final Context context = getContext();
		// True for every login status other than None.
		isLogedIn = ! (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.None);

		setFillViewport(true);
		getContent().setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		content = new RelativeLayout(context);
		LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);
		content.setLayoutParams(cellLayout);
		content.setBackgroundColor(Color.WHITE);
		addView(content);
		
		TextView titleBar = new TextView(context);
		titleBar.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		titleBar.setBackgroundResource(R.drawable.setting_title);
		titleBar.setText("My CarBuzz Acount");
		titleBar.setTextColor(Color.rgb(255, 230, 152));
		titleBar.setTextSize(20);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setPadding(FrameUtils.Padding,0,0, 0);
		titleBar.setId(TitleBarId);
		content.addView(titleBar);
		
		
		
		myAcount = new MaskedButton(context);
		RelativeLayout.LayoutParams myAcountLayout = new RelativeLayout.LayoutParams(FrameUtils.transaleDipToPixels(117),WRAP_CONTENT);
		myAcountLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		myAcountLayout.addRule(RelativeLayout.BELOW, TitleBarId);
		myAcountLayout.setMargins(0, FrameUtils.Padding, 0, 0);
		myAcount.setLayoutParams(myAcountLayout);
		myAcount.setBackgroundResource(R.drawable.grey_button);
		myAcount.setId(MyAcountId);
		myAcount.setText("Enter my acount");
		myAcount.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				MiniProfile profile = new MiniProfile(context, 0L, false, null, SocialNetworkManager.getInstance().getUserName());
				UIManager.getInstance().setPopup(profile);
			}
		});
		// The button is always created so a later login can add it back, but it is only attached
		// while logged in.
		if(isLogedIn){
			content.addView(myAcount);
		}
		
		login = new MaskedButton(context);
		RelativeLayout.LayoutParams loginLayout = new RelativeLayout.LayoutParams(FrameUtils.transaleDipToPixels(117),WRAP_CONTENT);
		loginLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loginLayout.setMargins(0, FrameUtils.Padding, 0, 0);
		// The login button sits under the account button when that button is present, and
		// otherwise directly under the title bar.
		if(isLogedIn)
			loginLayout.addRule(RelativeLayout.BELOW, MyAcountId);
		else
			loginLayout.addRule(RelativeLayout.BELOW, TitleBarId);
			
		login.setLayoutParams(loginLayout);
		login.setBackgroundResource(R.drawable.grey_button);
		if(isLogedIn){
			login.setText("Logout");
		}
		else{
			login.setText("Please Login");
		}
		login.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				if(isLogedIn){
					SocialNetworkManager.getInstance().logout();
					isLogedIn = false;
					// Removing the account button leaves the login button anchored to a missing
					// id, so the next line moves the anchor back to the title bar.
					content.removeView(findViewById(MyAcountId));
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)login.getLayoutParams();
					layout.addRule(RelativeLayout.BELOW, TitleBarId);
					login.setText("Please Login");
				}
				else{
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());  
					final String[] accounts = {"Facebook", "CarBuzz"};
					// No item is preselected (-1). Index 0 picks Facebook and any other index
					// picks CarBuzz, and this screen is passed as the delegate that hears the
					// result.
					alert.setTitle("Choose network")
					.setSingleChoiceItems(accounts, -1, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, FacebookSettings.this);
							}
							else{
								SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.CarBuzz, FacebookSettings.this);
							}
							dialog.dismiss();
						}
					});
					alert.show();
				}
			}
		});
		login.setId(LoginButtonId);
		content.addView(login);
		
		LinearLayout catchContainer = new LinearLayout(context);
		// The bottom padding is three times the normal padding, which keeps a gap above the About
		// cell that this block is anchored over.
		catchContainer.setPadding(FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding * 3);
		RelativeLayout.LayoutParams	layout = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
		layout.addRule(RelativeLayout.ABOVE, AboutId);
		catchContainer.setLayoutParams(layout);
		catchContainer.setOrientation(LinearLayout.VERTICAL);
		content.addView(catchContainer);
		
		TextView saveImages = new TextView(context);
		saveImages.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		saveImages.setTextSize(15);
		saveImages.setTextColor(Color.BLACK);
		saveImages.setText("To improve performance, you can choose to save some of the images to your SD Card");
		catchContainer.addView(saveImages);
		
		CheckBox saveButton = new CheckBox(context);
		saveButton.setText("Allow saving images");
		saveButton.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
		saveButton.setTextColor(Color.BLACK);
		// The listener is set before setChecked below, so restoring a true value fires it once and
		// writes the same value back to the "CarBuzz" preferences.
		saveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ASynchImageView.setCanSaveToDisk(isChecked);
				
				SharedPreferences pref = context.getSharedPreferences("CarBuzz", 0);
				SharedPreferences.Editor edit  = pref.edit();
				edit.putBoolean("CanSaveToDisk", isChecked);
				edit.commit();
			}
		});
		saveButton.setChecked(ASynchImageView.canSaveToDisk());
		catchContainer.addView(saveButton);
		
		MaskedButton clearCatch = new MaskedButton(context);
		clearCatch.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		clearCatch.setBackgroundResource(R.drawable.grey_button);
		
		long storageSize = FileManager.getInstance().getStorageSize();
		String sizeString;
		// The long is divided before it is converted, so the fraction is dropped: 2500000 gives
		// "2.0Mb", and exactly 1000000 fails the first test and gives "1000.0Kb".
		if(storageSize > 1000000)
			sizeString = Double.toString(storageSize/1000000) + "Mb";
		else if(storageSize > 1000)
			sizeString = Double.toString(storageSize/1000) + "Kb";
		else
			sizeString = Double.toString(storageSize) + "b";
		
		clearCatch.setText("Clear Catch" + " (" +  sizeString + ")");
		clearCatch.setOnClickListener(new OnClickListener(){

			// Deletes the stored images and then measures the storage again, so the label shows
			// what is left, not zero.
			public void onClick(View v) {
				FileManager.getInstance().deleteAllImages();
				long storageSize = FileManager.getInstance().getStorageSize();
				String sizeString;
				if(storageSize > 1000000)
					sizeString = Double.toString(storageSize/1000000) + "Mb";
				else if(storageSize > 1000)
					sizeString = Double.toString(storageSize/1000) + "Kb";
				else
					sizeString = Double.toString(storageSize) + "b";
				((MaskedButton)v).setText("Clear Catch" + " (" +  sizeString + ")");
			}
			
		});
		catchContainer.addView(clearCatch);
		
		
		
		// A thin grey strip pinned to the bottom of the screen. The About cell sits above it, and
		// the cache block sits above the About cell.
		View emptyView = new View(context);
		emptyView.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,FrameUtils.Padding));
		((RelativeLayout.LayoutParams)emptyView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		emptyView.setId(EmptyId);
		emptyView.setBackgroundColor(Color.argb(255, 186, 192, 194));
		content.addView(emptyView);
		
		BorderedCell about = new BorderedCell(context);
		about.setId(AboutId);
		about.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		((RelativeLayout.LayoutParams)about.getLayoutParams()).addRule(RelativeLayout.ABOVE, EmptyId);
		about.addBorderLine(1);
		about.getTextView().setText("About CarBuzz");
		about.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				UIManager.getInstance().switchToAboutView();
			}
		});
		content.addView(about);
	}
	
	/**
	 * Holds only the screen tag and title; neither the login state nor the cache setting is kept.
	 */
	@Override public Hashtable<String, Object> serializeView() {
		Hashtable<String, Object> out = new Hashtable<String, Object>();
		
		out.put("Tag", UIManager.FacebookSettings);
		out.put("ScreenTitle","Acount Settings");

	
		return out;
	}
	
	/**
	 * Only UserLogedIn is acted on. It re-adds the account button and anchors the login button below
	 * it, the reverse of the logout path.
	 */
	public void socialNetworkMangerStateChanged(int newState) {
		// Any other state, logout included, is ignored here, because logout is already handled
		// inside the login button's click handler.
		if(newState == UserLogedIn){
			content.addView(myAcount);
			
			login.setText("Logout");
			// addRule replaces the BELOW anchor that was set before, so the title bar anchor is
			// dropped.
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)login.getLayoutParams();
			layout.addRule(RelativeLayout.BELOW, MyAcountId);
			isLogedIn = true;
		}
		
	}

}
