package location.gps;

import android.location.Location;

/**
 * An accepted GPS fix with the satellite counts and flags it was accepted with.
 */
public final class GpsFix
{
	public final Location location;
	public final double latitude;
	public final double longitude;
	public final float accuracy;
	/** time the fix was accepted, System.currentTimeMillis() */
	public final long time;
	public final int satelliteCount;
	public final int usedSatelliteCount;
	public final int fixFlags;

	GpsFix(final Location location, final long fixTimeMillis, final int satelliteCount,
			final int usedSatelliteCount, final int fixFlags)
	{
		this.location = location;
		// Coordinates and accuracy are copied from the location once, here.
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.accuracy = location.getAccuracy();
		// This is the acceptance time, not location.getTime().
		this.time = fixTimeMillis;
		this.satelliteCount = satelliteCount;
		this.usedSatelliteCount = usedSatelliteCount;
		this.fixFlags = fixFlags;
	}
}
