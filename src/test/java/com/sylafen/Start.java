/*
 * Renders the launcher screen to a PNG and prints its texts, with the local ad server running the
 * whole time. The launcher class is taken from the manifest's launch intent at run time, so no
 * activity is named here. NATIVE graphics mode makes Robolectric draw real pixels; without it the
 * saved image would not show the screen.
 */
package com.sylafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adnetwork.AdNetworkServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Start` starts the ad network's stand-in, launches the manifest's
 * launcher activity under Robolectric, draws its window into target/screens/start.png and prints
 * that path and the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The folder is resolved against the working directory.
		AdNetworkServer server = new AdNetworkServer(new File("stubs"));
		// The finally stops the server even if launching or drawing throws, which frees port 80
		// for the next run.
		try {
			Context context = RuntimeEnvironment.getApplication();
			// This is null when the manifest has no launcher activity, and the next line then
			// throws.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// visible() attaches the window so the decor view is laid out; with a width or height
			// of 0, createBitmap below would throw.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
			// The featured app and its icon arrive from the stand-in on other threads.
			for (int i = 0; i < 50; i++) {
				// 50 rounds of 40 ms, about two seconds in all, with no check that the data has
				// arrived.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(40);
			}
			View window = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File file = new File("target/screens/start.png");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: " + file.getAbsolutePath());
			printTexts(window);
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks depth-first, parents before children; buttons are TextViews too, so their labels
	 * print. isShown is false when the view or any ancestor is hidden, yet hidden groups are still
	 * walked.
	 */
	private void printTexts(View view) {
		if (view.isShown() && view instanceof TextView) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
