/*
 * A title-less dialog that logs a user in with name and password, or registers a new user once the
 * "create" link adds an email field. The Login click checks for empty fields on the UI thread,
 * then shows a loading dialog and runs validateLogin on a new thread. validateLogin sends the
 * values to the server as query parameters and reads a JSON status. On success the name and Id go
 * to SocialNetworkManager and both dialogs close. Every failure goes through showError, which
 * posts to the UI thread and also dismisses the loading dialog.
 */
package com.solrevik.carz.screens;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.LoadingDialog;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.SocialNetworkManager;
import com.solrevik.carz.utils.Utils;

import org.json.JSONObject;

public class CarBuzzLogin extends Dialog {
	
	private EditText fullName;
	private EditText email;
	private EditText password;
	private TextView emailText;
	private TextView loginText;
	private TextView errorText;
	private LinearLayout content;
	private MaskedButton create;
	private LoadingDialog loading;
	
	public CarBuzzLogin(Context context) {
		super(context);
		// Window features must be requested before any content is added, so this comes before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);
		
		loading = new LoadingDialog(context, "Loading ...");
		
		// The container is focusable and requests focus, so focus can rest on it instead of an
		// input field when the dialog opens.
		content = new LinearLayout(context);
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		content.requestFocus();
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.drawable.login_bg);
		
		loginText = new TextView(context);
		loginText.requestFocus();
		loginText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		loginText.setTextColor(Color.BLACK);
		loginText.setTextSize(15);
		loginText.setText("Please enter your login credentials");
		loginText.setPadding(FrameUtils.Padding, 0, 0, 0);
		loginText.setBackgroundColor(Color.rgb(226, 200, 34));
		content.addView(loginText);
		
		LinearLayout center = new LinearLayout(context);
		center.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		center.setOrientation(LinearLayout.VERTICAL);
		center.setPadding(FrameUtils.transaleDipToPixels(23), FrameUtils.transaleDipToPixels(10),FrameUtils.transaleDipToPixels(23),0);
		content.addView(center);
		
		TextView userNameText = new TextView(context);
		userNameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		userNameText.getPaint().setFakeBoldText(true);
		userNameText.setTextColor(Color.BLACK);
		userNameText.setText("User name:");
		center.addView(userNameText);
		
		fullName = new EditText(context);
		fullName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		center.addView(fullName);
		
		TextView passwordText = new TextView(context);
		passwordText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		passwordText.getPaint().setFakeBoldText(true);
		passwordText.setTextColor(Color.BLACK);
		passwordText.setText("Password:");
		center.addView(passwordText);
		
		password = new EditText(context);
		password.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		center.addView(password);
		
		emailText = new TextView(context);
		emailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		emailText.getPaint().setFakeBoldText(true);
		emailText.setTextColor(Color.BLACK);
		emailText.setText("Email:");
		// The email field's visibility doubles as the mode flag: visible means registration. The
		// click check, validateLogin and the error mapping all read it.
		emailText.setVisibility(View.GONE);
		center.addView(emailText);
		
		email = new EditText(context);
		email.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		email.setVisibility(View.GONE);
		center.addView(email);
		
		errorText = new TextView(context);
		errorText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		errorText.setTextColor(Color.RED);
		errorText.setVisibility(View.GONE);
		center.addView(errorText);
		
		MaskedButton login = new MaskedButton(context);
		final LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		loginParams.gravity = Gravity.CENTER_HORIZONTAL;
		loginParams.setMargins(0, FrameUtils.Padding, 0, 0);
		login.setLayoutParams(loginParams);
		login.setBackgroundResource(R.drawable.toobar_button);
		login.setText("Login");
		login.setTextColor(Color.WHITE);
		login.setPadding(FrameUtils.Padding*2, 0, FrameUtils.Padding*2, 0);
		login.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				String message = null;
				
				// Checks run in order (name, password, then email only in registration mode), and
				// only the first missing value is reported.
				if (fullName.getText().toString().equals("")) {
					message = "Please enter your name";
				} else if (password.getText().toString().equals("")) {
					message = "Please enter your password";
				} else if ( (email.getVisibility() == View.VISIBLE) && (email.getText().toString().equals("")) ) {
					message = "Please enter your E-Mail address";
				}
				 
