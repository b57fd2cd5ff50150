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
