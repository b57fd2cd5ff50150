/*
 * Drives the app for Robolectric tests. The constructor clears the account singleton and can start
 * CarsServer, and start takes UIManager to a visible, focused state. Tests then read the view tree
 * with screen, find and all, act with tap and click, and wait with waitFor. waitFor advances the
 * main looper in 50 ms steps and gives background threads real time between them. stop must run
 * after each test so the server port is free again.
 */
package com.solrevik.carz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrevik.carz.server.CarsServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: the server replacement up, UIManager created and taken through its lifecycle,
 * the main looper run until what is waited for shows.
 */
public class AppRun {
	public CarsServer server;
	private com.sun.net.httpserver.HttpServer errorPage;
	public ActivityController<UIManager> controller;
	public UIManager app;

	public AppRun(boolean withServer) throws Exception {
		// Done before the server and the activity start, so the account manager is rebuilt from
		// the preferences this test writes.
		resetAccount();
		if (withServer)
			server = CarsServer.start(System.getProperty("user.dir"));
	}

	/** Drops the account manager the last test left, so that it reads the preferences again. */
	public static void resetAccount() throws Exception {
		// Sets the static instance field to null through reflection, so SocialNetworkManager no
		// longer holds the previous test's manager.
		java.lang.reflect.Field account = com.solrevik.carz.utils.SocialNetworkManager.class.getDeclaredField("instance");
		account.setAccessible(true);
		account.set(null, null);
	}

	/** Signs in as the app does after a login: the account kept in the preferences. */
	public static void signedInAs(String name, long id) {
		// Writes Name and UID, with an empty Token, to the preferences; commit writes at once, so
		// the values are on disk before the next read.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("CarBuzzFacebook", 0).edit().putString("Name", name).putLong("UID", id).putString("Token", "").commit();
	}

	/** Starts UIManager and waits for the main screen. */
	public UIManager start() throws Exception {
		return start(null);
	}

	/** Starts UIManager with the intent (null: as the launcher does) and waits for its screens. */
	public UIManager start(android.content.Intent intent) throws Exception {
		// Takes the activity through create, start, resume, visible and window focus, as a launch
		// would.
		controller = Robolectric.buildActivity(UIManager.class, intent).create().start().resume().visible().windowFocusChanged(true);
		app = controller.get();
		// Returns only once the root view has a parent, that is, once the screens are in place.
		waitFor(() -> app.getRootView() != null && app.getRootView().getParent() != null);
		return app;
	}

	public void stop() {
		if (server != null)
			server.stop();
		if (errorPage != null)
			errorPage.stop(0);
	}

	/** Puts a server that answers every request with an HTML error page in the server's place. */
	public void serveErrorPage() throws Exception {
		// Frees the port first, because the error server binds the same address and port.
		server.stop();
		server = null;
		errorPage = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", CarsServer.Port), 0);
		errorPage.createContext("/", exchange -> {
			byte[] page = "<html><body>Server Error</body></html>".getBytes();
			// Status 200 makes DataConnection pass the HTML body to the app as if it were real
			// data.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		errorPage.start();
	}

	/** Runs the main looper until the condition holds (at most 30 seconds). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each pass runs 50 ms of queued main-looper work and then checks; the real 20 ms
			// sleep lets background threads post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			// Checked after the condition, so a condition that already holds never times out.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Every text now on screen, in order. */
	public String screen() {
		return texts(app.getWindow().getDecorView());
	}

	/** The shown view whose text starts with text, or null. */
	public View find(String text) {
		// An exact match comes first, so "Ford" finds the label "Ford" even when "Ford Models / 4"
		// comes earlier in the tree.
		View exact = find(app.getWindow().getDecorView(), text, true);
		return exact != null ? exact : find(app.getWindow().getDecorView(), text, false);
	}

	public static View find(View view, String text, boolean exact) {
		// Hidden views and everything under them are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text)))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the shown text, or the nearest parent of it that takes taps (a list row only when its adapter enables it), then runs the looper. */
	public void tap(String text) throws Exception {
		View view = find(text);
		if (view == null)
			throw new AssertionError("not on screen: " + text + "\n" + screen());
		click(view);
	}

	public static void click(View view) throws Exception {
		// Climbs from the found text to the first view with a click listener, but stops at a list
		// row so that the list's item click is used.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
			view = (View) view.getParent();
		if (view.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			// A list whose adapter is not a ListAdapter always takes the click; a ListAdapter that
			// disables the row turns the tap into nothing.
			if (!(list.getAdapter() instanceof android.widget.ListAdapter) || ((android.widget.ListAdapter) list.getAdapter()).isEnabled(position))
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else
			view.performClick();
		// Runs one 50 ms slice of the looper so the work the click posted gets done.
		waitFor(() -> true);
	}

	/** Fails unless each text is on screen (or, with a leading '!', is not). */
	public void assertShows(String... texts) {
		String screen = screen();
		// For "!Mustang" the search is for "Mustang" and the "!" expects it to be absent; if it is
		// found, both sides are true and the check throws.
		for (String text : texts)
			if (screen.contains(text.replaceFirst("^!", "")) == text.startsWith("!"))
				throw new AssertionError((text.startsWith("!") ? "on screen: " : "not on screen: ") + text + "\n" + screen);
	}

	/** The dialog shown last, once it shows. */
	public static android.app.AlertDialog dialog() throws Exception {
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog shown last, and closes it. */
	public static String dialogMessage() throws Exception {
		android.app.AlertDialog dialog = dialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.dismiss();
		// Clears the recorded dialogs so the next dialog call waits for a new dialog instead of
		// returning this one.
		org.robolectric.shadows.ShadowDialog.reset();
		return message;
	}

	/** Waits until text shows on screen. */
	public void waitForText(String text) throws Exception {
		waitFor(() -> find(text) != null);
	}

	/** The shown views of a type under view, in order. */
	public static <T extends View> java.util.List<T> all(View view, Class<T> type) {
		java.util.List<T> list = new java.util.ArrayList<T>();
		// A hidden view adds nothing, not even its visible children.
		if (view.getVisibility() != View.VISIBLE)
			return list;
		if (type.isInstance(view))
			list.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(all(((ViewGroup) view).getChildAt(i), type));
		return list;
	}

	public <T extends View> java.util.List<T> all(Class<T> type) {
		return all(app.getWindow().getDecorView(), type);
	}

	/** Every text shown under view, in order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out and each text ends with a newline, so tests can match runs such
		// as "Ford\nHome".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
