/*
 * Receives push SDK broadcasts and branches on the integer "action" extra. One action carries a
 * custom payload, which is parsed as JSON, routed to MessageManager, possibly shown as a
 * notification and forwarded to ChatActivity, then acknowledged to the SDK. Another reads a client
 * id and a third only logs feedback fields. Whether a notification appears depends on the login
 * flag, the push setting and the user id stored through DingdingData.
 */
package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sydenex.sjtravel.ChatActivity;
import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.MessageCenterActivity;
import com.igexin.sdk.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GTPushReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private Activity mActivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Action values not listed below fall through to default and are ignored.
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			processCustomMessage(context, bundle);
			// The acknowledgement is sent after processCustomMessage returns, with this
			// broadcast's task and message ids and the fixed code 90001; JSON errors are caught
			// inside, so it is sent even for a malformed payload.
			PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			break;

		// Only writes the feedback fields to the debug log.
		case 10006:
			String appid = bundle.getString("appid");
			String feedbackTaskid = bundle.getString("taskid");
			String actionid = bundle.getString("actionid");
			String feedbackResult = bundle.getString("result");
			long timestamp = bundle.getLong("timestamp");

			Log.d("GetuiSdkDemo", "appid = " + appid);
			Log.d("GetuiSdkDemo", "taskid = " + feedbackTaskid);
			Log.d("GetuiSdkDemo", "actionid = " + actionid);
			Log.d("GetuiSdkDemo", "result = " + feedbackResult);
			Log.d("GetuiSdkDemo", "timestamp = " + timestamp);
			break;

		default:
			break;
		}
	}
	private void processCustomMessage(Context context, Bundle bundle) { 
		byte[] payload = bundle.getByteArray("payload");
        try {            	
        	if (payload != null) {
                // Bytes are decoded with the platform default charset, and the payload must be a
                // JSON object with a "type" string or the rest is skipped.
                String extras = new String(payload);
                JSONObject msg = new JSONObject(extras);
                // Types other than these three skip MessageManager but still reach the
                // notification step.
                if (msg.getString("type").equals("fans")){
                	MessageManager.NewFans(context, msg);
                }
                else if (msg.getString("type").equals("push")){
                	MessageManager.NewPush(context, msg);
                }
                else if (msg.getString("type").equals("message")){
                	MessageManager.NewMessage(context, msg);
                }              			                               
                boolean is_login = DingdingData.getData("isLogin", context).equals("true");
                
                // Every type gets the same MessageCenterActivity intent and fixed texts.
                NotificationUtil note = new NotificationUtil();
				Intent i = new Intent(context, MessageCenterActivity.class);
				i.putExtra("msg-header", "来自舌尖君的新消息");
				i.putExtra("msg-title", "舌尖旅行");
				i.putExtra("msg-content", "您有一条新的消息~");
				
				// Notifies only when pushes are switched on (the stored setting, which holds even when
				// this receiver starts the process) and the user is logged in. Non-"push" types must
				// also be addressed to the current user_id, and a missing user_info aborts processing.
				if (!DingdingData.getData("push", context).equals("close") && is_login){
					// "push" messages notify without checking the receiver.
					if (msg.getString("type").equals("push")){
						note.showNotificationH(context, i);	
					}else{
						JSONObject user_info = msg.getJSONObject("user_info");
						if (user_info.getString("receiver_id").equals(DingdingData.getData("user_id", context))){
							note.showNotificationH(context, i);	
						}
					}
				}
				
				// Runs after the notification step, so a JSONException there, such as a missing
				// user_info while notifications are enabled, also skips this update.
				if (msg.getString("type").equals("push") ||
					msg.getString("type").equals("message")){
					ChatActivity.NewMessage(msg);
				}
			}
        	
        } catch (JSONException e) {
			// Exceptions are only printed and the broadcast is otherwise handled normally.
			e.printStackTrace();
		}
    }
	
}
