/*
 * Posts the app's single status-bar notification, taking texts from the Intent extras when present
 * and fixed defaults otherwise. showNotification picks the builder-based layout on Jelly Bean and
 * newer, after copying "msg-content" into the keys that layout reads. Older devices get the legacy
 * Notification fields instead. Both paths use one fixed id, so a new notification replaces the
 * shown one, and tapping it launches the given intent or MainActivity.
 */
package com.sydenex.sjtravel.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.R;

public class NotificationUtil {
	/**
	 * Shared id for every notification posted here.
	 */
	private int DINGDING_NOTIFICATION = 20141111;
	
	/**
	 * Reads the keys "msg-header", "msg-title", "msg-content-one", "msg-content-two" and
	 * "msg-content-oth", mapping them to the ticker, title, text, subtext and content info.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotificationN(Context context, Intent notificationIntent) {
		NotificationManager notificationManager = (NotificationManager) 
        		context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		CharSequence contentHeader = "来自舌尖君的新消息";
		CharSequence contentTitle  = "舌尖君喊你来用APP啦~";
		CharSequence contentTextOne = "舌尖旅行Android版在各大市场已全面上线";
		CharSequence contentTextTwo = "版本号 Android版-V1.1.0";
		CharSequence contentTextOth = "舌尖旅行";
		
		Intent intent;
		
		if (notificationIntent == null) {
			intent = new Intent(context, MainActivity.class);
		} else {
			intent = notificationIntent;
			Bundle bundle = notificationIntent.getExtras();
			
			if (bundle.containsKey("msg-header"))
				contentHeader = bundle.getString("msg-header");
			
			if (bundle.containsKey("msg-title"))
				contentTitle = bundle.getString("msg-title");
			
			if (bundle.containsKey("msg-content-one"))
				contentTextOne = bundle.getString("msg-content-one");
			
			if (bundle.containsKey("msg-content-two"))
				contentTextTwo = bundle.getString("msg-content-two");
			
			if (bundle.containsKey("msg-content-oth"))
				contentTextOth = bundle.getString("msg-content-oth");
		}
		
		// Request code 0 and flags 0 are used for every notification posted here.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		Notification notification = new Notification.Builder(context)
		.setContentTitle(contentTitle)
		.setContentText(contentTextOne)
		.setContentIntent(contentIntent)
		.setLights(0xff00ff00, 2000, 3000)
		.setOnlyAlertOnce(true)
		.setSmallIcon(R.drawable.ic_launcher)
		.setSubText(contentTextTwo)
		.setContentInfo(contentTextOth)
		.setWhen(System.currentTimeMillis() + 300L)
		.setTicker(contentHeader, null)
		.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.ic_launcher))
		.build();
		
		notificationManager.notify(DINGDING_NOTIFICATION, notification);
	}
	
	/**
	 * Legacy path reading only "msg-header", "msg-title" and "msg-content"; the notification
	 * disappears when tapped and uses the default sound, vibration and lights.
	 */
	public void showNotificationH(Context context, Intent notificationIntent) {
		NotificationManager notificationManager = (NotificationManager) 
		    	context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence contentHeader = "来自舌尖君的新消息";
		CharSequence contentTitle  = "舌尖旅行";
		CharSequence contentText   = "您有一条新的消息~";
		PendingIntent contentItent;
		Intent intent;
		
		if (notificationIntent == null) {
			intent = new Intent(context, MainActivity.class);
		} else {
			intent = notificationIntent;
			Bundle bundle = notificationIntent.getExtras();
			if (bundle.containsKey("msg-header"))
				contentHeader = bundle.getString("msg-header");
			
			if (bundle.containsKey("msg-title"))
				contentTitle = bundle.getString("msg-title");
	
			if (bundle.containsKey("msg-content"))
				contentText = bundle.getString("msg-content");
		}
		
		Notification notification = new Notification(
				R.drawable.ic_launcher, 
				contentHeader, 
				System.currentTimeMillis());
		notification.flags  |=  Notification.FLAG_AUTO_CANCEL;
		notification.flags  |=  Notification.FLAG_SHOW_LIGHTS;
		notification.defaults  =  Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.ledARGB  =  Color.BLUE;
		notification.ledOnMS  =  3000;
		
		
		contentItent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentItent);
		
		notificationManager.notify(DINGDING_NOTIFICATION, notification);
	}
	
	/**
	 * Before delegating, the single "msg-content" text is copied into "msg-content-one", and the
	 * subtext and info lines are set. Both calls get the application context.
	 */
	public void showNotification(Context context, Intent notificationIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (notificationIntent != null) {
				Bundle bundle = notificationIntent.getExtras();
				// The newer layout reads its body text from "msg-content-one"
				if (bundle.containsKey("msg-content")) {
					notificationIntent.putExtra("msg-content-one", bundle.getString("msg-content"));
				}
				
				notificationIntent.putExtra("msg-content-two", "");
				notificationIntent.putExtra("msg-content-oth", "舌尖旅行");
			}
			showNotificationN(context.getApplicationContext(), notificationIntent);
		} else
			showNotificationH(context.getApplicationContext(), notificationIntent);
	}
	
	/**
	 * Removes every notification this app has posted, not only the one with the shared id.
	 */
	public static void clearNotification(Context ctx) {
    	NotificationManager notificationManager = (NotificationManager)
    			ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
    	notificationManager.cancelAll();
    }
}