				if (message != null) {
					showError(message);
				} else {
					// Hides the soft keyboard before the loading dialog appears.
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(fullName.getWindowToken(),0);
				    
					loading.show();
					
					// The network call runs off the UI thread; validateLogin reads the field texts
					// from that thread.
					new Thread(new Runnable() {
						
						public void run() {
							validateLogin();
						} 
					}).start();
				}
			}
		});
		center.addView(login);
		
		create = new MaskedButton(context);
		create.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final LinearLayout.LayoutParams createParams = (LinearLayout.LayoutParams)create.getLayoutParams();
		createParams.setMargins(0, FrameUtils.Padding, 0, 0);
		
		Utils.setSpannableString(create,"Don't have CarBuzz acount?",Color.GRAY,"\nCreate one now.",Color.BLUE);
		
		create.setBackgroundDrawable(null);
		create.setGravity(Gravity.LEFT);
		create.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Switching to registration is one-way in this dialog; nothing here hides the
				// email field again.
				create.setVisibility(View.GONE);
				loginText.setText("Please fill all data to create a new CarBuzz user");
				errorText.setVisibility(View.GONE);
				email.setVisibility(View.VISIBLE);
				emailText.setVisibility(View.VISIBLE);
			}
		});
		center.addView(create);
		
		// The dialog has a fixed size of 280 by 420 dip, converted to pixels.
		addContentView(content,new FrameLayout.LayoutParams(FrameUtils.transaleDipToPixels(280),FrameUtils.transaleDipToPixels(420)));
		
		fullName.clearFocus();
		email.clearFocus();
	}
	
	private void validateLogin() {
		String name = fullName.getText().toString();
		String pass = password.getText().toString();
		// In login mode mail stays null, so no Mail parameter is sent.
		String mail = null;
		
		if (email.getVisibility() == View.VISIBLE) {
			mail = email.getText().toString();
		}
		
		// Each value is passed through Uri.encode so spaces, & and similar characters do not break
		// the query string.
		final byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "WebUserLogin.aspx?UserName=" + Uri.encode(name) + "&Password=" + Uri.encode(pass) + ((mail != null) ? "&Mail=" + Uri.encode(mail) : "") );
		JSONObject json = null;
		
		try {
			// A null response makes new String throw, which is caught here and reported the same
			// way as an unreadable reply.
			json = new JSONObject(new String(data));
		} catch (Exception e) {
			showError("Could not connect to server");
			return;
		}
		
		// Only an exact "OK" counts as success; a missing Status reads as "" and goes to the
		// failure branch.
		if (json.optString("Status").equals("OK")) {
			final Bundle userData = new Bundle();
			userData.putString("UserName", name);
			// optInt yields 0 if the reply has no Id.
			userData.putInt("Id", json.optInt("Id"));
		 		
			// Dismissing dialogs must happen on the UI thread. The user data is handed on only
			// after both dialogs are closed.
			UIManager.getInstance().runOnUiThread(new Runnable() {
				
				public void run() {
					loading.dismiss();
					dismiss();
					SocialNetworkManager.getInstance().setWebUserData(userData);
				}
			});
		} else {
			// Error codes are read only in registration mode: -1 means the email is taken, -2
			// means the name is taken, and anything else, including a missing code (0), gives the
			// generic message.
			if (email.getVisibility() == View.VISIBLE) {
				int errorCode = json.optInt("ErrorCode");
				
				if (errorCode == -1) {
					showError("The Email address is already in the system.");
				} else if (errorCode == -2 ){
					showError("The name is already in the system.");
				} else {
					showError("Could not create the user.");
				}
			} else {
				showError("Your name or password was entered incorrectly.");
			}
		}
	}	
	
	private void showError (final String error) {
		// Posting through errorText lets this run from the background thread. The login dialog
		// stays open with the message shown, so the user can correct the input and try again.
		errorText.post(new Runnable() {
			
			public void run() {
				errorText.setText(error);
				errorText.setVisibility(View.VISIBLE); 
				if (loading.isShowing()) {
					loading.dismiss();
				}
			}
		});
	}

}
