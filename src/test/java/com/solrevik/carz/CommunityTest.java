/*
 * Tests the community parts against the server: paging and posting comments, registering and
 * signing in to an own account, a declined network sign-in, dream-car and ride likes with their
 * limits, the Buzz Score ranking, behaviour when the server is down or answers with an error page,
 * settings, and profiles. Results are checked both on screen and by asking the server directly
 * over HTTP.
 */
package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrevik.carz.screens.CarBuzzLogin;
import com.solrevik.carz.screens.MainArticleContainer;
import com.solrevik.carz.screens.MiniProfile;
import com.solrevik.carz.screens.ModelListObject;
import com.solrevik.carz.screens.SingleCommentView;
import com.solrevik.carz.screens.WebViewPopup;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.ui.masked.MaskedImageButton;
import com.solrevik.carz.utils.DataConnection;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.SocialNetworkManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CommunityTest extends AppTest {
	/**
	 * Base address for direct requests that read back what the server stored.
	 */
	private static final String Server = "http://127.0.0.1:8099/Cars/";
	/** Opens the top story and the comments of its first page, whose bubble shows count. */
	private void openComments(String count) throws Exception {
		// Opens the first MainArticleContainer, waits for its gallery link, taps the comment
		// bubble and waits for the first page of ten comments.
		AppRun.click(run.all(MainArticleContainer.class).get(0));
		run.waitForText("See full gallery");
		run.tap(count);
		run.waitForText("Add Comment");
		AppRun.waitFor(() -> run.all(SingleCommentView.class).size() == 10);
	}

	private void chooseNetwork(int which) throws Exception {
		// Picks a row of the network chooser; in these tests row 0 leaves the user signed out and
		// row 1 opens the CarBuzzLogin dialog.
		shadowOf(AppRun.dialog()).clickOnItem(which);
		AppRun.waitFor(() -> true);
	}

	private Dialog loginDialog() throws Exception {
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CarBuzzLogin);
		return ShadowDialog.getLatestDialog();
	}

	private String login(Dialog dialog, String name, String password, String mail) throws Exception {
		// The fields in order are name, password and, on the registration form, mail.
		java.util.List<EditText> fields = AppRun.all(dialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(name);
		fields.get(1).setText(password);
		if (mail != null)
			fields.get(2).setText(mail);
		String before = AppRun.texts(dialog.getWindow().getDecorView());
		AppRun.click(AppRun.find(dialog.getWindow().getDecorView(), "Login", true));
		// A message shows as changed dialog text, so this waits for that or for the dialog to
		// close; a closed dialog means the login went through and gives "".
		AppRun.waitFor(() -> !dialog.isShowing() || !AppRun.texts(dialog.getWindow().getDecorView()).equals(before));
		return dialog.isShowing() ? AppRun.texts(dialog.getWindow().getDecorView()) : "";
	}

	@Test
	public void commentsPageByTenAndAPostedCommentShowsAndReachesTheServer() throws Exception {
		// 13 comments: ten on the first page and three more after Next 10.
		openComments("13");
		run.tap("Next 10");
		AppRun.waitFor(() -> run.all(SingleCommentView.class).size() == 13);
		run.tap("Add Comment");
		assertEquals("Choose network", String.valueOf(shadowOf(AppRun.dialog()).getTitle()));
		// When no one is signed in the chooser appears, and declining leaves the comment screen as
		// it was.
		chooseNetwork(0);
		run.assertShows("Add Comment");
		AppRun.signedInAs("Dana", 1);
		// The reset makes the account manager read the account just written, so Add Comment now
		// opens the editor.
		AppRun.resetAccount();
		run.tap("Add Comment");
		EditText text = run.all(EditText.class).get(0);
		text.setText("Hi");
		// Post stays disabled for the short text "Hi" and becomes usable for a longer one.
		assertFalse(run.find("Post").isEnabled());
		text.setText("Great car!");
		run.tap("Post");
		// The new comment shows at once with "Just Now", and back shows the bubble count risen to
		// 14.
		run.assertShows("Great car!", "Just Now");
		app.backButtonPressed();
		run.assertShows("14");
		// The server's first comments page must come to contain the text, which shows the post was
		// sent.
		AppRun.waitFor(() -> new String(DataConnection.getData(Server + "GetComments.aspx?id=2044&Page=0&From=1")).contains("Great car!"));
	}

	@Test
	public void aCommentPostedOnAPageOfTenKeepsTheOldestReachable() throws Exception {
		// Removes the three newest comments of page 0, so exactly ten remain and Next 10 is
		// absent.
		run.server.execute("DELETE FROM Comments WHERE Id IN (SELECT Id FROM Comments WHERE Article_Id = 2044 AND Page = 0 ORDER BY Id DESC LIMIT 3)");
		AppRun.signedInAs("Dana", 1);
		AppRun.resetAccount();
		openComments("10");
		assertNull(run.find("Next 10"));
		run.tap("Add Comment");
		run.all(EditText.class).get(0).setText("Great car!");
		run.tap("Post");
		AppRun.waitFor(() -> new String(DataConnection.getData(Server + "GetComments.aspx?id=2044&Page=0&From=1")).contains("Great car!"));
		app.backButtonPressed();
		// After the post the bubble reads 11, and the oldest comment must still be reachable on
		// the second page.
		run.tap("11");
		run.waitForText("Next 10");
		run.tap("Next 10");
		AppRun.waitFor(() -> run.all(SingleCommentView.class).size() == 11);
		run.assertShows("Comment 1 on this story");
	}

	private static void assertShown(String expected, String shown) {
		assertTrue(shown, shown.contains(expected));
	}

	@Test
	public void ownAccountMessagesRegistrationAndSignIn() throws Exception {
		menu("Settings");
		run.tap("Please Login");
		chooseNetwork(1);
		Dialog dialog = loginDialog();
		// Each attempt leaves the dialog open with a message: empty name, empty password, then a
		// wrong password.
		assertShown("Please enter your name", login(dialog, "", "", null));
		assertShown("Please enter your password", login(dialog, "Dana", "", null));
		assertShown("Your name or password was entered incorrectly.", login(dialog, "Dana", "wrong", null));
		// The "Don't have" link switches the dialog to registration, which adds the mail field.
		AppRun.click(AppRun.find(dialog.getWindow().getDecorView(), "Don't have", false));
		// Registration refuses a name, and then a mail, that the server already holds, and then
		// accepts Sam.
		assertShown("The name is already in the system.", login(dialog, "Dana", "pw", "new@example.com"));
		assertShown("The Email address is already in the system.", login(dialog, "Sam", "pw", "dana@example.com"));
		assertTrue(login(dialog, "Sam", "pw", "sam@example.com").isEmpty());
		AppRun.waitFor(() -> SocialNetworkManager.getInstance().getLoginStatus() == 3);
		assertEquals("Sam", SocialNetworkManager.getInstance().getUserName());
		run.waitForText("Logout");
		run.tap("Logout");
		run.tap("Please Login");
		chooseNetwork(1);
		// After logging out, Dana signs in with her password, and her likes then arrive from the
		// server in the local database.
		assertEquals("", login(loginDialog(), "Dana", "secret", null));
		AppRun.waitFor(() -> DatabaseManager.getInstance().isUserLike(104, 2));
		assertTrue(DatabaseManager.getInstance().isUserLike(101, 1));
	}

	@Test
	public void facebookSignInDeclinesAndEveryCallerCancels() throws Exception {
		menu("Settings");
		run.tap("Please Login");
		chooseNetwork(0);
		run.assertShows("Please Login");
		run.tap("Cars");
		run.tap("Tesla");
		run.tap("Tesla Models / 3");
		run.tap("Model 3");
		run.waitForText("I want this");
		// Clears earlier dialogs so chooseNetwork waits for the chooser this tap opens.
		ShadowDialog.reset();
		run.tap("I want this");
		chooseNetwork(0);
		// The decline stores no like and leaves the login status at 1.
		assertFalse(DatabaseManager.getInstance().isUserLike(107, 2));
		assertEquals(1, SocialNetworkManager.getInstance().getLoginStatus());
	}

	@Test
	public void likesNeedSignInKeepTheLimitsAndTellTheServer() throws Exception {
		AppRun.signedInAs("Lee", 2);
		run.tap("Cars");
		run.tap("Chevrolet");
		run.tap("Chevrolet Models / 3");
		run.tap("Corvette");
		run.waitForText("I want this");
		run.tap("I want this");
		// Each tap shows a message; dialogMessage reads it and closes the dialog, so the next read
		// gets the next tap's dialog.
		assertEquals("You have just added this car as your dream car", AppRun.dialogMessage());
		assertTrue(DatabaseManager.getInstance().isUserLike(104, 2));
		run.tap("My ride");
		assertEquals("You have just added this car as your 'Ride'", AppRun.dialogMessage());
		// The ride reaches the server profile as model 104 with type 1.
		AppRun.waitFor(() -> new String(DataConnection.getData(Server + "GetUserProfile.aspx?WebUser=True&UID=2")).contains("{\"ModelId\":\"104\",\"Type\":\"1\"}"));
		run.tap("My ride");
		assertEquals("You have just removed this car from your 'Rides' list", AppRun.dialogMessage());
		// With rides 101 and 102 stored directly, adding this car as a ride is refused.
		DatabaseManager.getInstance().addToLikeList(101, 1);
		DatabaseManager.getInstance().addToLikeList(102, 1);
		run.tap("My ride");
		assertEquals("You have reached the maximum you can choose as your 'Ride'", AppRun.dialogMessage());
		run.tap("I want this");
		assertEquals("You have just removed this car as your dream car", AppRun.dialogMessage());
		DatabaseManager.getInstance().addToLikeList(101, 2);
		DatabaseManager.getInstance().addToLikeList(102, 2);
		run.tap("I want this");
		assertEquals("You have just added this car as your dream car", AppRun.dialogMessage());
	}

	@Test
	public void buzzScoreRanksElevenModelsOnTwoPagesAndOpensThem() throws Exception {
		// Leaves eleven active models, so the ranking fills one page of ten and a second page.
		run.server.execute("UPDATE Models SET Active = 0 WHERE Model_Id > 111");
		menu("Buzz Score");
		AppRun.waitFor(() -> run.find("Next 10") != null);
		String screen = run.screen();
		// Corvette must rank above Mustang, with "4" shown just before its name.
		assertTrue(screen, screen.indexOf("Chevrolet Corvette") < screen.indexOf("Ford Mustang"));
		assertTrue(screen.contains("4\nChevrolet Corvette"));
		run.assertShows("!BMW X5");
		run.tap("Next 10");
		run.assertShows("!Chevrolet Corvette", "BMW X5");
		assertTrue(app.backButtonPressed());
		run.tap("Chevrolet Corvette");
		run.waitForText("Trims / ");
		run.assertShows("Corvette");
		app.backButtonPressed();
		// Back on the ranking, the only image button opens a WebViewPopup.
		AppRun.waitFor(() -> run.all(android.widget.ImageButton.class).size() == 1);
		AppRun.click(run.all(android.widget.ImageButton.class).get(0));
		assertTrue(run.all(WebViewPopup.class).size() == 1);
		app.backButtonPressed();
		run.tap("Next 10");
		run.find("Back").performLongClick();
		AppRun.waitFor(() -> true);
		run.tap("Home");
		assertTrue(app.getCurrentScreen() instanceof com.solrevik.carz.screens.MainScreen);
	}

	@Test
	public void buzzScoreOpenedOfflineLoadsWhenShownAgain() throws Exception {
		// With the server down the ranking loads nothing; after the restart, coming back to it
		// must load it.
		run.server.stop();
		menu("Buzz Score");
		menu("Popular");
		run.server = com.solrevik.carz.server.CarsServer.start(System.getProperty("user.dir"));
		app.backButtonPressed();
		run.waitForText("Chevrolet Corvette");
	}

	@Test
	public void anErrorPageFromTheServerLeavesEachScreenWorking() throws Exception {
		AppRun.signedInAs("Lee", 2);
		AppRun.resetAccount();
		run.serveErrorPage();
		menu("Buzz Score");
		// Buzz Score shows no pages, yet Settings, the account screen and the model page still
		// open.
		run.assertShows("!Next 10");
		menu("Settings");
		run.tap("Enter my acount");
		app.backButtonPressed();
		run.tap("Cars");
		run.tap("Chevrolet");
		run.tap("Chevrolet Models / 3");
		run.tap("Corvette");
		run.waitForText("My ride");
		run.tap("My ride");
		// The ride is still stored and confirmed even though the server's answer is unusable.
		assertEquals("You have just added this car as your 'Ride'", AppRun.dialogMessage());
		java.util.List<Integer> told = new java.util.ArrayList<Integer>();
		SocialNetworkManager.getInstance().logout();
		// Logs in to CarBuzz with told as the delegate, then hands over user data as a web login
		// would; with the error page the manager must report UserCanceled once, fall back to None
		// and clear the saved name.
		SocialNetworkManager.getInstance().logInToSocialNetwork(SocialNetworkManager.CarBuzz, told::add);
		android.os.Bundle user = new android.os.Bundle();
		user.putString("UserName", "Sam");
		user.putInt("Id", 7);
		SocialNetworkManager.getInstance().setWebUserData(user);
		AppRun.waitFor(() -> !told.isEmpty());
		// Gives background threads time to post any further result, so that told is known to hold
		// just one.
		Thread.sleep(200);
		AppRun.waitFor(() -> true);
		assertEquals(java.util.Arrays.asList(SocialNetworkManager.SocialNetworkDelegate.UserCanceled), told);
		assertEquals(SocialNetworkManager.None, SocialNetworkManager.getInstance().getLoginStatus());
		assertNull(app.getSharedPreferences("CarBuzzFacebook", 0).getString("Name", null));
	}

	@Test
	public void settingsAccountSavingCacheAndAbout() throws Exception {
		AppRun.signedInAs("Dana", 1);
		menu("Settings");
		run.assertShows("Enter my acount", "Logout");
		CheckBox saving = run.all(CheckBox.class).get(0);
		saving.performClick();
		// The checkbox writes CanSaveToDisk to the CarBuzz preferences.
		assertTrue(app.getSharedPreferences("CarBuzz", 0).getBoolean("CanSaveToDisk", false));
		// A 2500-byte 123.jpg counts as a cached image, so the size label includes it and clearing
		// removes it.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "123.jpg"))) {
			out.write(new byte[2500]);
		}
		app.backButtonPressed();
		menu("Settings");
		run.tap("Clear Catch (2.0Kb)");
		run.assertShows("Clear Catch (0.0b)");
		run.tap("About CarBuzz");
		run.assertShows("About");
		assertEquals(1, run.all(WebViewPopup.class).size());
		app.backButtonPressed();
		run.tap("Enter my acount");
		AppRun.waitFor(() -> run.find("Comments: ") != null && run.find("Comments: ").toString() != null);
		// Waits until the comment count has been filled in after "Comments: ".
		AppRun.waitFor(() -> !run.screen().contains("Comments: \n"));
		run.assertShows("Dana");
	}

	@Test
	public void miniProfileOfAnAuthorAndOwnProfileRemovingACar() throws Exception {
		openComments("13");
		// Tapping the author's name opens the mini profile, with counts, a recent comment in
		// quotes and My Cars.
		AppRun.click(run.find("Lee"));
		AppRun.waitFor(() -> run.screen().contains("\"Comment"));
		run.assertShows("Lee", "Comments: 62", "Malibu vs 3 Series\n\"Comment 1 on this story\"", "My Cars");
		run.tap("My Cars");
		run.assertShows("Tesla Model 3", "Chevrolet Corvette", "Audi e-tron GT");
		app.backButtonPressed();
		app.backButtonPressed();
		AppRun.signedInAs("Lee", 2);
		AppRun.resetAccount();
		menu("Settings");
		run.tap("Enter my acount");
		AppRun.waitFor(() -> run.screen().contains("Comments: 62"));
		run.tap("My Cars");
		ModelListObject car = run.all(ModelListObject.class).get(0);
		// The first image button in a car row removes that car; the server profile then has two
		// ModelId entries, so splitting on ModelId gives three pieces.
		AppRun.click(AppRun.all(car, MaskedImageButton.class).get(0));
		AppRun.waitFor(() -> new String(DataConnection.getData(Server + "GetUserProfile.aspx?WebUser=True&UID=2")).split("ModelId").length == 3);
		assertEquals(2, run.all(ModelListObject.class).size());
	}
}
