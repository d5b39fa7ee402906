/*
 * Plain stand-in for the Umeng analytics service (com.umeng.analytics.MobclickAgent), written from the
 * app's calls. It records nothing and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
