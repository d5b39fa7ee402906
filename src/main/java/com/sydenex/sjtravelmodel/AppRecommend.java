/*
 * Builds the JSON request body for the recommended-application list, combining the caller's paging
 * values with the device, version and channel fields read from MainActivity's static fields.
 */
package com.sydenex.sjtravelmodel;

import com.sydenex.sjtravel.MainActivity;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRecommend {
	public static String app_recommend_list_url = Common.BASE_URL+"application/list.json"; 
	
	public static StringEntity app_recommend_list(int nToSkip,int nToReturn){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("nToSkip", nToSkip);
			jsonObject.put("nToReturn", nToReturn);
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id",MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity stringEntity = null;
		try {
			// The StringEntity here gets no charset, so the HTTP library's default is used rather
			// than UTF-8; if encoding fails, null is returned.
			stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stringEntity;
	}
}
