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
	public ActivityController<UIManager> controller;
	public UIManager app;

	public AppRun(boolean withServer) throws Exception {
		if (withServer)
			server = CarsServer.start(System.getProperty("user.dir"));
	}

	/** Starts UIManager and waits for the main screen. */
	public UIManager start() throws Exception {
		controller = Robolectric.buildActivity(UIManager.class).create().start().resume().visible();
		app = controller.get();
		waitFor(() -> app.getRootView() != null && app.getRootView().getParent() != null);
		return app;
	}

	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Runs the main looper until the condition holds (at most 30 seconds). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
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
		return find(app.getWindow().getDecorView(), text);
	}

	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the shown text, or the nearest parent of it that takes taps, then runs the looper. */
	public void tap(String text) throws Exception {
		View view = find(text);
		if (view == null)
			throw new AssertionError("not on screen: " + text + "\n" + screen());
		click(view);
	}

	public static void click(View view) throws Exception {
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		waitFor(() -> true);
	}

	/** Waits until text shows on screen. */
	public void waitForText(String text) throws Exception {
		waitFor(() -> find(text) != null);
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
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
