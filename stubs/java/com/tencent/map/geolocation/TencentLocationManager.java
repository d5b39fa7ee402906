/*
 * Plain stand-in for the Tencent location SDK (com.tencent.map.geolocation.TencentLocationManager),
 * written from the app's calls. Fixes come from the app's own location.gps.GpsProvider over Android's
 * LocationManager (GPS provider); each accepted fix reaches the listener on the main thread, with
 * error ERROR_OK, at most once per requested interval.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import location.gps.GpsFix;
import location.gps.GpsProvider;
import location.gps.SdkContext;

public class TencentLocationManager {

	private final SdkContext source;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<TencentLocationListener, GpsProvider> providers = new HashMap<TencentLocationListener, GpsProvider>();
	private TencentLocation lastLocation;

	private TencentLocationManager(Context context) {
		source = new SdkContext(context);
	}

	public static TencentLocationManager getInstance(Context context) {
		// Each call builds a new manager, so listeners and the last fix are not shared, unlike the
		// SDK's single instance.
		return new TencentLocationManager(context.getApplicationContext());
	}

	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		removeUpdates(listener);
		GpsProvider provider;
		try {
			provider = new GpsProvider(source, new GpsProvider.GpsListener() {

				public void onLocationFix(final GpsFix fix) {
					lastLocation = new TencentLocation() {

						public double getLatitude() {
							return fix.latitude;
						}

						public double getLongitude() {
							return fix.longitude;
						}
					};
					listener.onLocationChanged(lastLocation, TencentLocation.ERROR_OK, "OK");
				}

				public void onStatus(int code, int status) {
					listener.onStatusUpdate("gps", status, "");
				}
			});
		} catch (Exception e) {
			return 1;
		}
		provider.startUpdates(handler, request.getInterval());
		providers.put(listener, provider);
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		GpsProvider provider = providers.remove(listener);
		if (provider != null) {
			provider.stopUpdates();
		}
	}

	public TencentLocation getLastKnownLocation() {
		return lastLocation;
	}
}
