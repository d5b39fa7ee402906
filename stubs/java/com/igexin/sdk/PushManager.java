/*
 * Plain stand-in for the Getui push service (com.igexin.sdk.PushManager), written from the app's calls.
 * No push server is contacted. initialize() announces the client id to the app's receiver the way the
 * service does (action 10002); pushes reach util.GTPushReceiver only when a run or test sends the
 * broadcast "com.igexin.sdk.action.sjtravel" itself (int "action" 10001, byte[] "payload", ...).
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		context.sendBroadcast(new Intent("com.igexin.sdk.action.sjtravel").setPackage(context.getPackageName())
				.putExtra("action", 10002).putExtra("clientid", getClientid(context)));
	}

	public String getClientid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((context.getPackageName() + androidId).getBytes()).toString().replace("-", "");
	}

	public boolean bindAlias(Context context, String alias) {
		return true;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return true;
	}
}
