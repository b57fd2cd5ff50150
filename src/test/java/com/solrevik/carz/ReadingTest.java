/*
 * Drives the running app through its reading paths against the seeded server: paging the main
 * screen and the category lists, opening articles, bookmarks, the brand feed, keywords, new
 * models, the gallery and sharing. It also checks MainArticleContainer and FlowLayout layout
 * directly, with no server. Most steps act through run, which taps texts, waits and checks the
 * screen, and the tests read state back through app and DatabaseManager. Buttons are found by
 * their index among the views of one class on the current screen, so each step depends on the
 * screen the step before left behind.
 */
package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevik.carz.data.ArticleObject;
import com.solrevik.carz.screens.ArticleContainer;
import com.solrevik.carz.screens.ChooseBrands;
import com.solrevik.carz.screens.ImageGallery;
import com.solrevik.carz.screens.MainArticleContainer;
import com.solrevik.carz.screens.MainScreen;
import com.solrevik.carz.screens.NewsButton;
import com.solrevik.carz.ui.ASynchImageView;
import com.solrevik.carz.ui.AsynchImageWithLoading;
import com.solrevik.carz.ui.FlowLayout;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.screens.ReviewsContainer;
import com.solrevik.carz.utils.AdView;
import com.solrevik.carz.utils.DatabaseManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * run, app and menu are not declared here; they come from AppTest.
 */
public class ReadingTest extends AppTest {
	private void openArticle(String name) throws Exception {
		// The tests wait for the gallery link as their sign that the article screen has finished
		// loading.
		run.tap(name);
		run.waitForText("See full gallery");
	}

	@Test
	public void mainScreenPagesByTenAndBackReturns() throws Exception {
		run.tap("Next 10");
		// One press of Next 10 from the first page leaves the main screen at index 20.
		assertEquals(20, ((MainScreen) app.getCurrentScreen()).getArticlesIndex());
		run.assertShows("!e-tron GT RS track day");
		// The first back press returns to the first page and is handled; the second finds no page
		// left to return to and reports false.
		assertTrue(app.backButtonPressed());
		run.assertShows("e-tron GT RS track day");
		assertFalse(app.backButtonPressed());
	}

	@Test
	public void articleShowsPagesTitleModelsTagsAndGallery() throws Exception {
		openArticle("Wrangler 4xe charging");
		// The tags line is matched as one text with newline separators, and the gallery link
		// carries the picture count of this article.
		run.assertShows("Published: December", "Wrangler 4xe charging", "More about the car, page two.", "Wrangler", "Tags: \nJeep\nHybrid", "See full gallery / 4 pics");
		run.tap("Jeep");
		// Tapping a tag that names a brand opens that brand's models screen.
		AppRun.waitFor(() -> run.screen().contains("Jeep Models"));
	}

	@Test
	public void topStoryTileOpensTheTopStory() throws Exception {
		// The first MainArticleContainer on the main screen is the top story tile.
		AppRun.click(run.all(MainArticleContainer.class).get(0));
		run.waitForText("See full gallery");
		run.assertShows("Malibu vs 3 Series");
	}

	@Test
	public void topStoryTitleCarriesTheLastWordOntoItsSecondLine() {
		ArticleObject article = new ArticleObject();
		// Two ten-letter words and a six-letter one, so that at 40 pixels wide the last word
		// cannot join the first line.
		article.Name = "aaaaaaaaaa bbbbbbbbbb cccccc";
		article.AllImages = "";
		// Child 1 of the container is its title view.
		View title = new MainArticleContainer(app, article).getChildAt(1);
		// An exact 40-pixel width with unbounded height lets the title take as many lines as it
		// needs.
		title.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		title.layout(0, 0, 40, title.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, title.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		title.draw(canvas);
		// The legacy shadow canvas records each drawText call, so the test reads back the text
		// drawn for each line.
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		assertEquals("aaaaaaaaaa bbbbbbbbbb ", drawn.getDrawnTextEvent(0).text);
		// The second line starts with the last word, cut to two letters and an ellipsis, so the
		// word was carried over and not split across lines.
		assertEquals("cc... ", drawn.getDrawnTextEvent(1).text);
	}

	@Test
	@Config(qualifiers = "+xhdpi")
	public void articleTextIsScaledOnceForTheScreenDensity() throws Exception {
		openArticle("Wrangler 4xe charging");
		// Under xhdpi the density is 2, so 36 and 24 pixels are 18 and 12 scaled once; scaling
		// twice would give 72 and 48.
		assertEquals(36f, ((TextView) run.find("Wrangler 4xe charging")).getTextSize(), 0.01f);
		assertEquals(24f, ((TextView) run.find("More about the car, page two.")).getTextSize(), 0.01f);
	}

	@Test
	public void flowLayoutMeasuresEveryLineAndAnyChild() {
		FlowLayout flow = new FlowLayout(app);
		for (int i = 0; i < 3; i++) {
			View child = new ImageView(app);
			child.setLayoutParams(new FlowLayout.LayoutParams(100, 20));
			flow.addView(child);
		}
		// AT_MOST 250 lets the layout report a width below the limit, so the measured width shows
		// what its rows actually need.
		int width = View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.AT_MOST);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Three 100-pixel children cannot share one row under 250, so the layout wraps and the
		// height covers more than one row.
		flow.measure(width, height);
		assertEquals(205, flow.getMeasuredWidth());
		assertEquals(45, flow.getMeasuredHeight());
		flow.setCenterContent(true);
		// The same view is measured again, so only the centring flag differs between the two
		// results.
		flow.measure(width, height);
		assertEquals(220, flow.getMeasuredWidth());
		assertEquals(45, flow.getMeasuredHeight());
	}

