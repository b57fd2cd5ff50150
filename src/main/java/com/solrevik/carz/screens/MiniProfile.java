/*
 * Builds a popup profile card for one user: a header with picture, name and comment count, two
 * tabs, and a scrolling area that shows either the user's recent article comments or their chosen
 * car models. The constructor lays out the fixed views and starts a background thread that fetches
 * the profile JSON. The result is posted back to the UI thread, where loadScreen builds the
 * comments and models views. Tab clicks swap which of those two views is the scroll view's child,
 * and they do nothing until both exist. Opened with UID 0, the card shows the signed-in user in
 * settings mode, where model rows can be removed.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.SocialNetworkManager;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiniProfile extends PopupView {

	private ScrollView scrollView;
	/**
	 * Sent as UID in the profile request and used in the Facebook picture URL; when the
	 * constructor receives 0 it holds the signed-in user's id instead.
	 */
	private long facebookUID;
	/**
	 * Picks the web-user picture URL over the Facebook one and sets WebUser=True or False in the
	 * profile request.
	 */
	private boolean isWebUser;
	private TextView name;
	private TextView numberOfComments;
	/**
	 * Built only by loadScreen, so this and models stay null until data arrives, which keeps
	 * toggleTabButton from doing anything.
	 */
	private FrameLayout comments;
	private LinearLayout models;
	private MaskedButton recent;
	private MaskedButton myCars;
	/**
	 * Starts on the comments tab, which matches the Recent button being styled active and
	 * loadScreen adding the comments view first.
	 */
	private int currentView = CommentsView;

	/**
	 * Tab ids are also set as the buttons' view ids, so a click handler can pass v.getId()
	 * straight to toggleTabButton.
	 */
	private static final int ModelsView = 2;

	private static final int CommentsView = 1;
	private static final int SelectedTabColor = Color.WHITE;
	private static final int TabColor = Color.rgb(255, 230, 152);
	/**
	 * These ids (111, 222, 333) are targets of RelativeLayout rules and differ from the tab ids 1
	 * and 2.
	 */
	private static final int UserImageId = 111;
	private static final int NameLabelId = UserImageId + 111;
	private static final int UserLayoutId = UserImageId + 222;
	/**
	 * True only for the signed-in user's own card; it changes the empty-state wording and wires
	 * the remove button on each model row.
	 */
	private boolean isSettings;

	public MiniProfile(final Context context, long fbUID, boolean isWebUser,
			Drawable userPicture, String facebookName) {
		super(context);
		this.isWebUser = isWebUser;

		// A UID of 0 means show the signed-in user.
		if (fbUID == 0) {
			this.facebookUID = SocialNetworkManager.getInstance().getUserId();
			// In that case the passed isWebUser flag is replaced by the login status, so the
			// picture URL and WebUser parameter follow the current session.
			this.isWebUser = SocialNetworkManager.getInstance()
					.getLoginStatus() == SocialNetworkManager.CarBuzz;
			isSettings = true;
		} else {
			this.facebookUID = fbUID;
		}

		RelativeLayout main = new RelativeLayout(context);
		main.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.addView(main);

		// Add user's name and picture
		RelativeLayout layout = new RelativeLayout(context);
		layout.setId(UserLayoutId);
		// Setup my layout
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) layout.getLayoutParams()).setMargins(
				FrameUtils.Padding, FrameUtils.Padding, FrameUtils.Padding, 0);
		layout.setBackgroundColor(Color.rgb(112, 139, 148));
		layout.setPadding(FrameUtils.Padding, FrameUtils.Padding, 0,
				FrameUtils.Padding);
		main.addView(layout);

		// User picture
		ASynchImageView user = new ASynchImageView(context);
		user.setId(UserImageId);
		user.setLayoutParams(new RelativeLayout.LayoutParams(FrameUtils
				.transaleDipToPixels(35), FrameUtils.transaleDipToPixels(35)));

		// The picture is downloaded only when the caller did not supply one. Otherwise the given
		// drawable is shown at once.
		if (userPicture == null) {
			// Start showing the image in my layout
			String url = "";
			if (this.isWebUser) {
				url = "http://media.example/nightmobile/cars/WebUsers/1.jpg";
			} else {
				url = "http://graph.facebook.com/" + facebookUID + "/picture";
			}

			user.startDownloadInBackground(url);
		} else {
			user.setImageDrawable(userPicture);
		}
		layout.addView(user);

		// Add the name
		this.name = new TextView(context);
		RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The name sits right of the picture and is top-aligned with it. These rules resolve
		// against UserImageId, so the picture must keep that id.
		layoutParms.addRule(RelativeLayout.RIGHT_OF, UserImageId);
		layoutParms.addRule(RelativeLayout.ALIGN_TOP, UserImageId);
		this.name.setLayoutParams(layoutParms);

		this.name.setTextSize(18);
		this.name.setTextColor(Color.BLACK);

		this.name.setPadding(FrameUtils.Padding, 0, 0, 0);

		// With a null name the label stays blank until loadScreen fills in the server's Name.
		if (facebookName != null) {
			name.setText(facebookName);
		}

		this.name.setId(NameLabelId);
		layout.addView(this.name);

		// Number of comments
		this.numberOfComments = new TextView(context);
		layoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The comment count goes under the name, which is why the name label gets NameLabelId
		// before layout.
		layoutParms.addRule(RelativeLayout.BELOW, NameLabelId);
		layoutParms.addRule(RelativeLayout.RIGHT_OF, UserImageId);
		this.numberOfComments.setLayoutParams(layoutParms);

		this.numberOfComments.setTextSize(12);
		this.numberOfComments.setTextColor(Color.rgb(215, 228, 232));

		this.numberOfComments.setPadding(FrameUtils.Padding, 0, 0, 0);

		layout.addView(this.numberOfComments);

		// Main view (comments/models)
		scrollView = new ScrollView(context);
		// The scroll area fills the space below the header. Its 33dip top margin leaves a band for
		// the tab row, which is anchored below the same header.
		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		((RelativeLayout.LayoutParams) scrollView.getLayoutParams())
				.setMargins(0, FrameUtils.transaleDipToPixels(33), 0, 0);
		((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(
				RelativeLayout.BELOW, UserLayoutId);
		scrollView.setFillViewport(true);
		scrollView.setBackgroundColor(Color
				.argb(0xFF, 0xBA, 0xC0, 0xC2));
		scrollView.setVerticalFadingEdgeEnabled(false);
		// The scroll view is added before the tab row, so the tabs draw on top of any overlap.
		main.addView(scrollView);

		// Tab buttons
		LinearLayout tabsLayout = new LinearLayout(context);
		tabsLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) tabsLayout.getLayoutParams()).setMargins(
				FrameUtils.Padding, 0, FrameUtils.Padding, 0);
		((RelativeLayout.LayoutParams) tabsLayout.getLayoutParams()).addRule(
				RelativeLayout.BELOW, UserLayoutId);
		// Each button has weight 0.5 against a sum of 1, so the two tabs split the row in half.
		tabsLayout.setWeightSum(1);
		main.addView(tabsLayout);

		recent = new MaskedButton(context);
		recent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		((LinearLayout.LayoutParams) recent.getLayoutParams()).setMargins(0, 0,
				1, 0);
		recent.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button_active);
		recent.setText("Recent");
		recent.setId(CommentsView);
		// Negative top padding lifts the label within the tab background.
		recent.setPadding(0, -FrameUtils.transaleDipToPixels(10), 0, 0);
		recent.setTextColor(Color.WHITE);
		recent.setTextSize(18);
		recent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the tab already shown is ignored inside toggleTabButton.
				toggleTabButton(v.getId());
			}
		});
		tabsLayout.addView(recent);

		myCars = new MaskedButton(context);
		myCars.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
		myCars.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button);
		myCars.setText("My Cars");
		myCars.setTextColor(TabColor);
		myCars.setPadding(0, -FrameUtils.transaleDipToPixels(10), 0, 0);
		myCars.setTextSize(18);
		myCars.setId(ModelsView);
		myCars.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentView != ModelsView) {
					toggleTabButton(v.getId());
				}
			}
		});
		tabsLayout.addView(myCars);

		// The network fetch runs off the UI thread; its result returns through downloadData's post
		// to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				downloadData();
			}
		}).start();
	}

	/**
	 * Makes the tab with this id look active and shows its view in the scroll view. It returns at
	 * once if loadScreen has not yet built both views or if that tab is already current.
	 */
	private void toggleTabButton(int id) {
		if (comments == null || models == null || id == currentView) {
			return;
		}

		if (id == ModelsView) {
			myCars.setTextColor(SelectedTabColor);
			myCars.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button_active);
			recent.setTextColor(TabColor);
			recent.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button);

			// The old child is removed before the new one is added because a ScrollView accepts
			// only one direct child; adding first would throw.
			scrollView.removeView(comments);
			scrollView.addView(models);

			currentView = id;
		} else {
			myCars.setTextColor(TabColor);
			myCars.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button);
			recent.setTextColor(SelectedTabColor);
			recent
					.setBackgroundResource(com.solrevik.carbuzz.R.drawable.tab_button_active);

			scrollView.removeView(models);
			scrollView.addView(comments);

			currentView = id;
		}
	}

	/**
	 * Runs on the worker thread and blocks on the request. The result is posted even when it is
	 * null, and loadScreen then leaves the screen untouched.
	 */
	private void downloadData() {
		// Get the JSon from the URL
		final byte[] data = DataConnection
				.getData(UIManager.getInstance().getString(R.string.server_url) + "GetUserProfile.aspx?UID="
						+ facebookUID + "&WebUser="
						+ ((isWebUser) ? "True" : "False"));

		// Update the UI
		UIManager.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadScreen(data);
			}
		});
	}

	/**
	 * Turns the profile JSON into the header text and the two tab views. It reads Name,
	 * TotalComments, a Comments array (Article_Id, Text) and a Likes array (ModelId, Type).
	 */
	private void loadScreen(byte[] data) {
		if (data != null) {
			Context context = getContext();

			JSONObject object = null;

			try {
				object = new JSONObject(new String(data));
			} catch (Exception ex) {
				return;
			}

			String userName = object.optString("Name");

			this.name.setText(userName);
			this.numberOfComments.setText("Comments: "
					+ object.optString("TotalComments"));
			// The comments view is a FrameLayout around a vertical list, so the list can be
			// stretched to fill in the empty case.
			this.comments = new FrameLayout(context);
			this.comments
					.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			// A layout for the comments
			LinearLayout commentsLayout = new LinearLayout(context);
			commentsLayout
					.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			commentsLayout.setOrientation(LinearLayout.VERTICAL);
			commentsLayout.setPadding(FrameUtils.Padding, 0,
					FrameUtils.Padding, 0);
			this.comments.addView(commentsLayout);

			// A strip one Padding high in the scroll background colour separates the tab row from
			// the first card.
			View empty = new View(getContext());
			empty.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					FrameUtils.Padding));
			empty.setBackgroundColor(Color.argb(
					0xFF, 0xBA, 0xC0, 0xC2));
			commentsLayout.addView(empty);

			JSONArray commentsArray = object.optJSONArray("Comments");
			if (commentsArray.length() != 0) {
				// Article ids are gathered into one comma-separated string so the database is
				// queried once. For example, ids 5 and 9 give "5,9," and the trailing comma is
				// dropped to leave "5,9".
				StringBuffer articleIds = new StringBuffer();

				for (int i = 0; i < commentsArray.length(); i++) {
					JSONObject jComment = commentsArray.optJSONObject(i);
					articleIds
							.append(jComment.optString("Article_Id") + ",");
				}

				articleIds.deleteCharAt(articleIds.length() - 1);

				// The articles come back keyed by their id string, matching
				// optString("Article_Id") in the lookup below.
				Hashtable<String, ArticleObject> articles = DatabaseManager
						.getInstance().getArticles(articleIds.toString());

				for (int i = 0; i < commentsArray.length(); i++) {
					JSONObject jComment = commentsArray.optJSONObject(i);

					ArticleObject article = articles.get(jComment
							.optString("Article_Id"));

					// A comment whose article is not in the local database shows nothing, not even
					// a name.
					if (article == null)
						continue;
					TextView articleName = new TextView(context);
					articleName
							.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));

					articleName.setTextSize(18);
					articleName.setTextColor(Color.BLACK);

					articleName.setPadding(FrameUtils.Padding,
							FrameUtils.Padding, 0, 0);
					articleName.getPaint().setFakeBoldText(true);
					articleName.setBackgroundColor(Color.WHITE);
					articleName.setText(article.Name);
					commentsLayout.addView(articleName);

					TextView comment = new TextView(context);
					comment.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					comment.setTextSize(16);
					comment.setPadding(FrameUtils.Padding, 0, 0,
							FrameUtils.Padding);
					comment.setBackgroundColor(Color.WHITE);
					comment.setTextColor(Color.rgb(0x99, 0xA2, 0xA2));
					comment.setText("\"" + jComment.optString("Text") + "\"");
					commentsLayout.addView(comment);

					// Add the triangle
					if (i != commentsArray.length() - 1) {
						ImageView trian = new ImageView(getContext());
						trian.setImageBitmap(CarsView.getSectionDivider());
						trian.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								FrameUtils.transaleDipToPixels(24)));
						trian.setScaleType(ImageView.ScaleType.FIT_XY);
						commentsLayout.addView(trian);
					}
				}

				// A matching spacer closes the list so the last card does not touch the bottom
				// edge.
				empty = new View(getContext());
				empty.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						FrameUtils.Padding));
				empty.setBackgroundColor(Color.argb(
						0xFF, 0xBA, 0xC0, 0xC2));
				commentsLayout.addView(empty);

			} else {

				// No comments yet dude

				commentsLayout
						.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));

				TextView noComments = new TextView(context);

				noComments
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
				((LinearLayout.LayoutParams) noComments.getLayoutParams())
						.setMargins(0, 0, 0, FrameUtils.Padding);
				noComments.setTextColor(Color.BLACK);

				noComments.setBackgroundColor(Color.WHITE);
				noComments.setTextSize(20);
				noComments.setGravity(Gravity.CENTER);
				// Settings mode speaks to the user directly; otherwise the message uses the Name
				// the server returned.
				if (isSettings) {
					noComments
							.setText("You have no previous comments, Participate in discussions on each article by posting a comment");
				} else {
					noComments.setText(userName + " has no comments yet");
				}
				commentsLayout.addView(noComments);
			}
			// Comments become the scroll view's first child, consistent with currentView starting
			// at CommentsView.
			scrollView.addView(this.comments);

			// Configure the models
			this.models = new LinearLayout(context);
			models.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			models.setOrientation(LinearLayout.VERTICAL);

			// This spacer either heads the empty-state layout or heads the list of model rows.
			View empty2 = new View(
					getContext());
			empty2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					FrameUtils.Padding));
			empty2.setBackgroundColor(Color
					.argb(0xFF, 0xBA, 0xC0, 0xC2));

			JSONArray jModels = object.optJSONArray("Likes");

			// Check if they're any models in the list
			if (jModels.length() == 0) {
				LinearLayout noModelsLayout = new LinearLayout(context);
				noModelsLayout
						.setLayoutParams(new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
				noModelsLayout.setOrientation(LinearLayout.VERTICAL);
				noModelsLayout.setPadding(FrameUtils.Padding, 0,
						FrameUtils.Padding, 0);
				models.addView(noModelsLayout);
				noModelsLayout.addView(empty2);

				TextView noModels = new TextView(context);

				noModels
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
				((LinearLayout.LayoutParams) noModels.getLayoutParams())
						.setMargins(0, 0, 0, FrameUtils.Padding);
				noModels.setBackgroundColor(Color.WHITE);
				noModels.setTextColor(Color.BLACK);
				noModels.setTextSize(20);
				noModels.setGravity(Gravity.CENTER);
				if (isSettings) {
					noModels
							.setText("You haven't chosen your rides yet. You can do this by choosing a model from the manufacture's page.");
				} else {
					noModels
							.setText(userName + " has not chosen their cars yet");
				}
				noModelsLayout.addView(noModels);
			} else {
				models.addView(empty2);

				for (int i = 0; i < jModels.length(); i++) {
					JSONObject jModel = jModels.optJSONObject(i);

					// Type is read as a string and parsed. It sets the row's badge and is sent
					// again when the like is removed.
					final int type = Integer.parseInt(jModel.optString("Type"));
					final ModelObject model = DatabaseManager.getInstance()
							.getModel(
									Integer.parseInt(jModel
											.optString("ModelId")));

					// Models missing from the local database are skipped.
					if (model == null)
						continue;

					final ModelListObject modelObject = new ModelListObject(
							context, model, 3);
					((LinearLayout.LayoutParams) modelObject.getLayoutParams())
							.setMargins(FrameUtils.Padding, 0,
									FrameUtils.Padding, 0);

					modelObject.addBadge(type);

					// In settings mode the row's settings button removes the like in three steps:
					// a background server update, removing the row from the list, and deleting the
					// local like entry.
					if (isSettings) {
						modelObject.getSettingsButton().setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										updateStatusToServer(type, model.Id);

										models.removeView(modelObject);
										DatabaseManager.getInstance()
												.removeModelFromLikeList(
														model.Id, type);
									}
								});
					}
					// Tapping a row opens that model's screen.
					modelObject.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							UIManager.getInstance().switchToModelView(model,
									false);
						}
					});
					models.addView(modelObject);
				}
			}
			// The closing spacer is added in both the empty and the filled case, after everything
			// else in the models view.
			View empty3 = new View(
					getContext());
			empty3.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					FrameUtils.Padding));
			empty3.setBackgroundColor(Color
					.argb(0xFF, 0xBA, 0xC0, 0xC2));
			models.addView(empty3);
		}
	}

	/**
	 * Sends the removal in a fire-and-forget thread and ignores the response. It always sends
	 * Value=False, uses the signed-in user's id rather than facebookUID, and sends UserType 1 for
	 * a Facebook login and 2 otherwise.
	 */
	private void updateStatusToServer(final int type, final int modelId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Remove the like on the server
				DataConnection
						.getData(UIManager.getInstance().getString(R.string.server_url) + "UpdateLikeStatus.aspx?UID="
								+ SocialNetworkManager.getInstance()
										.getUserId()
								+ "&Model="
								+ modelId
								+ "&Value=False&Type="
								+ type
								+ "&UserType="
								+ ((SocialNetworkManager.getInstance()
										.getLoginStatus() == SocialNetworkManager.Facebook) ? "1"
										: "2"));
			}
		}).start();
	}
}
