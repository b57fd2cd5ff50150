package com.solrevik.carz.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.widget.Toast;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.FileManager;
import com.solrevik.carz.utils.SocialNetworkManager;
import com.solrevik.carz.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Runs one share action for a single article. The action kind is kept in type and read again when
 * background work or a login callback runs, so a second call before that point replaces the first.
 */
public class ShareManager implements SocialNetworkManager.SocialNetworkDelegate {

	/**
	 * getType() returns this after a login attempt ends in any state other than 3.
	 */
	private static final int ActionCanceled 		= 0;
	
	private static final int UploadToFacebook 		= 1;
	private static final int SendByEmail 			= 2;
	private static final int SaveImage 				= 3;
	private static final int PostArticleToFacebook 	= 4;
	private static final int SendArticleByMail 		= 5;
	
	private Context context;
	private ShareCompleteListener listener;

	private ArticleObject obj;
	private Bitmap image;
	private String message;
	private int type;
	
	public static final String TempEmailImage = "email.jpg";
	
	public ShareManager(Context context, ArticleObject obj) {
		this.context = context;
		this.obj 	 = obj;
	}

	/**
	 * Set the ShareCompleteListener 
	 * @param listener
	 */
	public void setShareCompleteListener(ShareCompleteListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Use getType() to check what operation was canceled
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Upload an image to facebook  
	 * @param image
	 */
	public void uploadImageToFacebook(Bitmap image) {
		// Type and image are stored before any login starts because
		// socialNetworkMangerStateChanged reaches doWorkInBackground later and reads them from
		// these fields.
		this.type  = UploadToFacebook;
		this.image = image;
		
		// Facebook goes straight to the work. None logs in first. Any other status saves the
		// user and then logs in. postArticleToFacebook branches the same way.
		if (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.None) {
			SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, this);
		}
		else if (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.Facebook) {
			doWorkInBackground();
		}
		else {
			SocialNetworkManager.getInstance().saveCarbuzzUser();
			SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, this);
		}
	}
	
	/**
	 * Send image by mail.
	 * @param image
	 */
	public void sendImageByMail(Bitmap image) {
		this.type  = SendByEmail;
		this.image = image;
		
		// create the image on the SD, so it will be accessable to mail applications
		String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), 
				image,
				obj.Name,
				"CarBuzz photo");
		
		// insertImage returns null when the gallery entry cannot be created, and the listener is
		// then told through releaseMe. A successful send never calls the listener from this
		// method.
		if (path == null) {
			message = "Error occured when trying to send the image";
			releaseMe();
			return;
		}
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("image/jpeg");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Carbuzz Image");
		// The gallery URI returned above is attached, so mail apps read the image through the
		// content resolver.
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
		
		try {
			UIManager.getInstance().startActivity(Intent.createChooser(i, "Send mail..."));
		} 
		catch (ActivityNotFoundException ex) {
			Toast.makeText(UIManager.getInstance(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * save the image at the phone gallary
	 * @param image
	 */
	public void saveImage(Bitmap image) {
		type = SaveImage;
		this.image = image;
		
		doWorkInBackground();
	}
	
	/**
	 * post title + first three images + link to carbuzz to your wall
	 */
	public void postArticleToFacebook() {
		type = PostArticleToFacebook;
		
		if (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.None) {
			SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, this);
		}
		else if (SocialNetworkManager.getInstance().getLoginStatus() == SocialNetworkManager.Facebook) {
			doWorkInBackground();
		}
		else {
			SocialNetworkManager.getInstance().saveCarbuzzUser();
			SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, this);
		}
	}
	
	public void postArticleByMail() {
		// Set only for getType(). This path starts the chooser directly and never reaches
		// doWorkInBackground or the listener.
		type = SendArticleByMail;
		
		String webUrl = getWebsiteUrl(false);
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Article: " + obj.Name);
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(obj.Name + " <br/><a href=\""+ webUrl + "\">" + webUrl + "</a><br/><br/>Sent from <a href=\"www.autonews.example\">CarBuzz</a>"));
		
		try {
			UIManager.getInstance().startActivity(Intent.createChooser(i, "Send mail..."));
		} 
		catch (ActivityNotFoundException ex) {
			Toast.makeText(UIManager.getInstance(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ internal methods ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private void doWorkInBackground() {
		// The switch reads type, image and obj when the thread runs, not when it is started.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				switch (type) {
				case UploadToFacebook: {
					message = "Image has been uploaded to your CarBuzz Photo Album on Facebook";

					// The listener is notified before the request is sent and does not wait for
					// the upload.
					releaseMe();
					
					//////////// upload image to facebook //////////////
					
					// get bitmap byte array
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.JPEG, 85, bos);
					
					// prepare boundaries
					String boundaries = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
					
					// prepare url with access token
					String urlString = "https://graph.facebook.com/me/photos?access_token=" + SocialNetworkManager.getInstance().getAccessToken() + "&message=" + Uri.encode("Read full article at " + getWebsiteUrl(false));
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(urlString);
					// The boundary must match the markers written into the body below. Each part
					// opens with "--", the boundary and CRLF, and the body closes with "--" after
					// the last boundary.
					httppost.addHeader("Content-Type", "multipart/form-data; boundary=" + boundaries);
					
					ByteArrayBuffer buffer = new ByteArrayBuffer(512000);
					
					byte[] temp = EncodingUtils.getBytes("--" + boundaries + "\r\n", "UTF-8");
					buffer.append(temp, 0, temp.length);
					temp = EncodingUtils.getBytes("Content-Disposition: form-data; filename=\"photo\"\r\n", "UTF-8");
					buffer.append(temp, 0, temp.length);
					temp = EncodingUtils.getBytes("Content-Type: image/jpeg\r\n\r\n", "UTF-8");
					buffer.append(temp, 0, temp.length);
					temp = bos.toByteArray();
					buffer.append(temp, 0, temp.length);
					temp = EncodingUtils.getBytes("\r\n--" + boundaries + "--\r\n", "UTF-8");
					buffer.append(temp, 0, temp.length);
					
					ByteArrayEntity requestEntity = new ByteArrayEntity(buffer.toByteArray());
					
					httppost.setEntity(requestEntity);
					
					// Any failure of the request is dropped, and the user is restored after the
					// request whether or not it throws.
					try {
						httpclient.execute(httppost);
						bos.close();
					}
					catch (Exception e) {
					}
					SocialNetworkManager.getInstance().restoreCarbuzzUser();
					break;
				}
				case SendByEmail: {
					break;
				}
				case SaveImage: {
					// Example: name "Mustang GT" and random 57 give "Mustang _57.jpg". Names
					// shorter than 8 characters are used whole. message takes whatever
					// saveImageInPublicDir returns.
					message = FileManager.getInstance().saveImageInPublicDir(obj.Name.substring(0, Math.min(8, obj.Name.length())) + "_" + new Random().nextInt(100) + ".jpg", image);
					releaseMe();
					break;
				}
				case PostArticleToFacebook: {
					// post link to carbuzz
					
					message = "Article posted to you wall";
					releaseMe();
					
					String siteUrl = getWebsiteUrl(false);
					
					// build the stream attachment with up to three article images
					StringBuilder attachment = new StringBuilder("{\"name\":" + JSONObject.quote("CarBuzz: " + obj.Name) + ",\"href\":\"" + siteUrl + "\",\"properties\":{\" \":{\"text\":\"www.autonews.example\",\"href\":\"http://autonews.example\"}},\"media\":[");
					ArrayList<String> images = Utils.split(obj.AllImages, ",");
					// At most the first three entries of AllImages become media items. A
					// non-numeric entry makes Integer.valueOf throw and ends the thread before the
					// post is sent.
					for (int i = 0; i < images.size() && i < 3; i++) {
						// Commas go only between items, keeping the JSON array valid.
						if (i != 0)
							attachment.append(',');
						attachment.append("{\"type\":\"image\",\"src\":\"" + Utils.getBitGravityUrl(Integer.valueOf(images.get(i)).intValue(), false) + "\",\"href\":\"" + siteUrl + "\"}");
					}
					attachment.append("]}");
					
					// The whole attachment JSON is URI-encoded so its quotes and braces travel as
					// one query parameter.
					DataConnection.getData("https://api.facebook.com/method/stream.publish?access_token=" + SocialNetworkManager.getInstance().getAccessToken() + "&attachment=" + Uri.encode(attachment.toString()));
					SocialNetworkManager.getInstance().restoreCarbuzzUser();
					
					break;
				}
				default:
					break;
				}
			}
		}).start();
	}
	
	/**
	 * Used to get url to carbuzz article website
	 * 
	 * @param encode - true to encode the string for URL usability
	 * @return article URL
	 */
	private String getWebsiteUrl(boolean encode) {
		// arrange name: runs of non-word characters become a single '-'
		String name = obj.Name.replaceAll("\\W+", " ").replace(' ', '-');
		// Example: "Ford GT: Review!" becomes "Ford-GT-Review-" above and "Ford-GT-Review" here.
		// Only one trailing dash can occur, since runs were collapsed first.
		if (name.endsWith("-"))
			name = name.substring(0, name.length() - 1);
		
		// convert to date
		Date dateObj = new Date(obj.Date);
		
		// Convert Date to Calendar
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateObj);

		// Get the components of the date
		int year  = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added: a March date puts 3 in the path.
		int month = cal.get(Calendar.MONTH) + 1;
		int day   = cal.get(Calendar.DAY_OF_MONTH);

		// create the string
		String finalString = "http://www.autonews.example/news/" + year + "/" + month + "/" + day + "/" + name + "-77" + String.format("%05d", obj.Id);

		// Id is zero-padded to five digits after "-77": Id 42 ends the URL with
		// "Ford-GT-Review-7700042". Without encode the URL is returned as built.
		if (!encode)
			return finalString;
		else
			return Uri.encode(finalString);
	}
	
	public void releaseMe() {
		// The listener is always called on the UI thread, so it may touch views. With no listener
		// nothing happens.
		UIManager.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null)
					listener.shareComplete(ShareManager.this);
			}
		});
	}
	
	@Override
	public void socialNetworkMangerStateChanged(int modeNew) {
		// Only a sign-in resumes the stored action; any other state cancels it.
		if (modeNew == UserLogedIn) {
			doWorkInBackground();
		}
		else {
			type = ActionCanceled;
			
			// Called directly, not through releaseMe, so here the listener runs on whichever
			// thread delivers the state change.
			if (listener != null) {
				listener.shareComplete(this);
			}
		}
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ public classes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	public interface ShareCompleteListener {
		public void shareComplete(ShareManager manager);
	}

	public int getType() {
		return type;
	}
}