	@Test
	public void bookmarkToggleListAndDelete() throws Exception {
		openArticle("Wrangler 4xe charging");
		// On the article screen the second MaskedImageButton toggles the bookmark; the first opens
		// sharing.
		AppRun.click(run.all(MaskedImageButton.class).get(1));
		assertEquals("This article has added to your Favorites section", AppRun.dialogMessage());
		// Bookmarks are kept as a user-data string of article ids; 2041 is this article's id, as
		// the sharing test also shows.
		assertEquals("2041", DatabaseManager.getInstance().getUserData("Bookmarks"));
		menu("Bookmarks");
		run.assertShows("Wrangler 4xe charging");
		AppRun.click(run.all(MaskedImageButton.class).get(0));
		// View id 444 inside the first NewsButton row removes the bookmark, which empties the
		// stored string.
		AppRun.click(run.all(NewsButton.class).get(0).findViewById(444));
		assertEquals("", DatabaseManager.getInstance().getUserData("Bookmarks"));
		// A leading "!" lists a text the screen must no longer show.
		run.assertShows("!Wrangler 4xe charging");
	}

	@Test
	public void listsPageByTenWithBack() throws Exception {
		menu("First Look");
		run.assertShows("First Look", "Next 10", "Ford Mustang EcoBoost review");
		run.tap("Next 10");
		// The next page drops the first page's article and shows a later one; back returns to the
		// first page.
		run.assertShows("!Ford Mustang EcoBoost review", "Mustang Dark Horse review");
		assertTrue(app.backButtonPressed());
		run.assertShows("Ford Mustang EcoBoost review");
		menu("Electric");
		run.assertShows("Electric", "e-tron GT RS track day", "!Wrangler 4xe charging");
		menu("Popular");
		run.assertShows("Popular", "Mustang Dark Horse review");
	}

	@Test
	public void favouriteBrandsFeedFollowsTheChosenBrands() throws Exception {
		menu("My Brands");
		run.assertShows("You can follow your favorites brands feeds");
		// The first MaskedImageButton on the My Brands screen opens the brand list, the first
		// ListView on screen.
		AppRun.click(run.all(MaskedImageButton.class).get(0));
		ListView brands = run.all(ListView.class).get(0);
		AppRun.click(brands.getChildAt(0));
		// Row 6 is built straight from the adapter, because the list may have no child view for a
		// row that far down.
		brands.performItemClick(brands.getAdapter().getView(6, null, brands), 6, 6);
		run.tap("Close");
		// Only id 3 remains stored after both clicks, and the feed then holds that brand's
		// articles only.
		assertEquals("3", DatabaseManager.getInstance().getUserData("Favorites_Brands"));
		run.assertShows("Tesla Model Y price cut", "!Wrangler 4xe charging");
	}

	@Test
	public void browseAllOpensAKeyword() throws Exception {
		menu("Browse All");
		run.assertShows("Review", "Hybrid", "Electric", "Truck");
		run.tap("Truck");
		// A keyword opens a ReviewsContainer that lists only the articles carrying it.
		assertTrue(app.getCurrentScreen() instanceof ReviewsContainer);
		run.assertShows("Truck", "F-150 Lightning range test", "!e-tron GT RS track day");
	}

