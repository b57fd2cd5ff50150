package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.solrevik.carz.screens.ArticleContainer;
import com.solrevik.carz.screens.ChooseBrands;
import com.solrevik.carz.screens.ImageGallery;
import com.solrevik.carz.screens.MainArticleContainer;
import com.solrevik.carz.screens.MainScreen;
import com.solrevik.carz.screens.NewsButton;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.screens.ReviewsContainer;
import com.solrevik.carz.utils.DatabaseManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private AppRun run;
	private UIManager app;

	@Before
	public void setUp() throws Exception {
		ShadowDialog.reset();
		run = new AppRun(true);
		app = run.start();
	}

	@After
	public void tearDown() {
		run.stop();
	}

	private void openArticle(String name) throws Exception {
		run.tap(name);
		run.waitForText("See full gallery");
	}

	private void menu(String entry) throws Exception {
		run.tap("Cars");
		run.tap(entry);
	}

	@Test
	public void mainScreenPagesByTenAndBackReturns() throws Exception {
		run.tap("Next 10");
		assertEquals(20, ((MainScreen) app.getCurrentScreen()).getArticlesIndex());
		run.assertShows("!e-tron GT RS track day");
		assertTrue(app.backButtonPressed());
		run.assertShows("e-tron GT RS track day");
		assertFalse(app.backButtonPressed());
	}

	@Test
	public void articleShowsPagesTitleModelsTagsAndGallery() throws Exception {
		openArticle("Wrangler 4xe charging");
		run.assertShows("Published: December", "Wrangler 4xe charging", "More about the car, page two.", "Wrangler", "Tags: \nJeep\nHybrid", "See full gallery / 4 pics");
		run.tap("Jeep");
		AppRun.waitFor(() -> run.screen().contains("Jeep Models"));
	}

	@Test
	public void topStoryTileOpensTheTopStory() throws Exception {
		AppRun.click(run.all(MainArticleContainer.class).get(0));
		run.waitForText("See full gallery");
		run.assertShows("Malibu vs 3 Series");
	}

	@Test
	public void bookmarkToggleListAndDelete() throws Exception {
		openArticle("Wrangler 4xe charging");
		AppRun.click(run.all(MaskedImageButton.class).get(1));
		assertEquals("This article has added to your Favorites section", AppRun.dialogMessage());
		assertEquals("2029", DatabaseManager.getInstance().getUserData("Bookmarks"));
		menu("Bookmarks");
		run.assertShows("Wrangler 4xe charging");
		AppRun.click(run.all(MaskedImageButton.class).get(0));
		AppRun.click(run.all(NewsButton.class).get(0).findViewById(444));
		assertEquals("", DatabaseManager.getInstance().getUserData("Bookmarks"));
		run.assertShows("!Wrangler 4xe charging");
	}
}
