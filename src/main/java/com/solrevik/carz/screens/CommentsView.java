/*
 * Shows an article's comments below an Add Comment button, loading them from the server ten at a
 * time on background threads and appending them on the UI thread. The from field is the offset of
 * comments already shown. Each download asks for the page starting at from+1, and from grows by 10
 * only after the page is drawn, so updateScreen always sees the offset of the page it is drawing.
 * A Next 10 button appears with the first page while count exceeds the loaded range and is removed
 * once it does not. New comments are inserted at the top locally and posted to the server, after a
 * network login if needed. serializeView and the Hashtable constructor save and restore the
 * article, page, count, comment button and scroll position.
 */
package com.solrevik.carz.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.CommentObject;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.SocialNetworkManager;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsView extends CarsView implements SocialNetworkManager.SocialNetworkDelegate
{
	private int articleId;
	private int page;
	private int count;
	private MaskedButton commentButton;
	private NewComment newCommentView;
	private LinearLayout buttonContainer;
	private int from = 0;
	/**
	 * Shadows CarsView's inner layout: this one is itself a row of the inherited content and holds
	 * only comment views and dividers, so rows added with addView (button containers, spacer) sit
	 * after it.
	 */
	private LinearLayout content;
	
	public CommentsView(Context context, Hashtable<String, Object> dic)
	{
		super(context);
		
		// All five keys written by serializeView must be present; a missing Integer fails when
		// unboxed.
		int offset = (Integer) dic.get("ScrollOffset");
		
		init((Integer) dic.get("ArticleId"), (Integer) dic.get("Page"), (Integer) dic.get("Count"), (MaskedButton) dic.get("CommentButton"));
		
		if (offset > 0)
		{
			// Deferred with post, because inside the constructor the view has no size yet.
			this.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					CommentsView.this.scrollTo(0, offset);
				}
			});
		}
	}
	
	public CommentsView(Context context, int articleId, int page, int count, MaskedButton commentButton)
	{
		super(context);
		
		init(articleId, page, count, commentButton);
	}

	private void init(int articleId, int page, int count, MaskedButton commentButton)
	{
		Context context = getContext();
		
		this.articleId = articleId;
		this.page = page;
		this.count = count;
		this.commentButton = commentButton;
		
		// Stretches the inner layout to at least the viewport height when there are few comments.
		setFillViewport(true);
		
		LinearLayout addCommentButtonContainer = new LinearLayout(context);
		addCommentButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				FrameUtils.transaleDipToPixels(55)));
		addCommentButtonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
		addCommentButtonContainer.setGravity(Gravity.CENTER);
		addView(addCommentButtonContainer);

		MaskedButton addComment = new MaskedButton(context);
		addComment.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100), 
				FrameUtils.transaleDipToPixels(34)));
		addComment.setBackgroundResource(R.drawable.gallery_button);
		addComment.setText("Add Comment");
		addComment.setTextColor(Color.WHITE);
		addComment.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				addComment();
			}
		});
		addCommentButtonContainer.addView(addComment);

		content = new LinearLayout(context);
		content .setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		content .setOrientation(LinearLayout.VERTICAL);
		addView(content);
				
		// Network work stays off the UI thread; results come back through UIManager.runOnUiThread.
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				downloadComments();
			}
			
		}).start();

		
	}
	
	private void downloadComments()
	{
		// For example, from 0 requests From=1 and from 10 requests From=11.
		String url = UIManager.getInstance().getString(R.string.server_url) + "GetComments.aspx?id=" + articleId + "&Page=" + page + "&From=" + (from+1);
		byte[] data = DataConnection.getData(url);

		JSONArray array;
		try
		{
			// Null data (new String throws) and bad JSON both land in the catch. The method then
			// returns with no UI change and from unchanged, so the same page is requested again
			// next time.
			array = new JSONArray(new String(data));
		}
		catch (Exception e)
		{
			return;
		}
		
		final ArrayList<CommentObject> comments = new ArrayList<CommentObject>();
		
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.optJSONObject(i);
			
			CommentObject obj = new CommentObject();
			obj.Name = json.optString("Name");
			obj.Date = json.optString("Date");
			obj.Text = json.optString("Text");
			// A positive Web_User_Image means the uid comes from User_Id; otherwise it comes from
			// Facebook_UID.
			obj.WebsiteUserImage = Integer.parseInt(json.optString("Web_User_Image"));
			if (obj.WebsiteUserImage > 0)
			{
				obj.Uid = Long.parseLong(json.optString("User_Id"));
			}
			else
			{
				obj.Uid = Long.parseLong(json.optString("Facebook_UID"));	
			}

			
			comments.add(obj);
		}
		
		UIManager.getInstance().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				updateScreen(comments);
				
				// Incremented after updateScreen so its from == 0 checks identify the first page.
				// For example, with count 25 the first page adds Next 10 (25 > 10), the second
				// keeps it (25 > 20), and the third removes it (25 > 30 is false).
				from += 10;
			}
		});
	}
	
	private void updateScreen(ArrayList<CommentObject> list)
	{
		// Later pages start with a divider that separates them from the previous page's last
		// comment; within a page, dividers go only between comments.
		if (from != 0)
		{
			ImageView trian = new ImageView(getContext());
			trian.setImageBitmap(getSectionDivider());
			trian.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(24)));
			trian.setScaleType(ImageView.ScaleType.FIT_XY);
			content.addView(trian);
		}
		

		for (int i = 0; i < list.size(); i++)
		{
			
			
			SingleCommentView view = new SingleCommentView(getContext(), list.get(i));
			content.addView(view);
			
			if (i != list.size() - 1)
			{
				ImageView trian = new ImageView(getContext());
				trian.setImageBitmap(getSectionDivider());
				trian.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(24)));
				trian.setScaleType(ImageView.ScaleType.FIT_XY);
				content.addView(trian);
			}
		}
		
		// The button is created only with the first page; later pages either keep it or remove it.
		if (count > from + 10)
		{
			if (from == 0)
			{

				buttonContainer = new LinearLayout(getContext());
				buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						FrameUtils.transaleDipToPixels(55)));
				buttonContainer.setBackgroundColor(Color.argb(255, 112, 139, 148));
				buttonContainer.setGravity(Gravity.CENTER);
				// Added through CarsView.addView, so it sits below the comment list and stays
				// there as pages are appended into content.
				addView(buttonContainer);

				MaskedButton viewMore = new MaskedButton(getContext());
				viewMore.setLayoutParams(new LinearLayout.LayoutParams(FrameUtils.transaleDipToPixels(100), FrameUtils
						.transaleDipToPixels(34)));
				viewMore.setBackgroundResource(R.drawable.gallery_button);
				viewMore.setText("Next 10");
				viewMore.setTextColor(Color.WHITE);
				viewMore.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Each tap downloads the page after those currently shown.
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								downloadComments();
							}

						}).start();
					}
				});
				buttonContainer.addView(viewMore);
				
			}
		}
		else if (buttonContainer != null)
		{
			removeView(buttonContainer);	
		}
		
		// The bottom spacer is added once, with the first page, after any button container.
		if (from == 0)
		{
			View empty = new View(getContext());
			empty.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
			empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
			addView(empty);
		}
	}
	
	/**
	 * Opens the NewComment popup. If the user is already logged in the keyboard appears at once;
	 * otherwise a network-choice dialog starts a login, whose result arrives in
	 * socialNetworkMangerStateChanged.
	 */
	public void addComment()
	{
		newCommentView = new NewComment(getContext());
		newCommentView.setOnNewCommentListener(new NewComment.OnNewCommentAdded()
		{
			
			@Override
			public void newCommentAdded(String text)
			{
				// from and count grow by one for the comment added locally, so the next page
				// request starts one later and both the Next 10 check and the comment button
				// include it.
				from++;
				
				count++;
				
				
				SocialNetworkManager manager = SocialNetworkManager.getInstance();
				
				final CommentObject commentObject = new CommentObject();
				commentObject.Name = manager.getUserName();
				commentObject.Text = text;
				commentObject.Date = "Just Now";
				commentObject.Uid = manager.getUserId();	
				commentObject.WebsiteUserImage = 1;
				
				SingleCommentView view = new SingleCommentView(getContext(), commentObject );
				// Index 0 puts the new comment above the loaded ones.
				content.addView(view, 0);

				// Button text and tag both hold the new total.
				commentButton.setText(String.valueOf(count));
				commentButton.setTag(String.valueOf(count));
				
				new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						updateServer(commentObject);
					}
				}).start();

				// The popup closes as soon as the comment is shown, while the upload continues on
				// its own thread.
				UIManager.getInstance().setPopup(null);
				newCommentView = null;
			}
		});
		UIManager.getInstance().setPopup(newCommentView);


		if (SocialNetworkManager.getInstance().getLoginStatus() != SocialNetworkManager.None)
		{
			newCommentView.showKeyboard();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Choose network")
				   .setSingleChoiceItems(new String[] 
				                                    {
				                                        "Facebook", 
				                                        "CarBuzz"
				                                    }, -1, new DialogInterface.OnClickListener() 
				                                    {

														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															// which is the index in the item array: 0 is
															// Facebook, 1 is CarBuzz.
															if (which == 0)
															{
																SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.Facebook, CommentsView.this);
															}
															else
															{
																SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.CarBuzz, CommentsView.this);
															}
															
															dialog.dismiss();
														}
				                                    });
			builder.show();
		}
		
	}
	
	/**
	 * Runs on a background thread. A Facebook login sends the social user id as UID with its
	 * access token and DatabaseManager's user id as UserId. A CarBuzz login swaps the two ids and
	 * sends an empty token. Any other status sends only article, page, text and name, and if
	 * building the JSON throws, an empty body is posted.
	 */
	private void updateServer(CommentObject obj)
	{
		String data = "";
		JSONObject json = new JSONObject();
		int login = SocialNetworkManager.getInstance().getLoginStatus();
		
		try
		{
			json.put("ArticleId", articleId);
			json.put("Page", page);
			json.put("Text", obj.Text);
			json.put("Name", obj.Name);
			
			if (login == SocialNetworkManager.Facebook)
			{
				json.put("UID", SocialNetworkManager.getInstance().getUserId());
				json.put("AccessToken", SocialNetworkManager.getInstance().getAccessToken());
				json.put("UserId", DatabaseManager.getInstance().getUserId());	
			}
			else if (login == SocialNetworkManager.CarBuzz)
			{
				json.put("UID", DatabaseManager.getInstance().getUserId());
				json.put("AccessToken", "");
				json.put("UserId", SocialNetworkManager.getInstance().getUserId());
			}

			
			data = json.toString();
		}
		catch (Exception e)
		{
			
		}
		
		String url = UIManager.getInstance().getString(R.string.server_url) + "AddCommentV2.aspx";
		DataConnection.getPostData(url, data);
	}
	
	/**
	 * Login callback: on success the still-open comment popup shows the keyboard; any other state
	 * closes the popup.
	 */
	public void socialNetworkMangerStateChanged(int state)
	{
		if (state == UserLogedIn)
		{
			newCommentView.showKeyboard();
		}
		else
		{
			UIManager.getInstance().setPopup(null);
			newCommentView = null;
		}
	}
	
	/**
	 * Keys mirror those the Hashtable constructor reads; ScrollOffset is the current vertical
	 * scroll, so restoring returns to the same position.
	 */
	@Override
	public Hashtable<String, Object> serializeView()
	{
		Hashtable<String, Object> dic = new Hashtable<String, Object>();
		dic.put("ScreenTitle", "Comments");
		dic.put("Tag", UIManager.CommentsView);
		
		dic.put("ArticleId", articleId);
		dic.put("Page", page);
		dic.put("Count", count);
		
		dic.put("CommentButton", commentButton);
		dic.put("ScrollOffset", getScrollY());		
		
		return dic;
	}
	
}
