/*
 * Plain stand-in for the Tencent location SDK (com.tencent.map.geolocation), written from the app's
 * calls: the update request (level and interval in ms).
 */
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

	private long interval = 10000;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int requestLevel) {
		// Ignores the level, unlike the SDK.
		return this;
	}

	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
