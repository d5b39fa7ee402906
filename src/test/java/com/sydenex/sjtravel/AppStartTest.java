/*
 * Starts the app from its launcher with the process statics reset, and checks that the home screen
 * shows the server's default city together with the other texts seeded for it.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsTheDefaultCityFromTheServer() {
		AppHost.freshProcess();
		final MainActivity activity = AppHost.launch();
		// Waits on the pager alone; the rest of the window is read only once the pager shows its
		// seeded row.
		AppHost.idleUntil(() -> AppHost.visibleTexts(activity.findViewById(R.id.pager)).contains("东京塔"));
		List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("东京"));
		assertTrue(texts.toString(), texts.contains("晴 22℃"));
		assertTrue(texts.toString(), texts.contains("寿司"));
		assertTrue(texts.toString(), texts.contains("我的"));
	}
}
