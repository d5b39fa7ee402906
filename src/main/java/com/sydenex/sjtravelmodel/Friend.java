/*
 * Builds JSON request bodies for the follow, fans and user-search endpoints and wraps them as HTTP
 * entities. Every method adds the same client fields: terminal "android", plus the device id, app
 * version and channel name read from MainActivity's static fields at call time. Those fields
 * therefore go out with whatever values they hold at that moment. Identity comes from the method
 * arguments rather than from storage, and each call starts from a new JSONObject, so calls share
 * no state.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;

import com.sydenex.sjtravel.MainActivity;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend{
	
	/**
	 * These URLs are built from Common.BASE_URL at class initialization. The builders below never
	 * reference them, so the caller pairs each body with its URL.
	 */
	public static String USER_FOLLOW_LIST_URL = Common.BASE_URL + "user/follow/list.json";
	public static String USER_FANS_LIST_URL = Common.BASE_URL + "user/fans/list.json";
	public static String USER_SEARCH = Common.BASE_URL + "user/search.json"; 
	public static String USER_ADD_FOLLOW = Common.BASE_URL + "user/follow/add.json"; 
	public static String USER_CANCEL_FOLLOW = Common.BASE_URL + "user/follow/cancel.json"; 
	
	
	/**
	 * user_id and token identify the caller, and follow_id names the other user. The keys and
	 * values match AddFollow exactly, so only the URL tells the two requests apart.
	 */
	public static StringEntity CancelFollow(String token,String user_id,String follow_id){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", user_id);
			client.put("token", token);
			client.put("follow_id",follow_id);
			client.put("terminal", "android");
			// These values are read from MainActivity at call time. org.json's put removes a key
			// whose value is null, so a field that was never set is left out rather than sent as
			// null.
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * The body is identical to CancelFollow's; send it to USER_ADD_FOLLOW.
	 */
	public static StringEntity AddFollow(String token,String user_id,String follow_id){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", user_id);
			client.put("token", token);
			client.put("follow_id",follow_id);
			client.put("terminal", "android");
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * Neither token nor user_id is sent for a search. nToSkip and nToReturn are passed through
	 * unchanged as the paging window.
	 */
	public static ByteArrayEntity UserSearch(String search_key,int nToSkip,int nToReturn){
		JSONObject client = new JSONObject();
		try {
			client.put("search_key", search_key);
			client.put("nToSkip", nToSkip);
			client.put("nToReturn", nToReturn);
			client.put("terminal", "android");
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = null;
		try {
			// The body is encoded explicitly as UTF-8 bytes, unlike the StringEntity builders,
			// which rely on the library's default charset. If the encoding is rejected, the
			// exception is swallowed without any output and the method returns null.
			entity = new ByteArrayEntity(client.toString().getBytes("utf-8"));	
		} catch (UnsupportedEncodingException e) {	
		}
		return entity;
	}
	
	/**
	 * The caller must build the ids array, which is placed whole under user_ids. An empty array is
	 * serialized as [].
	 */
	public static StringEntity FansListByIds(String token,String user_id,JSONArray ids){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", user_id);
			client.put("token", token);
			// Putting the JSONArray object keeps user_ids as a nested array in the serialized body
			// rather than as a quoted string.
			client.put("user_ids",ids);
			client.put("terminal", "android");
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * The body carries user_id and the paging window but no token. Its keys match FansList's, so
	 * the URL decides which list is returned.
	 */
	public static StringEntity FollowList(Activity activity,String user_id,int nToSkip,int nToReturn){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id",user_id);
			client.put("nToSkip", nToSkip);
			client.put("nToReturn", nToReturn);
			client.put("terminal", "android");
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * The body has the same keys as FollowList's; pair it with USER_FANS_LIST_URL. A failed put
	 * leaves a partial body, and a rejected encoding makes the method return null.
	 */
	public static StringEntity FansList(Activity activity,String user_id,int nToSkip,int nToReturn){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id",user_id);
			client.put("nToSkip", nToSkip);
			client.put("nToReturn", nToReturn);
			client.put("terminal", "android");
			client.put("device_id", MainActivity.DeviceId);
			client.put("app_version", MainActivity.Version);
			client.put("channel_name",MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}
		return entity;
	}
}
