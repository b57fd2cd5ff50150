/*
 * Keeps one process-wide login session for either a Facebook account or a CarBuzz web account, and
 * notifies a delegate as it changes. logInToSocialNetwork starts the login UI. A finished Facebook
 * dialog leads to setFacebookData, and a CarBuzz login leads to setWebUserData; both run on
 * background threads. Those threads fetch the user's profile, refill the local like list, save the
 * session and report back on the UI thread through callDelegateOnMain. The name, id, token and
 * login status live in fields of the singleton and are mirrored in the "CarBuzzFacebook"
 * preferences, which getInstance reads back on first use.
 */
package com.solrevik.carz.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.screens.CarBuzzLogin;
import com.solrevik.carz.ui.LoadingDialog;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialNetworkManager {
	/**
	 * Login status values held in loginStatus; None is the state after logout and before any saved
	 * session is found.
	 */
	public final static int None = 1;
	public final static int Facebook = 2;
	public final static int CarBuzz = 3;
	
	/**
	 * Callback for login results; the manager only ever reports UserLogedOut, UserLogedIn and
	 * UserCanceled, always on the UI thread except from resume.
	 */
	public static interface SocialNetworkDelegate{
		static final int UserLogedOut = 1;
		static final int UserLogedOutMySpace = 2;
		static final int UserLogedIn = 3;
		static final int UserLogedInMySpace = 4;
		static final int UserCanceled = 5;
		static final int UserCanceledMySpace = 6;
		
		public void socialNetworkMangerStateChanged(int state);
	}
	
	/**
	 * Read by the dialog's onComplete to decide how to handle the returned values, so it reflects
	 * the last login call made.
	 */
	int requestedNetwork;

	private LoadingDialog dialog;
	
	/**
	 * Lets a cancel from the dialog count as a user cancel only until onComplete has fired.
	 */
	private boolean canCancel;
	
	/**
	 * Cleared after a cancel, a dialog error or resume, so later callbacks stop reaching a stale
	 * listener.
	 */
	private SocialNetworkDelegate delegate;
	
	/**
	 * Holds the "Name" and "Id" of a Facebook session while saveCarbuzzUser has stashed them; null
	 * otherwise.
	 */
	private Hashtable<String,String> savedCarbuzzUser;
	
	private String accessToken;
		
	private String userName;
	private long userId;
	
	/**
	 * One of None, Facebook or CarBuzz; it is set only after a profile load succeeds, on logout,
	 * or from saved preferences.
	 */
	private int loginStatus;
	
	/**
	 * Created lazily by getInstance; there is no locking, so the first call is expected on one
	 * thread.
	 */
	private static SocialNetworkManager instance = null;
	
	private SocialNetworkManager(){
		
	}
	
	/**
	 * Stores the delegate, then opens either the Facebook OAuth dialog or the CarBuzz login
	 * screen; any other network value does nothing and never calls the delegate.
	 */
	public void logInToSocialNetwork(int networkName,SocialNetworkDelegate theDelegate) {
		this.delegate = theDelegate;
		// Re-armed on every login attempt, so a cancel in the new dialog is reported again.
		this.canCancel = true;
		this.requestedNetwork = networkName;
		
		switch (networkName) {
		case Facebook:		
			String loginUrl = "https://graph.facebook.com/oauth/authorize?display=touch&client_id=YOUR_FACEBOOK_API_KEY&type=user_agent&redirect_uri=fbconnect://success&scope=publish_stream";
	        
			FbDialog dialog = new FbDialog(UIManager.getInstance(), loginUrl, new Facebook.DialogListener()
	        {
	            public void onCancel()
	            {
	            	// After onComplete has set canCancel to false, a late cancel is ignored
	            	// instead of reporting UserCanceled over a login in progress.
	            	if(SocialNetworkManager.this.canCancel)
	            	{
	            		if(SocialNetworkManager.this.delegate != null) 
	            		SocialNetworkManager.this.delegate.socialNetworkMangerStateChanged(SocialNetworkDelegate.UserCanceled);
	            		
	            		SocialNetworkManager.this.delegate = null;
	            	}
	            }

	            public void onError(DialogError e)
	            {
	            	if(SocialNetworkManager.this.delegate != null) 
	            		SocialNetworkManager.this.delegate.socialNetworkMangerStateChanged(SocialNetworkDelegate.UserCanceled);
            		
            		SocialNetworkManager.this.delegate = null;
	            }

	            public void onComplete(Bundle values)
	            {
	            	// Blocks later onCancel calls from reporting a cancel for a login that has
	            	// already succeeded.
	            	SocialNetworkManager.this.canCancel = false;
	            	
	            	if(SocialNetworkManager.this.requestedNetwork == Facebook)
	            	{
		                SocialNetworkManager.this.accessToken = values.getString("access_token");
		            			
		    			setFacebookData();
	            	}
	            	else
	            	if(SocialNetworkManager.this.requestedNetwork == CarBuzz)
	            	{
	            		setWebUserData(values);
	            	}
	            }

				@Override
				public void onFacebookError(FacebookError e) {
					if(SocialNetworkManager.this.delegate != null) 
						SocialNetworkManager.this.delegate.socialNetworkMangerStateChanged(SocialNetworkDelegate.UserCanceled);
					
					SocialNetworkManager.this.delegate = null;
				}
	        });
	        dialog.show();
			break;
		case CarBuzz:
			// The CarBuzz screen is expected to hand its result to setWebUserData; this method
			// returns without waiting for it.
			new CarBuzzLogin(UIManager.getInstance()).show();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows a loading dialog, then on a worker thread resolves the Facebook user with the token,
	 * loads their likes from the app server and saves the session; the dialog is dismissed by
	 * callDelegateOnMain.
	 */
	private void setFacebookData() {
		
			this.dialog = new LoadingDialog(UIManager.getInstance(), "Loading ...");
	    	this.dialog.show();
	    	
	    	
	    	Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A null or empty reply from the Graph call is reported as UserLogedOut, and
					// loginStatus and saved preferences stay unchanged.
					byte[] data = DataConnection.getData("https://graph.facebook.com/me?access_token=" + SocialNetworkManager.this.accessToken);
		        	if(data == null || data.length == 0){
		        		if(delegate != null) callDelegateOnMain(SocialNetworkDelegate.UserLogedOut);
		        		return;
		        	}
		        	String response = new String(data);
		            
			        try {
			            JSONObject obj = new JSONObject(response);
			            
			            // code for facebook user
			            userName = obj.getString("name");
						// The numeric Facebook id becomes the UID sent to the app server with
						// WebUser=False.
						userId = obj.getLong("id");
			            data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "GetUserProfile.aspx?WebUser=False&UID="+userId);
			            JSONObject dic = new JSONObject(new String(data));
			            DatabaseManager db = DatabaseManager.getInstance();
			            // The like list is cleared before the new entries are added, so it holds
			            // only the current user's likes.
			            db.clearLikeList();
			            JSONArray list = dic.getJSONArray("Likes");
			            for(int i=0; i<list.length(); i++)
			            {
							JSONObject model = list.getJSONObject(i);
							int userModelId = Integer.parseInt(model.getString("ModelId"));
							int type = Integer.parseInt(model.getString("Type"));
			                       
			                db.addToLikeList(userModelId, type);
			            }
			            // Status and preferences change only once every like has been parsed; any
			            // exception before this point reports UserCanceled instead.
			            loginStatus = Facebook;
			            save();
			            if(delegate != null) callDelegateOnMain(SocialNetworkDelegate.UserLogedIn);
			        } catch(Exception e) {
			            if(delegate != null) callDelegateOnMain(SocialNetworkDelegate.UserCanceled);
			        }
				}
			});
	    	thread.start();
	}
	/**
	 * Posts to the UI thread because the worker threads may not touch views; it dismisses the
	 * loading dialog first, so both the result and the dismissal reach the UI in that order.
	 */
	private void callDelegateOnMain(final int state) {
		
		UIManager.getInstance().runOnUiThread(new Runnable() {
            public void run() {
            	
            	if(dialog.isShowing())dialog.dismiss();
            	
            	delegate.socialNetworkMangerStateChanged(state);
            }
        });
		
	}

	/**
	 * Stashes the name and id only while logged in through Facebook; in any other state an
	 * existing stash is left as it is.
	 */
	public void saveCarbuzzUser() {
		if(this.loginStatus == Facebook)
		{
			savedCarbuzzUser = new Hashtable<String,String>();
			savedCarbuzzUser.put("Name", userName);
			savedCarbuzzUser.put("Id", String.valueOf(userId));
		}
	}
	
	/**
	 * Restores the stashed name and id only when the status is CarBuzz and a stash exists, then
	 * drops the stash so it is used once; an id of "42" comes back as 42L.
	 */
	public void restoreCarbuzzUser() {
		if(this.loginStatus == CarBuzz && savedCarbuzzUser != null)
		{
			userName = savedCarbuzzUser.get("Name");
			userId = Long.valueOf(savedCarbuzzUser.get("Id"));
			loginStatus = CarBuzz;
			savedCarbuzzUser = null;
		}
	}
	
	/**
	 * First call builds the instance, starts it at None and lets resume promote it to Facebook or
	 * CarBuzz from saved preferences.
	 */
	public static SocialNetworkManager getInstance()
	{
		if(instance == null)
		{
			instance = new SocialNetworkManager();
			instance.setLoginStatus(None);
			instance.resume();
		}
		return instance;
	}
	
	/**
	 * Handles a CarBuzz login result: the bundle must carry "UserName" and an int "Id". Shows a
	 * loading dialog and loads the profile with WebUser=True on a worker thread.
	 */
	public void setWebUserData(final Bundle bundle) {
		this.dialog = new LoadingDialog(UIManager.getInstance(), "Loading ...");
    	this.dialog.show();
    	
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Name and id are assigned before the fetch because the profile URL needs userId;
				// they stay assigned even when the fetch fails.
				userName = bundle.getString("UserName");
				userId = Long.valueOf(bundle.getInt("Id"));
				// The empty token is how resume later tells a saved CarBuzz session from a
				// Facebook one.
				accessToken = "";
				byte[] data = DataConnection.getData(UIManager.getInstance().getString(R.string.server_url) + "GetUserProfile.aspx?WebUser=True&UID="+userId);
	            try {
		            // A null reply makes new String throw here, inside the try, so it ends in
		            // UserCanceled like bad JSON does.
		            JSONObject dic = new JSONObject(new String(data));
		            DatabaseManager db = DatabaseManager.getInstance();
		            db.clearLikeList();
		            JSONArray list = dic.getJSONArray("Likes");
		            for(int i=0; i<list.length(); i++)
		            {
						JSONObject model = list.getJSONObject(i);
						int userModelId = Integer.parseInt(model.getString("ModelId"));
						int type = Integer.parseInt(model.getString("Type"));
		                       
		                db.addToLikeList(userModelId, type);
		            }
	            } catch(Exception e) {
					if(delegate != null) callDelegateOnMain(SocialNetworkDelegate.UserCanceled);
					return;
				}
	            loginStatus = CarBuzz;
	            save();
	            if(delegate != null) callDelegateOnMain(SocialNetworkDelegate.UserLogedIn);
			}
		});
    	thread.start();
	}
	
	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}
	
	public int getLoginStatus() {
		return loginStatus;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Writes the token, id and name that resume reads back; commit writes synchronously on the
	 * calling worker thread.
	 */
	private void save(){
    	SharedPreferences prefs = UIManager.getInstance().getSharedPreferences("CarBuzzFacebook", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Token", accessToken);
        editor.putLong("UID", userId);
        editor.putString("Name", userName);
        editor.commit();
    }

    /**
     * Clears the saved session and the WebView cookies, so the next login dialog starts without
     * the old web session. userName, userId and accessToken keep their values in memory and only
     * loginStatus drops to None.
     */
    public void logout(){
    	SharedPreferences prefs = UIManager.getInstance().getSharedPreferences("CarBuzzFacebook", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.clear();
	    editor.commit();
	    // The sync manager instance is created before CookieManager is used, as older Android
	    // versions require.
	    android.webkit.CookieSyncManager.createInstance(UIManager.getInstance());
        android.webkit.CookieManager.getInstance().removeAllCookie();
        
        this.loginStatus = None;
    }
    
    /**
     * Restores a saved session and returns true only if name, a non-zero id and a token are all
     * stored; after logout cleared everything it returns false and the status stays None.
     */
    private boolean resume(){
    	SharedPreferences prefs = UIManager.getInstance().getSharedPreferences("CarBuzzFacebook", Context.MODE_PRIVATE);
    	userName = prefs.getString("Name", null);
    	userId = prefs.getLong("UID", 0);
    	accessToken = prefs.getString("Token", null);
    	
        if(userName != null && userId != 0 && accessToken != null){
        	// An empty token means a CarBuzz session: for example Token "" with UID 17 gives
        	// CarBuzz, while a non-empty token gives Facebook.
        	this.loginStatus = (accessToken.equals(""))?CarBuzz:Facebook;
        	
        	if(delegate != null) delegate.socialNetworkMangerStateChanged(SocialNetworkDelegate.UserLogedIn);
        	// Clearing the delegate here means a later login call must pass a new one.
        	delegate = null;
        	return true;
        }else{
        	return false;
        }
    }

}
