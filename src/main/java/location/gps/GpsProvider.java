/*
 * Receives GPS fixes and GPS status events from the Android location manager, filters them, and
 * forwards accepted fixes to a GpsListener. startUpdates registers this object for both kinds of
 * callback, and stopUpdates removes both registrations. An incoming fix is dropped if it comes
 * from another provider, sits on the fixed coordinate, has an out-of-range value, or is rejected
 * by shouldReject. Otherwise it is wrapped with the satellite counts and fixFlags into a GpsFix.
 * The location, status and provider callbacks all update fixFlags, the satellite counts,
 * fixConfirmed and lastFixTime; enabling or disabling the provider also reports a status code to
 * the listener.
 */
package location.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.util.Iterator;

public final class GpsProvider implements
GpsStatus.Listener,
LocationListener
{
	/**
	 * Wall-clock time in ms of the last accepted fix. It stays 0 until then and is reset to 0 on
	 * disable, so the 30 s freshness test in shouldReject fails until fixConfirmed is set.
	 */
	private long lastFixTime = 0L;
	private final SdkContext source;
	private final GpsProvider.GpsListener listener;
	private final LocationManager locationManager;

	/**
	 * Bit set: bit 1 is added on GPS_EVENT_STARTED and GPS_FIX (2) on a first fix or a received
	 * location. onProviderEnabled overwrites it with 4 and onProviderDisabled with 0.
	 */
	private int fixFlags = 1024;
	/**
	 * Set once a fix shows at least one satellite in use; from then on shouldReject requires 3
	 * used satellites but skips the freshness test. Only onProviderDisabled clears it.
	 */
	private boolean fixConfirmed = false;
	private Location lastLocation;
	
	private int satelliteCount = 0;
	private int usedSatelliteCount = 0;

	/**
	 * Reuses the location manager cached on source and fills that cache when it is empty. Throws
	 * if either argument is null or no manager can be obtained.
	 */
	public GpsProvider(final SdkContext source, final GpsProvider.GpsListener listener) throws Exception
	{
		if(SdkContext.hasNull(source,listener)) {
			throw new NullPointerException();
		}
		this.source = source;
		this.listener = listener;

		if(source.locationManager == null) {
			source.locationManager = (LocationManager)source.context.getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager = source.locationManager;

		if(locationManager == null) {
			throw new NullPointerException("GpsProvider: could not get android location manager.");
		}
	}

	public void startUpdates(final Handler handler, final long minUpdateTime)
	{
		// The interval is clamped to at least 3000 ms, e.g. 1000 becomes 3000, and updates also
		// require 10 m of movement.
		final long interval = Math.max(minUpdateTime, 3000L);
		try {
			locationManager.addGpsStatusListener(this);
			// Location callbacks are delivered on the looper of the given handler.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					interval,
					10.0f,
					this,
					handler.getLooper()
			);
		} catch(Exception ex) {
			/* not registered (e.g. no location permission): no fix will come, so report the provider as off */
			listener.onStatus(12002, 0);
		}
	}

	public void stopUpdates()
	{
		// Exceptions are swallowed so that stopUpdates can be called even when startUpdates failed
		// to register.
		try {
			locationManager.removeGpsStatusListener(this);
			locationManager.removeUpdates(this);
		} catch(Exception ex) {
		}
	}
	
	private void notifyStatus()
	{
		/* status: 1 provider enabled, 0 provider disabled, -1 otherwise */
		final int status = (fixFlags == 4) ? 1 :
			((fixFlags == 0) ? 0 : -1);
		// Only an exact match counts: once GPS_FIX is ORed onto 4, the value 6 reports -1.
		listener.onStatus(
			12002,
			status 
		);
	}

	/**
	 * Returns true to drop a fix. If the mock-location setting is not 1 or cannot be read, nothing
	 * is rejected here. Otherwise a fix is dropped if it is flagged as mock (API 18+), if GPS_FIX
	 * is unset, if the satellite count does not fit, if it is stale, or if isValidLocation fails.
	 */
	@SuppressLint("NewApi")
	private boolean shouldReject(final Context context, final Location location)
	{
		/* further checks only apply while mock locations are allowed */
		try {
			int isMock = Settings.Secure.getInt(
					context.getContentResolver(),
					Settings.Secure.ALLOW_MOCK_LOCATION
			);
			if(isMock != 1) {
				return false;
			}
	    } catch(Exception ex) {
	    	return false;
	    }

		/* check mock location */
		if(Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider()) {
			return true;
		}

		/* require a gps fix with a plausible satellite count, recent unless confirmed */
	    if((fixFlags & GPS_FIX) == GPS_FIX) {
	    	// Refreshes the counts so the tests below see the current satellite state.
	    	countSatellites();

	    	if(usedSatelliteCount > 0) {
	    		fixConfirmed = true;
	    	}

	    	// Before confirmation only a zero used count passes; after it, at least 3 are needed.
	    	// For example, 2 used satellites set fixConfirmed and then fail the >= 3 test.
	    	boolean matchSatelliteCount = fixConfirmed ?
	    		(usedSatelliteCount >= 3) : (usedSatelliteCount == 0);
	    	
	    	// For example, an unconfirmed fix arriving 31000 ms after the last accepted one is
	    	// stale.
	    	boolean isFresh = fixConfirmed ||
	    		(Math.abs(System.currentTimeMillis() - lastFixTime) < 30000L);

		    if(!(matchSatelliteCount && isFresh)) {
		    	return true;
		    } 
	    } else {
	    	return true; 
	    }

		return !isValidLocation(location);
	}

	/**
	 * A fix is valid only with a provider, an accuracy and a nonzero time. On API 17+ a zero
	 * elapsed-realtime stamp also fails it, while an exception from reading that stamp is ignored.
	 */
	@SuppressLint("NewApi")
	private static boolean isValidLocation(final Location location)
	{
	    if(location.getProvider() == null || !location.hasAccuracy() || location.getTime() == 0) {
	    	return false;
	    }

		if(Build.VERSION.SDK_INT >= 17) {
			try {
				if(location.getElapsedRealtimeNanos() == 0) {
					return false;
				}
			} catch(Exception ex) {  
				ex.getMessage();
			}
		}

		return true;
	}

	@Override
	public void onLocationChanged(final Location location)
	{
		if(location == null) {
			return;
		}
		if(!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			/* only fixes from the gps provider are handled */
			return;
		}

		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		// A match on either coordinate alone drops the fix; values within 1e-8 of zero or outside
		// ±90/±180 are dropped as well.
		if(latitude == 29.999998211860657 || longitude == 103.99999916553497) {
			/* ignore fixes at this fixed coordinate */
			return;
		} else if(Math.abs(latitude) < 1e-8 || Math.abs(longitude) < 1e-8 ||
				(latitude < -90) || (latitude > 90) || (longitude < -180) || (longitude > 180)) {
			/* just in case, look for zero or invalid lat/lon values */
			return;
		}

		/* count satellites */
		countSatellites();

		/* flag that a gps fix has been received */
		fixFlags |= GpsProvider.GPS_FIX;

		/* reject mock or implausible fixes */
		if(shouldReject(source.context, location)) {
			return;
		}

		// Time and location are recorded only for fixes that pass every filter.
		lastFixTime = System.currentTimeMillis();
    	lastLocation = location;

		final GpsFix fix = new GpsFix(
			lastLocation,
			lastFixTime,
			satelliteCount,
			usedSatelliteCount,
			fixFlags
		);
		
		/* send location back to caller */
		listener.onLocationFix(fix);
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
		// Overwrites all flags with 4 so that notifyStatus reports 1.
		if(LocationManager.GPS_PROVIDER.equals(provider)) {
			fixFlags = 4;
			notifyStatus();
		}
	}

	@Override
	public void onProviderDisabled(final String provider)
	{
		if(LocationManager.GPS_PROVIDER.equals(provider)) {
			// Clears all fix state, so later fixes must again earn confirmation and freshness.
			fixFlags = 0;
			fixConfirmed = false; 
			lastLocation = null;
			usedSatelliteCount = 0;
			satelliteCount = 0;
			lastFixTime = 0;
			
			notifyStatus();
		}
	}

	@Override
	public void onGpsStatusChanged(final int event) 
	{
	    // STOPPED changes no flag, and every event, including unknown ones, refreshes the
	    // satellite counts below.
	    switch(event) {
	    case GpsStatus.GPS_EVENT_STARTED:
	    	fixFlags |= 1;
	        break;
	    case GpsStatus.GPS_EVENT_STOPPED:
	        break;
	    case GpsStatus.GPS_EVENT_FIRST_FIX:
	    	fixFlags |= GPS_FIX;
	        break;
	    default: 
    	}
	      
	    countSatellites();
	}

	/**
	 * Recounts from zero on each call from the manager's current GpsStatus. satelliteCount counts
	 * the satellites iterated and usedSatelliteCount those used in the fix. The loop also stops
	 * once satelliteCount exceeds getMaxSatellites. With no status, both counts stay 0.
	 */
	private void countSatellites()
	{
		usedSatelliteCount = 0;
		satelliteCount = 0;

		GpsStatus gpsStatus = locationManager.getGpsStatus(null);
		if(gpsStatus != null) {
			final int count = gpsStatus.getMaxSatellites();
			final Iterator<GpsSatellite> satelliteIterator =
				gpsStatus.getSatellites().iterator();
			if(satelliteIterator != null) {
				while(satelliteIterator.hasNext() && (satelliteCount <= count)) {
					++satelliteCount;
					GpsSatellite satellite = satelliteIterator.next();
					if(satellite.usedInFix()) {
						++usedSatelliteCount;
					}
				}
			}
		}
	}

	/**
	 * Receives accepted fixes through onLocationFix and status codes through the inherited
	 * StatusListener.
	 */
	public static interface GpsListener extends
	LocationEvents.StatusListener
	{
		public void onLocationFix(GpsFix location);
	}

	/**
	 * Bit in fixFlags marking that a fix has been seen; shouldReject requires it.
	 */
	final static int GPS_FIX = 2;
}
