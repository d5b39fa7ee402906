/*
 * Builds the feedback request body from the user's text and contact detail, plus the shared client
 * fields, encoded as UTF-8 in a ByteArrayEntity.
 */
package com.sydenex.sjtravelmodel;

import android.util.Log;

import com.sydenex.sjtravel.MainActivity;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting {
	public final static String setting_feedback = Common.BASE_URL+"propose.json";
	/**************************************************************
	 * 功能：用户反馈
	 */
	public static  ByteArrayEntity user_feedback(String propose,String phone){
		JSONObject postjson = new JSONObject();
		ByteArrayEntity entity=null;
		try {
			postjson.put("propose", propose);
			// The phone argument is sent under the key contact_way.
			postjson.put("contact_way", phone);
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v("data", postjson.toString());
		try {
			// A JSON failure above is only printed, so the entity is still built from the fields
			// that were put. It stays null only if the encoding fails.
			entity=new ByteArrayEntity(postjson.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
		
	}
}
