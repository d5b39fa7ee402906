package com.sydenex.sjtravel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sydenex.sjtravel.view.LocationService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher against the replacement server, as a phone in Tokyo would, prints
 * the texts on screen and writes a screenshot to target/app-start.png. Not part of the normal test
 * run: mvn -B test -Dtest=AppRunner (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		MainActivity activity = AppHost.launch();
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		// A fixed wait, because no single condition marks the end of start-up: the services, the
		// fix and the server answers all arrive separately.
		AppHost.idleFor(8000);
		View window = activity.getWindow().getDecorView();
		System.out.println("Server: " + AppHost.ROOT);
		System.out.println("Located: " + LocationService.city + " (" + LocationService.latitude + ", " + LocationService.longitude + ")");
		for (String text : AppHost.visibleTexts(window)) {
			System.out.println("  " + text);
		}
		// The window must already be laid out: createBitmap rejects a width or height of 0. Real
		// pixels are drawn only because the class uses native graphics mode.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The file goes into Maven's target directory.
		FileOutputStream out = new FileOutputStream("target/app-start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/app-start.png");
	}
}
