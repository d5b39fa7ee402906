package com.sydenex.sjtravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.view.LocationService;

/**
 * The host's part under Robolectric: what Android and the phone do around the app, and no more.
 * It starts the replacement server (stubs/) and points the app's server setting at it, starts the
 * services the app asks for, feeds the GPS a fix, and lets the main looper run while requests finish.
 */
public final class AppHost {

	/** Root of the replacement server; starting it sets the app's address properties. */
	public static final String ROOT = BackendServer.start();

	/** A point in central Tokyo, inside the seed city 东京. */
	public static final double TOKYO_LAT = 35.6812, TOKYO_LNG = 139.7671;

	private AppHost() {
	}

	/**
	 * The app's statics as a new process has them: Robolectric keeps one class loader for all tests, while
	 * preferences and files are new for each test.
	 */
	public static void freshProcess() {
		// The last test's threads finish first, so callbacks still in flight write into the old
		// statics before they are reset here, not after.
		endLastProcess();
		DingdingData.sharedPreferences = null;
		MainActivity.city = "";
		MainActivity.push = "open";
		MainActivity.firstinBoolean = true;
		MainActivity.checkBoolean = false; // the startup re-login and update check run where a test asks
		// Set by name through reflection, so renaming that field fails here at run time rather
		// than at compile time.
		ReflectionHelpers.setStaticField(CityChooseActivity.class, "is_init", false);
		SearchFragment.city = "";
		SearchFragment.inSearchView = false;
		EatFragment.isLoad = 0;
		EatFragment.skip1 = 0;
		EatFragment.skip2 = 0;
		EatFragment.arrayList1.clear();
		EatFragment.arrayList2.clear();
		LocationService.city = "";
		LocationService.city_id = "";
		LocationService.cityJsonObject = null;
		LocationService.request_status = false;
		LocationService.location_status = false;
		LocationService.latitude = 0;
		LocationService.longitude = 0;
	}

	/**
	 * The last test's app ends before the new one starts: its home-page threads and its requests in flight
	 * finish, and their callbacks run against its own statics, so none of them lands in the new test.
	 */
	private static void endLastProcess() {
		// Waits at most 60 s, so an app thread that never ends cannot hang the whole run.
		long end = System.currentTimeMillis() + 60000;
		// Five quiet checks in a row, 20 ms apart, mean about 100 ms with no app thread seen. Any
		// busy check sets the count back to zero.
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end;) {
			quiet = appAtWork() ? 0 : quiet + 1; // a request handed on in a callback starts a moment later
			idleFor(20);
		}
	}

	/**
	 * True while any thread's stack holds a frame of IndexFragment or one of its nested classes
	 * (hence startsWith), or of the HTTP library's request runner.
	 */
	private static boolean appAtWork() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(IndexFragment.class.getName())
						|| frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Starts the launcher activity as Android does, and the services it starts. */
	public static MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest, so the test starts the app with the same
		// intent Android would use.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs after setup(), because the activity starts its services during its own lifecycle.
		startRequestedServices();
		return activity;
	}

	/** Android runs the services that the app started; Robolectric only records them. */
	@SuppressWarnings("unchecked")
	public static void startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each call takes one recorded start off the queue. A service started while this loop runs
		// is picked up by a later pass.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
				// Flags 0 and start id 1, as for the first start of a service.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				// The intent names a class that is not on the test class path.
				throw new IllegalStateException(e);
			}
		}
	}

	/** The phone's GPS reports a fix at this position. */
	public static void gpsFix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Both time stamps are taken from the present clocks, so the fix reads as fresh rather
		// than stale.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 1);
		shadowOf(manager).simulateLocation(location);
		// Listeners get the fix through the main looper, so it only lands once the looper runs.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (requests answer on worker threads). */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				ShadowLooper.idleMainLooper();
				// The pause gives worker threads time to answer between two runs of the looper.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Runs whatever the last callback posted after the condition became true.
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper run for a while, for requests that change nothing to wait on. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts shown on screen under this view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Depth first. An invisible or gone view hides its whole subtree. Texts are trimmed, and empty
	 * ones are dropped.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Subclasses such as Button and EditText count as text too.
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
