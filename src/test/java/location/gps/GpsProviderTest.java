/*
 * Tests GpsProvider through a listener that collects each delivered fix and each status call into
 * lists. setUp starts updates on a handler for the main looper. The feed helper first advances the
 * clock by three seconds, then simulates the location through the shadowed LocationManager, so
 * each test fix passes the provider's time throttle. The tests cover the provider-name filter,
 * coordinate filters, mock fixes, GPS enable and disable events, and stopping updates.
 */
package location.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsProviderTest
{
	private Context context;
	private LocationManager locationManager;
	private GpsProvider provider;
	/**
	 * Both lists start empty for each test and grow only through the listener's callbacks.
	 */
	private final List<GpsFix> fixes = new ArrayList<GpsFix>();
	private final List<int[]> statuses = new ArrayList<int[]>();

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		provider = new GpsProvider(new SdkContext(context), new GpsProvider.GpsListener() {
			@Override
			public void onLocationFix(GpsFix fix)
			{
				fixes.add(fix);
			}

			@Override
			public void onStatus(int code, int status)
			{
				statuses.add(new int[] {code, status});
			}
		});
		// Each test starts with updates already running; stopUpdatesEndsTheFixes undoes this
		// explicitly.
		provider.startUpdates(new Handler(Looper.getMainLooper()), 1000L);
	}

	private static Location fix(String providerName, double latitude, double longitude)
	{
		Location location = new Location(providerName);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private void feed(Location location)
	{
		// GpsProvider asks for at most one update per 3 s of fix time
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The elapsed-time stamp is set again after the clock moves, so the fix is current when it
		// is delivered.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void onlyGpsProviderFixesAreDelivered()
	{
		// The network fix is handed straight to onLocationChanged, bypassing the manager, and
		// still produces nothing.
		provider.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.4));
		assertTrue(fixes.isEmpty());

		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		assertEquals(1, fixes.size());
		assertEquals(31.2, fixes.get(0).latitude, 0);
		assertEquals(121.4, fixes.get(0).longitude, 0);
	}

	@Test
	public void invalidAndFixedCoordinatesAreDropped()
	{
		// Every one of these is dropped: a zero latitude, a zero longitude, latitude 90.5,
		// longitude -180.5, and values a hair below 30 latitude and below 104 longitude. The valid
		// fix after them shows that timing did not cause the drops.
		feed(fix(LocationManager.GPS_PROVIDER, 0, 121.4));
		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 0));
		feed(fix(LocationManager.GPS_PROVIDER, 90.5, 121.4));
		feed(fix(LocationManager.GPS_PROVIDER, 31.2, -180.5));
		feed(fix(LocationManager.GPS_PROVIDER, 29.999998211860657, 121.4));
		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 103.99999916553497));
		assertTrue(fixes.isEmpty());

		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		assertEquals(1, fixes.size());
	}

	@Test
	public void mockFixIsRejectedWhileMockLocationsAreAllowed()
	{
		// each fix lies more than the 10 m update distance from the one before
		Location mock = fix(LocationManager.GPS_PROVIDER, 31.25, 121.45);
		mock.setMock(true);

		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		// Allowing mock locations after the first fix does not let the mock fix through. The next
		// real fix arrives, making two fixes with the second at 31.3.
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
		feed(mock);
		feed(fix(LocationManager.GPS_PROVIDER, 31.3, 121.5));

		assertEquals(2, fixes.size());
		assertEquals(31.3, fixes.get(1).latitude, 0);
	}

	@Test
	public void providerToggleReportsStatus12002()
	{
		// Turning GPS off and on reports code 12002 with status 0 and then 1. Disabling the
		// network provider directly adds no status, so exactly two remain.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		provider.onProviderDisabled(LocationManager.NETWORK_PROVIDER);

		assertEquals(2, statuses.size());
		assertEquals(12002, statuses.get(0)[0]);
		assertEquals(0, statuses.get(0)[1]);
		assertEquals(12002, statuses.get(1)[0]);
		assertEquals(1, statuses.get(1)[1]);
	}

	@Test
	public void stopUpdatesEndsTheFixes()
	{
		// Updates stop before any fix is fed, so none reaches the listener.
		provider.stopUpdates();
		feed(fix(LocationManager.GPS_PROVIDER, 31.2, 121.4));
		assertTrue(fixes.isEmpty());
	}
}
