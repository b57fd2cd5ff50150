/*
 * Checks the home-screen widget, which UpdateWidgetService fills: two articles side by side, a row
 * of dots for the position, buttons to move, and buttons that open the app on an article.
 * Robolectric only records the services and activities that are started, so the tests run each
 * recorded intent themselves and read the widget's views back through ShadowAppWidgetManager.
 */
package com.solrevik.carz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.screens.ArticleContainer;
import com.solrevik.carz.widget.CarBuzzWidgetProvider;
import com.solrevik.carz.widget.UpdateWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private AppRun run;
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before
	public void setUp() throws Exception {
		// With the server, so the service has articles and images to show.
		run = new AppRun(true);
		Application context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		// Creating the widget runs the provider's update, which starts the service; Robolectric
		// only records that start, and setUp then runs it.
		id = widgets.createWidget(CarBuzzWidgetProvider.class, R.layout.widget);
		runService(shadowOf(context).getNextStartedService());
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** Runs the service as the system does for a started intent (the widget's own or a button's). */
	private void runService(Intent intent) {
		// Flags 0 and start id 1 stand for a first plain start.
		Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
	}

	private Intent buttonIntent(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateWidgetService.class);
		// The same extras the widget's own buttons carry: the widget id and the kind of action.
		intent.putExtra("appWidgetIds", new int[] { id });
		intent.putExtra(UpdateWidgetService.Type, type);
		return intent;
	}

	private String text(int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	private boolean dotOn(int viewId) {
		// A dot is on when its drawable was created from the widget_dot_on resource.
		return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(viewId)).getDrawable()).getCreatedFromResId() == R.drawable.widget_dot_on;
	}

	@Test
	public void updateShowsTheTwoLatestArticlesWithImagesAndTheFirstDot() {
		assertEquals("Malibu vs 3 Series", text(R.id.left_text));
		assertEquals("Explorer ST review", text(R.id.right_text));
		assertTrue(((ImageView) widgets.getViewFor(id).findViewById(R.id.left_image)).getDrawable() instanceof BitmapDrawable);
		assertTrue(dotOn(R.id.dot_1));
		assertTrue(!dotOn(R.id.dot_2));
	}

	@Test
	public void nextAndPreviousMoveByTwoAndWrap() {
		runService(buttonIntent(UpdateWidgetService.MoveNext));
		assertEquals("e-tron GT RS track day", text(R.id.left_text));
		// One move skips a pair of articles and lights the next dot.
		assertTrue(dotOn(R.id.dot_2));
		runService(buttonIntent(UpdateWidgetService.MovePrev));
		runService(buttonIntent(UpdateWidgetService.MovePrev));
		// Two moves back from the second dot wrap round to the fourth.
		assertTrue(dotOn(R.id.dot_4));
		runService(buttonIntent(UpdateWidgetService.MoveNext));
		// Moving forward from the fourth dot wraps round to the first pair.
		assertEquals("Malibu vs 3 Series", text(R.id.left_text));
		RuntimeEnvironment.getApplication().getDatabasePath("Cars").delete();
		// With the app's Cars database deleted, the next move must still advance to the second
		// dot.
		runService(buttonIntent(UpdateWidgetService.MoveNext));
		assertTrue(dotOn(R.id.dot_2));
	}

	@Test
	public void tappingAnArticleOpensTheAppOnIt() throws Exception {
		runService(buttonIntent(UpdateWidgetService.OpenArticleRight));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The right-hand article is position 1.
		assertEquals(1, open.getIntExtra("ArticlePos", -1));
		UIManager app = run.start(open);
		AppRun.waitFor(() -> app.getCurrentScreen() instanceof ArticleContainer);
		run.waitForText("See full gallery");
		run.assertShows("Explorer ST review");
		// The activity is stopped, so the second intent arrives through a restart.
		run.controller.pause().stop();
		runService(buttonIntent(UpdateWidgetService.OpenArticleLeft));
		run.controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().start().resume();
		run.waitForText("See full gallery");
		run.assertShows("Malibu vs 3 Series", "!Explorer ST review");
		runService(buttonIntent(UpdateWidgetService.OpenArticleRight));
		// This time the activity is only paused, so the intent arrives while it is still started.
		run.controller.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
		run.waitForText("Explorer ST review");
	}
}
