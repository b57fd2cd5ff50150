/*
 * Gives each test a fresh AppRun with the server started and the app on its main screen, and stops
 * the server afterwards.
 */
package com.solrevik.carz;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app started against the server replacement before each test, on a screen tall enough for its menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1600dp")
public abstract class AppTest {
	protected AppRun run;
	protected UIManager app;

	@Before
	public void setUp() throws Exception {
		// Drops the dialogs an earlier test left, so dialog lookups see only this test's.
		ShadowDialog.reset();
		run = new AppRun(true);
		app = run.start();
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** Opens the Cars menu and taps one of its entries. */
	protected void menu(String entry) throws Exception {
		run.tap("Cars");
		run.tap(entry);
	}
}
