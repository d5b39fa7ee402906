/*
 * Broadcast receiver that reacts only to MainActivity.MESSAGE_RECEIVED_ACTION, logging the
 * KEY_MESSAGE and KEY_EXTRAS strings at error level; a missing extra prints as null and other
 * actions are ignored.
 */
package com.sydenex.sjtravel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydenex.sjtravel.MainActivity;

/**
 * 自定义消息广播（MainActivity.MESSAGE_RECEIVED_ACTION）
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MainActivity.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			Log.e("MyReceiver", intent.getStringExtra(MainActivity.KEY_MESSAGE)
					+ " " + intent.getStringExtra(MainActivity.KEY_EXTRAS));
		}
	}
}
