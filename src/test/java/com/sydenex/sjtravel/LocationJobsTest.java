package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.view.LocationService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 59: LocationService tracks the position and the located city (60, 61: src/test/java/location/gps). */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	@Before
	public void setUp() {
		// Each test starts with the service's statics reset.
		AppHost.freshProcess();
	}

	/** The phone moves on: the next GPS fix comes after the 30 s interval the service asks for. */
	static void nextFix(double latitude, double longitude) {
		// Idling 31 s puts the fix past the 30 s interval rather than on it.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		AppHost.gpsFix(latitude, longitude);
	}

	@Test
	public void gpsFixGivesPositionAndTheLocatedCity() throws Exception {
		AppHost.launch();
		assertFalse(LocationService.location_status);
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		assertTrue(LocationService.location_status);
		assertEquals(AppHost.TOKYO_LAT, LocationService.latitude, 0);
		assertEquals(AppHost.TOKYO_LNG, LocationService.longitude, 0);
		// The city lookup is asynchronous, and request_status turns true when it succeeds.
		AppHost.idleUntil(() -> LocationService.request_status);
		assertEquals("东京", LocationService.city);
		assertEquals("tokyo", LocationService.city_id);
		assertEquals("东京", LocationService.cityJsonObject.getString("city"));
		assertTrue(LocationService.cityJsonObject.has("weather"));
	}

	@Test
	public void cityLookupOutsideOpenCitiesKeepsCityEmptyAndIsAskedAgainOnTheTenthFix() {
		AppHost.launch();
		AppHost.gpsFix(48.8566, 2.3522); // Paris: no open city there
		AppHost.idleFor(1000);
		assertEquals(48.8566, LocationService.latitude, 0);
		// A failed lookup leaves city empty and request_status false.
		assertEquals("", LocationService.city);
		assertFalse(LocationService.request_status);
		// the user travels on to Tokyo; fixes 1..9 after the failed lookup do not ask the server
		for (int i = 1; i <= 9; i++) {
			nextFix(AppHost.TOKYO_LAT + i * 0.001, AppHost.TOKYO_LNG);
		}
		AppHost.idleFor(500);
		assertEquals(AppHost.TOKYO_LAT + 0.009, LocationService.latitude, 1e-9);
		assertEquals("", LocationService.city);
		// The tenth fix after the failure asks again and finds 东京.
		nextFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		AppHost.idleUntil(() -> LocationService.request_status);
		assertEquals("东京", LocationService.city);
	}

	@Test
	public void unchangedFixAndFixesAfterTheCityIsKnownDoNotAskAgain() {
		AppHost.launch();
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		AppHost.idleUntil(() -> LocationService.request_status);
		// a later fix in Osaka moves the position but the city stays the first one located
		nextFix(34.6937, 135.5023);
		AppHost.idleFor(1000);
		assertEquals(34.6937, LocationService.latitude, 0);
		assertEquals("东京", LocationService.city);
	}
}