	@Test
	public void newModelsPopupOpensAModel() throws Exception {
		menu("New Models");
		run.assertShows("2027 Tesla Roadster", "2027 Ford Bronco Raptor");
		app.backButtonPressed();
		// Backing out of the popup must leave the current screen directly under the root view and
		// exactly one AdView.
		assertSame(app.getRootView(), app.getCurrentScreen().getParent());
		assertEquals(1, run.all(AdView.class).size());
		menu("New Models");
		run.tap("2027 Tesla Roadster");
		run.waitForText("All Photos");
		run.assertShows("The Tesla Roadster is a sports car.");
	}

	@Test
	public void galleryShowsThumbnailsAndSavesTheShownImage() throws Exception {
		openArticle("Wrangler 4xe charging");
		run.tap("See full gallery");
		android.widget.Gallery thumbnails = run.all(android.widget.Gallery.class).get(0);
		assertEquals(4, thumbnails.getAdapter().getCount());
		// The click passes no view; only the position matters to the gallery.
		thumbnails.performItemClick(null, 2, 2);
		// The last AsynchImageWithLoading on screen is the large image; its id is the position
		// shown.
		AsynchImageWithLoading main = run.all(AsynchImageWithLoading.class).get(run.all(AsynchImageWithLoading.class).size() - 1);
		AppRun.waitFor(() -> main.getDrawable() != null);
		assertEquals(2, main.getId());
		run.tap("Save");
		// The saved file is named after the title plus the shown position.
		assertEquals("Image saved to Pictures/Wrangler 4xe charging_2.jpg", AppRun.dialogMessage());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wrangler 4xe charging_2.jpg").length() > 0);
		// A gallery built directly with one image id and one empty entry.
		ImageGallery gallery = new ImageGallery(app, new java.util.ArrayList<String>(java.util.Arrays.asList("10901", "")), "Wrangler");
		android.widget.Gallery strip = AppRun.all(gallery, android.widget.Gallery.class).get(0);
		strip.performItemClick(null, 1, 1);
		// Clicking the empty second entry leaves the large image on position 0.
		assertEquals(0, AppRun.all(gallery, AsynchImageWithLoading.class).get(0).getId());
	}

	@Test
	public void articleAndPictureSharing() throws Exception {
		openArticle("Wrangler 4xe charging");
		AppRun.click(run.all(MaskedImageButton.class).get(0));
		// Item 1 of the share dialog mails the article through a chooser that wraps an ACTION_SEND
		// intent.
		shadowOf(AppRun.dialog()).clickOnItem(1);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Article: Wrangler 4xe charging", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		java.util.Calendar date = java.util.Calendar.getInstance();
		date.setTimeInMillis(DatabaseManager.getInstance().getArticles("2041").get("2041").Date);
		// Calendar.MONTH counts from 0, hence the + 1 in the article path.
		String path = "/news/" + date.get(java.util.Calendar.YEAR) + "/" + (date.get(java.util.Calendar.MONTH) + 1) + "/" + date.get(java.util.Calendar.DAY_OF_MONTH) + "/Wrangler-4xe-charging-7702041";
		// The text itself is the failure message, so a mismatch shows what was sent.
		assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)), String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains(path));
		// Clears the record of shown dialogs, so the next lookup gets the dialog this step opens.
		ShadowDialog.reset();
		AppRun.click(run.all(MaskedImageButton.class).get(0));
		shadowOf(AppRun.dialog()).clickOnItem(0);
		// Item 0 goes through FbDialog, whose stub cancels at once; the login status is then
		// expected to be 1.
		assertEquals(1, com.solrevik.carz.utils.SocialNetworkManager.getInstance().getLoginStatus());
		// The picture share button is the MaskedButton whose tag is the ASynchImageView it shares.
		View pictureShare = run.all(MaskedButton.class).stream().filter(b -> b.getTag() instanceof ASynchImageView).findFirst().get();
		// The picture must finish loading first, so that saving and mailing have a bitmap to use.
		AppRun.waitFor(() -> ((ASynchImageView) pictureShare.getTag()).getDrawable() != null);
		ShadowDialog.reset();
		AppRun.click(pictureShare);
		// Item 2 saves the picture and reports it in a toast, which can arrive after the click
		// returns, hence the wait.
		shadowOf(AppRun.dialog()).clickOnItem(2);
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved to Pictures/Wrangler_"));
		ShadowDialog.reset();
		AppRun.click(pictureShare);
		shadowOf(AppRun.dialog()).clickOnItem(1);
		mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Item 1 mails the picture with the file attached as a stream.
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
