/*
 * Syncs local content with the app server. updateDbFile downloads an incremental SQLite file and
 * attaches it to the local database. runFullUpdate registers the device and user, stores the
 * server's dynamic content, may show a one-time message, then caches the splash image and fetches
 * the history file once. Both use the shared DatabaseManager and report progress through the
 * optional listener or an error message on the UI thread. The caller value decides whether errors
 * are shown to the user, since a Service has no screen to show them on.
 */
package com.solrevik.carz.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.DataObject;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.data.ModelObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class UpdateManager{
	
	/**
	 * Caller kinds; only Application gets an error dialog from updateDbFile.
	 */
	public static final int Application = 1;
	public static final int Service = 2;
	
	/**
	 * Told when runFullUpdate has stored the server response, or found cached content to use when
	 * the server cannot be reached.
	 */
	public static interface onUpdatesDoneLinstener
	{
		public void updatesAreDone();
	}
	
	private onUpdatesDoneLinstener listener;
	private int caller;
	private DatabaseManager db;
	
	public UpdateManager(int caller){
		this.caller = caller;
		this.db = DatabaseManager.getInstance();
	}
	
	/**
	 * Asks the server for database changes newer than the stored "ArticlesUpdateVersion", saves
	 * them as a temporary file and attaches it; failures after the download are silently ignored.
	 */
	public void updateDbFile(){
		String updateVersion = "";
		
		try {
			// A throw here means the local database cannot be read, so recovery is tried before
			// anything is downloaded.
			updateVersion = db.getUserData("ArticlesUpdateVersion");
		}catch (Exception e1) {
			// If the rebuild fails, the database file is deleted so the next start can create it
			// again, and no download is attempted.
			if(!db.recreateDb())
			{
				String path = UIManager.getInstance().getDatabasePath("Cars").getPath();
				File file = new File(path);
				if(file.exists()) file.delete();
				
				// Only the app shows the error, and it is posted to the UI thread because this
				// method can run off the main thread.
				if(caller == Application)
				{
					UIManager.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							UIManager.getInstance().showErrorMessage("A database related error has occured, please make sure you have at least 10MB of free space and availiable internet connection.");
						}
					});
				}
				
				return;
			}
			else
			{
				updateVersion = db.getUserData("ArticlesUpdateVersion");
			}
		}
		InputStream dataStream = DataConnection.OpenHttpConnection(UIManager.getInstance().getString(R.string.server_url) + "GetDbFileV5.aspx?Version="+updateVersion);
		// The update is attached only if the saved file has more than zero bytes; the temp file is
		// deleted only after a successful attach.
		if(FileManager.getInstance().saveFile("dbTemp.sqlite", dataStream) > 0) try {
			db.AttatchUpdateDatabase();
			FileManager.getInstance().delete("dbTemp.sqlite");
		} catch(Exception e) {}
	}
	
	/**
	 * Runs the full sync on the calling thread: posts the device's state, stores the reply, then
	 * caches the splash image and the history data. Network and disk work happen inline, so the
	 * caller is expected to use a worker thread.
	 */
	public void runFullUpdate() {
		String result = null;
		
		String userId = db.getUserId();
		TelephonyManager tManager = (TelephonyManager)
		  UIManager.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceUID = tManager.getDeviceId();
		// Without a device id, a time-based value is sent instead: 1234567 ms gives "NULL1234".
		if(deviceUID == null)
			deviceUID = "NULL" + (System.currentTimeMillis() / 1000);
	    String device = "2";
	    String updateVersion = DatabaseManager.getInstance().getUserData("UpdateVersion");
	    // A device that has never synced sends version "0".
	    if(updateVersion.equals("")) updateVersion = "0";
	    PackageInfo pInfo = null;
	    
		try {
			pInfo = UIManager.getInstance().getPackageManager().getPackageInfo(UIManager.getInstance().getPackageName(), 0);
		} catch(Exception e){};
		String version = pInfo.versionName;
		
		// The body sent to the server has the shape
		// {"UserData":{"UserId","Device","DeviceUID","UpdateVersion","AppVersion"}}.
		JSONObject userData = new JSONObject();
		String jsonString = "";
		
		try {
			userData.put("UserId", userId);
			userData.put("Device", device);
			userData.put("DeviceUID", deviceUID);
			userData.put("UpdateVersion", updateVersion);
			userData.put("AppVersion", version);
			JSONObject jsonObj = new JSONObject();  
			jsonObj.put("UserData" , userData );
			jsonString = jsonObj.toString();
		}catch (Exception ee) {}
		
		// A null result means no data came back from the POST.
		result = getData(jsonString);
		
		// Retries once if a connection is present. If that also fails, cached dynamic content is
		// enough to finish normally; with no cache the user gets an error and the listener is
		// never called.
		if(result == null)
		{
			if(Connection.HasConnection())
				result = getData(jsonString);
			if(result == null)
			{
				if(!DatabaseManager.getInstance().getDynamicContent().isNull("Table_Titles_New_2"))
				{
					if(listener != null) listener.updatesAreDone();
					return;
				}
				
				UIManager.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						UIManager.getInstance().showErrorMessage("A database related error has occured, please make sure you have at least 10MB of free space and availiable internet connection.");
					}
				});
				return;
			}
		}
		
		try {
			JSONObject reader = new JSONObject(result);
			String newUserId = reader.getString("UserId");
			// The server's user id is adopted only when the local id is still "0", so an existing
			// id is never replaced.
			if(userId.equals("0")) db.setUserId(newUserId);
			
			JSONObject dynamicContent = reader.getJSONObject("DynamicContent");
			db.setDynamicContent(dynamicContent);
			
			// The sync version is copied from the articles version, so the next request reports
			// the database state reached through updateDbFile.
			db.setUserData("UpdateVersion", db.getUserData("ArticlesUpdateVersion"));
			
			// A message is considered only when one is active and the app window has focus, so a
			// background run never queues a dialog.
			if(!dynamicContent.optString("Message_Active").equals("") && UIManager.getInstance().hasWindowFocus())
			{
				String lastMessage = "";
				int messageId = 0;
				
				// Settings arrive as a JSON string nested inside the dynamic content, so they are
				// parsed a second time.
				final JSONObject messageSettings = new JSONObject(dynamicContent.optString("Message_Settings_Android"));
				
				lastMessage = db.getUserData("One_Time_Message_Version");
				if(lastMessage.equals("")) lastMessage = "0";
				
				messageId = messageSettings.optInt("Id");
				
				// Shows each message once: with stored version 3, a message Id of 4 is shown and
				// recorded, and the next run skips it because 4 is not greater than 4.
				if(messageId > Integer.parseInt(lastMessage))
				{
					Runnable run = new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(UIManager.getInstance());
							
							builder.setTitle(messageSettings.optString("Title"))
							.setMessage(messageSettings.optString("Body"));
							
							// Type 1 is an information message with a single neutral button; any
							// other type offers Deny and a Confirm that opens the linked item.
							if(messageSettings.optInt("Type") == 1){
								builder.setNeutralButton(messageSettings.optString("Confirm"), null);
							}else{
								final int linkType = messageSettings.optInt("LinkType");
								final String linkId = messageSettings.optString("LinkId");
								
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
																
									public void onClick(DialogInterface dialog, int which) {
										
										
										DatabaseManager db = DatabaseManager.getInstance();
										UIManager uiManager = UIManager.getInstance();	
																		
										// LinkType picks the screen; LinkId is parsed as a number
										// for manufacture, model and article, and any other
										// LinkType makes Confirm just close the dialog.
										switch(linkType){
											case DataObject.Manufacture:
												ManufactureObject manufacture = db.getManufacture(Integer.parseInt(linkId));
												uiManager.switchToManufactureView(manufacture);
												break;
											case DataObject.Model:
												ModelObject model = db.getModel(Integer.parseInt(linkId));
												uiManager.switchToModelView(model, false);
												break;
											case DataObject.Article:
												ArticleObject article = db.getArticle(Integer.parseInt(linkId));
												uiManager.switchToArticleView(article);
												break;
											// Keywords are linked by name, and the id is looked up
											// locally.
											case DataObject.Keyword:
												KeywordObject keyword = new KeywordObject();
												keyword.Name = linkId;
												keyword.Id = db.getKeywordId(keyword.Name);
												uiManager.switchToKeywordView(keyword);
												break;
										
										}
								
									}
								};
								
								builder.setNegativeButton(messageSettings.optString("Deny"), null);
								builder.setPositiveButton(messageSettings.optString("Confirm"), listener);
							}
							
							try{
								builder.show();
							}catch(Exception e2){}
						}
					};
			        // The version is recorded before the dialog is posted, so a dialog that fails
			        // to show is still never repeated.
			        DatabaseManager.getInstance().setUserData("One_Time_Message_Version", String.valueOf(messageSettings.optInt("Id")));  
					UIManager.getInstance().runOnUiThread(run);
				}
			}
		} catch(Exception e) {
			Log.d("UpdateManager",e.toString());
		}
		
		// The listener fires before the splash and history downloads, so the app can continue
		// while those still run on this thread.
		if(listener != null) listener.updatesAreDone();
		
		setSplashImage(db.getDynamicContent().optString("Splash_Ad_Image_Android"), db.getDynamicContent().optString("Splash_Duration_Android"));
		
		// Boolean.valueOf yields false for anything but "true" in any case, including an empty
		// value, so the download repeats until a run marks it as loaded.
		Boolean isHistory = Boolean.valueOf(db.getUserData("History_File_Loaded"));
		if(!isHistory) downloadHistoryFile();
		
	}
	
	/**
	 * POSTs the JSON to ConnectV3 and returns the reply as a string, or null when no data comes
	 * back.
	 */
	private String getData(String jsonString) {
		String result = null;
		
		byte[] data = DataConnection.getPostData(UIManager.getInstance().getString(R.string.server_url) + "ConnectV3.aspx",jsonString);
		if(data == null) return result;
		result = new String(data);
		
		return result;
	}

	/**
	 * Caches the splash image for the current screen size under "splash_<id>.jpg" and records its
	 * id and minimum duration in the "CarBuzz" preferences. An empty id leaves both unchanged.
	 */
	private void setSplashImage(String splashImage,String duration) {
		if(splashImage == null || splashImage.equals(""))
		{
			return;
		}
		int splashImageInt = Integer.parseInt(splashImage);
		if(!FileManager.getInstance().exist("splash_"+splashImage+".jpg"))
		{
			int width,height;
					            
			// Widths are snapped to 320, 480 or 600: 540 becomes 600, 400 becomes 480 and 240
			// becomes 320.
			width = FrameUtils.Width;
            // snap unsupported widths to the nearest supported one
            if(width != 320 && width != 480 && width != 600)
            {
            	if(width > 480)	
            	{
            		width = 600;
            	}
            	else if(width > 320)
            	{
            		width = 480;
            	}
            	else
            	{
            		width = 320;
            	}
            }
            
            // Height then picks a supported size, stepping up when it does not match: 320x533
            // becomes 480x800, 480x900 becomes 600x1024, 600x960 becomes 600x1024, and 480x854 is
            // kept.
            height = FrameUtils.Height;
            if(width == 320 && height != 480)
            {
            	width = 480;
            	height = 800;
            }
            else
            if(width == 480 && height != 800 && height != 854)
            {
            	width = 600;
            	height = 1024;
            }
            else
            if(width == 600 && height != 1024)
            {
            	height = 1024;
            }
            
         	// Uses the full-size image URL, not the thumbnail.
         	String url = Utils.getBitGravityUrl(splashImageInt, false);
         	// Adds the size to the file name, so ".../123.jpg" becomes ".../123_480x800.jpg".
         	url = url.replace(".jpg", "_"+width+"x"+height+".jpg");
            FileManager fileManager = FileManager.getInstance();
            fileManager.saveFile("splash_"+splashImage+".jpg", DataConnection.OpenHttpConnection(url));
		}
		// Only the files for new ids are downloaded, but the preference values are checked every
		// run.
		SharedPreferences prefs = UIManager.getInstance().getSharedPreferences("CarBuzz", Context.MODE_PRIVATE);
		
		// The values are written only when the id or duration differs from what is stored.
		if(prefs.getInt("Splash_Ad_Image", 0) != splashImageInt || prefs.getInt("Splash_Min_Duration", 0) != Integer.parseInt(duration))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("Splash_Ad_Image", splashImageInt);
			editor.putInt("Splash_Min_Duration", Integer.parseInt(duration));
			editor.commit();
		}
	}

	/**
	 * Downloads a zip archive, saves its first entry as the temporary database and attaches it.
	 * The "History_File_Loaded" flag is set only when all steps succeed, so a failed try is
	 * repeated on the next full update.
	 */
	private void downloadHistoryFile() {
		
		boolean success = false;
		InputStream stream = null;
		ZipInputStream zis = null;
		
		try {
			stream = DataConnection.OpenHttpConnection("http://media.example/cars/History2.mp4");

			// Buffering the HTTP stream reduces small reads while the zip data is inflated.
			zis = new ZipInputStream(new BufferedInputStream(stream));
		 
		    // Only the first entry is read, and saveFile then reads that entry's data from the zip
		    // stream.
		    zis.getNextEntry();
		 
		    long size = FileManager.getInstance().saveFile("dbTemp.sqlite", zis);
			
			// An empty entry counts as a failure, and the temp file is kept when the attach
			// throws.
			if(size > 0) try {
				db.AttatchUpdateDatabase();
				FileManager.getInstance().delete("dbTemp.sqlite");
				success = true;
			} catch(Exception e) {}
		    
		} catch (Exception e) {
			
		} finally {
			try {
				zis.close();
				stream.close();
			} catch (Exception e2) {
			}
		}
		// Errors opening, reading or closing are swallowed, so only a flag left unset shows that
		// the download failed.
		if(success)db.setUserData("History_File_Loaded", "True");
	}
	
	public void setListener(onUpdatesDoneLinstener listener)
	{
		this.listener = listener;
	}
}
