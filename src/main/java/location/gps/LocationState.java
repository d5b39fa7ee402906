/*
 * Holds a fix callback, a Location with its latitude and longitude (both starting at 0), and the
 * LocationHelper given at construction, all in package-visible fields.
 */
package location.gps;

import android.location.Location;

public final class LocationState
{
	public interface LocationCallback
	{
		void onFix(Location location, double[] batteryInfo, int fixCount);
	}
	
	LocationCallback callback;
	Location location;
	double latitude = 0;
	double longitude = 0;
	final LocationHelper helper;
	
	public LocationState(final LocationHelper helper)
	{
		this.helper = helper;
	}
}
