package com.sydenex.sjtravel;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's part: Robolectric refuses the GpsStatus APIs above API 30, which a targetSdk 22 app
 * still gets on a device; here they answer as a receiver without satellite status does.
 * Registered for every test in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Reports the listener as added, but no status callback ever follows.
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// null means no satellite status, so callers must handle it.
		return null;
	}
}
