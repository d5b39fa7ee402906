package location.gps;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared state of the location module: the application context and the location manager that
 * every provider reuses.
 */
public final class SdkContext
{
	final Context context;
	LocationManager locationManager;

	public SdkContext(final Context context)
	{
		// The context is stored as given.
		this.context = context;
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	static boolean hasNull(final Object... objs)
	{
		// True if any argument is null. With no arguments, false.
		for(Object obj : objs) {
			if(obj == null) {
				return true;
			}
		}
		return false;
	}

	/* two scans are the same when they saw the same set of access points (BSSIDs) */
	static boolean scanResultsDiffer(final List<ScanResult> a, final List<ScanResult> b)
	{
		// Order, duplicates and signal levels are ignored, so only the set of BSSIDs decides.
		return !bssids(a).equals(bssids(b));
	}

	private static Set<String> bssids(final List<ScanResult> results)
	{
		final Set<String> set = new HashSet<String>();
		for(ScanResult result : results) {
			set.add(result.BSSID);
		}
		return set;
	}
}
