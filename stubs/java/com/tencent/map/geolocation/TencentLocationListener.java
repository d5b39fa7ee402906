/*
 * Plain stand-in for the Tencent location SDK (com.tencent.map.geolocation), written from the app's
 * calls: the fix and status callback.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
