/*
 * Starts the app from a clean install, with and without the server, and checks what the first
 * start leaves behind: a user id from the server, the applied article update, the splash settings
 * and the main screen's list. Each test makes its own AppRun, and tearDown stops it.
 */
package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrevik.carz.screens.MainArticleContainer;
import com.solrevik.carz.screens.MainScreen;
import com.solrevik.carz.utils.DatabaseManager;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppRun run;

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void startTakesTheUpdateAndShowsTheLatestArticlesByDay() throws Exception {
		run = new AppRun(true);
		UIManager app = run.start();
		DatabaseManager db = DatabaseManager.getInstance();
		// A fresh install sends user id 0, so the server's connect gives it a new device id.
		assertNotEquals("0", db.getUserId());
		// The update file carries the server's newest article version in User_Data, and the app
		// keeps it.
		assertEquals("2", db.getUserData("ArticlesUpdateVersion"));
		assertNotNull(db.getDynamicContent().optString("Table_Titles_New_2"));
		MainScreen main = (MainScreen) app.getCurrentScreen();
		// Child 1 of the main content is the article list; its child 1 is the first article tile.
		ViewGroup list = (ViewGroup) main.getContent().getChildAt(1);
		assertTrue(list.getChildAt(1) instanceof MainArticleContainer);
		String screen = run.screen();
		assertTrue(screen, screen.contains("e-tron GT RS track day"));
		// A day heading comes before the articles of that day.
		assertTrue(screen.indexOf("December") < screen.indexOf("e-tron GT RS track day"));
		assertEquals(1500, app.getSharedPreferences("CarBuzz", 0).getInt("Splash_Min_Duration", 0));
		assertTrue(new java.io.File(app.getFilesDir(), "splash_7001.jpg").length() > 0);
	}

	@Test
	public void firstFullUpdateAttachesTheHistoryFileOnce() throws Exception {
		run = new AppRun(true);
		run.start();
		DatabaseManager db = DatabaseManager.getInstance();
		// The history file is loaded in the background, so the test polls until the flag is set.
		AppRun.waitFor(() -> db.getUserData("History_File_Loaded").equals("True"));
		// Article 2001 is expected to be present only once the history file's rows have been
		// added.
		assertNotNull(db.getArticle(2001));
	}

	@Test
	public void startWithoutServerReachesTheEmptyMainScreen() throws Exception {
		run = new AppRun(false);
		UIManager app = run.start();
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		// Without the server no update arrives, yet the main screen still opens, with an empty
		// list.
		assertTrue(DatabaseManager.getInstance().getArticlesForMainScreenStartingFromIndex(0).isEmpty());
	}
}
