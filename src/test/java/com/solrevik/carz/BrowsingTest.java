/*
 * Tests how the app moves through its screens against the server: the Cars menu, brand and model
 * pages, trims and the comparison basket, the research filters, back and the history list, the
 * start-up message and the ad strips. Each test starts on the main screen that AppTest gives it.
 */
package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.solrevik.carz.screens.ManufactureContainer;
import com.solrevik.carz.screens.ManufacturesList;
import com.solrevik.carz.screens.MainScreen;
import com.solrevik.carz.screens.ModelContainer;
import com.solrevik.carz.screens.ReviewsContainer;
import com.solrevik.carz.screens.TrimsBasket;
import com.solrevik.carz.utils.AdView;
import com.solrevik.carz.utils.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BrowsingTest extends AppTest {
	/**
	 * Opens the brand, then its models list, whose header shows count, then the model, and waits
	 * for the trims header.
	 */
	private void model(String brand, String model, int count) throws Exception {
		run.tap("Cars");
		run.tap(brand);
		run.tap(brand + " Models / " + count);
		run.tap(model);
		run.waitForText("Trims / ");
	}

	/**
	 * The text of the first shown AdView, or "" when the screen has none.
	 */
	private String ad() {
		java.util.List<AdView> ads = run.all(AdView.class);
		return ads.isEmpty() ? "" : ads.get(0).getText().toString();
	}

	@Test
	public void carsMenuListsBrandsAndEntriesAndCloses() throws Exception {
		org.json.JSONObject content = DatabaseManager.getInstance().getDynamicContent();
		Object titles = content.get("Table_Titles_New_2");
		// Clears the static dataSource of ManufacturesList so the next menu is built again from
		// the dynamic content.
		java.lang.reflect.Field tree = ManufacturesList.class.getDeclaredField("dataSource");
		tree.setAccessible(true);
		tree.set(null, null);
		// "[{" is not valid JSON, so the menu opens without brands; the second tap on Cars closes
		// it.
		DatabaseManager.getInstance().setDynamicContent(content.put("Table_Titles_New_2", "[{"));
		run.tap("Cars");
		run.assertShows("!Chevrolet");
		run.tap("Cars");
		// With the real titles back, the checks below expect the brands again, so a menu built
		// from the bad titles must not be kept.
		DatabaseManager.getInstance().setDynamicContent(content.put("Table_Titles_New_2", titles));
		run.tap("Cars");
		assertEquals(1, run.all(ManufacturesList.class).size());
		ManufacturesList menu = run.all(ManufacturesList.class).get(0);
		AppRun.click(AppRun.find(menu, "European Brands", true));
		AppRun.waitFor(() -> AppRun.find(menu, "Audi", true) != null);
		String shown = AppRun.texts(menu);
		// The whole menu text in order, with the New and Popular labels right after their brand
		// names.
		assertTrue(shown, shown.contains("US Brands\nChevrolet\nFord\nNew\nJeep\nNew\nTesla\nEuropean Brands\nAudi\nNew\nBMW\nNew\nVolvo\nPopular"));
		run.assertShows("Research", "Settings", "About");
		AppRun.click(AppRun.find(menu, "Audi", true));
		assertTrue(app.getCurrentScreen() instanceof ManufactureContainer);
		run.assertShows("Audi Models / 2");
		run.tap("Cars");
		run.tap("Cars");
		// Two taps open and then close the menu, so no ManufacturesList stays on screen.
		assertEquals(0, run.all(ManufacturesList.class).size());
		run.tap("Cars");
		// Back with the menu open closes it and reports the press as handled.
		assertTrue(app.backButtonPressed());
		assertEquals(0, run.all(ManufacturesList.class).size());
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
	}

	@Test
	public void brandPageShowsModelsArticlesAndViewAll() throws Exception {
		run.tap("Cars");
		run.tap("Ford");
		// View All opens the brand's reviews, where the Mustang EcoBoost review must be absent and
		// the Mustang Dark Horse review present.
		run.assertShows("Ford Models / 4", "View All", "Ford Mustang EcoBoost review");
		run.tap("View All");
		assertTrue(app.getCurrentScreen() instanceof ReviewsContainer);
		run.assertShows("Ford", "!Ford Mustang EcoBoost review", "Mustang Dark Horse review");
		app.backButtonPressed();
		run.tap("Ford Models / 4");
		run.assertShows("Bronco Raptor", "Explorer", "F-150", "Mustang");
	}

	@Test
	public void modelPageShowsLikesPhotosTrimsSameClassAndNews() throws Exception {
		model("Ford", "Mustang", 4);
		// Waits until some shown text is "3" or begins with it.
		AppRun.waitFor(() -> run.find("3") != null);
		run.assertShows("Mustang", "All Photos / 4 pics", "The Ford Mustang is a sports car.", "Trims / 3", "Same Class / 2", "News", "Mustang Dark Horse review");
		run.tap("Same Class / 2");
		run.assertShows("Corvette", "Roadster");
	}

	@Test
	public void trimsGoIntoTheComparisonBasketAndOut() throws Exception {
		model("Ford", "Mustang", 4);
		run.tap("Trims / 3");
		run.assertShows("Base", "Engine\n5.0L V8 ", "Sport", "Limited", "Manual (8-speed)", "450/6000 rpm", "MSRP\n$36,000");
		// The buttons with id 3 are the basket buttons of the trims, in list order.
		java.util.List<Button> baskets = run.all(Button.class).stream().filter(b -> b.getId() == 3).collect(java.util.stream.Collectors.toList());
		AppRun.click(baskets.get(0));
		AppRun.click(baskets.get(1));
		assertEquals(2, DatabaseManager.getInstance().getTrimsBasketCount());
		// Pressing the second trim's button twice takes it out and puts it back, so the label
		// still reads 2 trims.
		AppRun.click(baskets.get(1));
		AppRun.click(baskets.get(1));
		run.tap("Close");
		run.assertShows("Comparison / 2 trims");
		run.tap("Comparison / 2 trims");
		assertEquals(1, run.all(TrimsBasket.class).size());
		run.assertShows("Mustang", "Base", "Sport", "MSRP");
		// The first basket button inside the comparison removes that trim, leaving 1 trim and the
		// singular label.
		AppRun.click(run.all(Button.class).stream().filter(b -> b.getId() == 3).findFirst().get());
		assertEquals(1, DatabaseManager.getInstance().getTrimsBasketCount());
		run.tap("Close");
		run.assertShows("Comparison / 1 trim");
	}

	@Test
	public void researchCountsResultsAndLeadsBackFromAModel() throws Exception {
		run.tap("Cars");
		run.tap("Research");
		// The results label is compared before and after each filter: Electric gives 3, and adding
		// the brand Tesla narrows it to 2.
		String before = ((Button) run.find("Results (")).getText().toString();
		run.tap("Electric");
		String electric = ((Button) run.find("Results (")).getText().toString();
		assertNotEquals(before, electric);
		assertEquals("Results (3)", electric);
		run.tap("Brands");
		run.tap("Tesla");
		assertEquals("Results (2)", ((Button) run.find("Results (")).getText().toString());
		run.tap("Results (2)");
		run.assertShows("Tesla Model 3", "Tesla Model Y", "!Audi e-tron GT", "!Mustang");
		run.tap("Tesla Model 3");
		// A model opened from the results shows a "Search Results / 2" link, which leads back to
		// research with the same count.
		run.waitForText("Search Results / 2");
		run.tap("Search Results / 2");
		run.assertShows("Results (2)");
	}

	@Test
	public void backClosesPopupThenMenuThenPagesThenHistoryAndTheHistoryList() throws Exception {
		model("Ford", "Mustang", 4);
		run.tap("Trims / 3");
		// Back first closes the trims popup and leaves the model page current.
		assertTrue(app.backButtonPressed());
		assertTrue(app.getCurrentScreen() instanceof ModelContainer);
		// A long press on Back opens the history list, which shows Ford above Home.
		run.find("Back").performLongClick();
		AppRun.waitFor(() -> true);
		run.assertShows("Ford\nHome");
		ListView list = run.all(ListView.class).get(0);
		// Taps the first row and then the last; the model page must still be current afterwards.
		AppRun.click(list.getChildAt(0));
		AppRun.click(list.getChildAt(list.getChildCount() - 1));
		assertTrue(app.getCurrentScreen() instanceof ModelContainer);
		run.tap("Ford");
		assertTrue(app.getCurrentScreen() instanceof ManufactureContainer);
		run.tap("Cars");
		// One back press here leaves no menu and MainScreen current.
		assertTrue(app.backButtonPressed());
		assertEquals(0, run.all(ManufacturesList.class).size());
		assertTrue(app.getCurrentScreen() instanceof MainScreen);
		// After Next 10 on the main screen, back returns to the first page with the e-tron story,
		// and one more back has nothing left and returns false.
		run.tap("Next 10");
		assertTrue(app.backButtonPressed());
		run.assertShows("e-tron GT RS track day");
		assertFalse(app.backButtonPressed());
	}

	@Test
	public void serverMessageShowsOnceAndLinksToItsModel() throws Exception {
		// Starts again with a server whose Message_Active setting is 1 before the app starts, so
		// the message dialog appears at launch.
		run.stop();
		run = new AppRun(true);
		run.server.execute("UPDATE Settings SET Value = '1' WHERE Name = 'Message_Active'");
		app = run.start();
		android.app.AlertDialog message = AppRun.dialog();
		assertEquals("See the new Corvette", String.valueOf(shadowOf(message).getMessage()));
		// The positive button opens the linked model, and user data records version "1" so that
		// the message shows only once.
		message.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		assertTrue(app.getCurrentScreen() instanceof ModelContainer);
		assertEquals("1", DatabaseManager.getInstance().getUserData("One_Time_Message_Version"));
	}

	@Test
	public void adsFollowTheLocationAndTargetedBrand() throws Exception {
		// Each screen asks for its own location: the menu and Settings show no ad, and Tesla's
		// page gets a different location from Ford's.
		assertEquals("Ad (1)", ad());
		run.tap("Cars");
		assertEquals("", ad());
		run.tap("Ford");
		assertEquals("Ad (7)", ad());
		run.tap("Cars");
		run.tap("Tesla");
		assertEquals("Ad (2)", ad());
		run.tap("Cars");
		run.tap("Settings");
		assertEquals("", ad());
	}
}
