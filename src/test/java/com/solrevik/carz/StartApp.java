/*
 * Starts the app once, lets it settle, prints the texts on screen and draws the screen to a PNG;
 * run.stop in the finally block shuts the app and server down even when a step fails.
 */
package com.solrevik.carz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app as its host runs it, against the server replacement (unless
 * -Dserver=off). Prints the texts on screen and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun run = new AppRun(!"off".equals(System.getProperty("server")));
		try {
			UIManager app = run.start();
			View screen = app.getWindow().getDecorView();
			// A wait on a condition already true only lets pending work run; the sleep between the
			// two waits gives the splash its 1500 ms minimum, the value StartTest expects.
			AppRun.waitFor(() -> true);
			Thread.sleep(1500);
			AppRun.waitFor(() -> true);
			System.out.println("---- on screen ----\n" + AppRun.texts(screen));
			// The screen is measured and laid out by hand at 480 by 800 so that the drawing has
			// that size whatever display Robolectric reports.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			run.stop();
		}
	}
}
