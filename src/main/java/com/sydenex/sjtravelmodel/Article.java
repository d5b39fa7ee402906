/*
 * Prepares request bodies for the article list and for the user's article collection (list, add,
 * delete), and turns a returned article array into display rows. Each builder fills one JSONObject
 * with its own fields plus the shared terminal, device, version and channel fields, then encodes
 * it as UTF-8 bytes. User id and token come from DingdingData through the Activity passed in. The
 * URL constants are concatenated from Common.BASE_URL once, when the class loads.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.util.Log;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.util.DingdingData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
	public static String ARTICLE_LIST_URL = Common.BASE_URL + "article/list.json";
	public static String ARTICLE_COLLECT_LIST_URL = Common.BASE_URL + "article/collect/list.json";
	public static String ARTICLE_COLLECT_ADD_URL = Common.BASE_URL + "article/collect/add.json";
	public static String ARTICLE_COLLECT_DEL_URL = Common.BASE_URL + "article/collect/delete.json";
	
	public static ByteArrayEntity article_list_params(int nToSkip,int nToReturn,Activity activity){
		JSONObject jsonObject = new JSONObject();
		ByteArrayEntity byteArrayEntity = null;
		try {
			jsonObject.put("nToSkip", nToSkip);
			jsonObject.put("nToReturn", nToReturn);
			// user_id and token are added only when the user is logged in and both stored values
			// are non-empty; otherwise the request goes out without them.
			if(DingdingData.isLogin(activity)&&!DingdingData.getData("id", activity).equals("")&&!DingdingData.getData("token", activity).equals("")){
				jsonObject.put("user_id", DingdingData.getData("id", activity));
				jsonObject.put("token", DingdingData.getData("token", activity));
			}
			jsonObject.put("city", DingdingData.getData("city", activity));
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id",MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
		}
		// An earlier JSONException is swallowed, so the body can lack every field after the
		// failing put; only an encoding failure makes the method return null.
		try {
			byteArrayEntity = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		return byteArrayEntity;
	}
	/**
	 * Each element's article_id, title, datetime, user, abstract and cover are read inside one
	 * try, so an element missing any of them is dropped and the result can be shorter than
	 * content; an empty array gives an empty list.
	 */
	public static ArrayList<HashMap<String, String>> dataFormat(JSONArray content) {
		ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < content.length(); i++) {
			try {
				JSONObject obj = (JSONObject)(content.get(i));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("item_id", obj.get("article_id").toString());
				map.put("item_title", obj.get("title").toString());
				map.put("item_date", obj.get("datetime").toString());
				map.put("item_author", obj.get("user").toString());
				map.put("item_abstract", obj.get("abstract").toString());
				map.put("item_img", obj.get("cover").toString());
				// Items with no collect field are marked "YES"; e.g. an article object without
				// collect yields collect=YES, while one carrying collect "NO" keeps "NO".
				if(obj.has("collect")){
					map.put("collect", obj.get("collect").toString());
				}else{
					map.put("collect", "YES");
				}
				listItem.add(map);
			} catch (JSONException e) {
			}

		}
		return listItem;
	}
	
	/**
	 * With kind 1 the single id is wrapped in an array under article_ids, e.g. "42" gives
	 * {"article_ids":["42"]}; any other kind sends it as the scalar article_id.
	 */
	public static ByteArrayEntity collectData(String article_id,Activity activity,int kind){
		JSONObject jsonObject = new JSONObject();
		ByteArrayEntity data = null;
		try {
			if(kind == 1){
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(article_id);
				jsonObject.put("article_ids", new JSONArray(ids));
			}else{
				jsonObject.put("article_id", article_id);
			}
			jsonObject.put("user_id", DingdingData.getData("id", activity));
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id",MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
		}
		try {
			data = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return data;
	}
	/**
	 * Every id in articleIds goes into one article_ids array, so several collected articles are
	 * removed by a single request; the body is also written to the verbose log before encoding.
	 */
	public static ByteArrayEntity deleteCollect(
			ArrayList<String> articleIds, Activity activity) {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray(articleIds);
		ByteArrayEntity data = null;
		try {
			jsonObject.put("article_ids", jsonArray);
			jsonObject.put("user_id", DingdingData.getData("id", activity));
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id",MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
		}
		Log.v("data", jsonObject.toString());
		try {
			data = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return data;
	}
	
	/**
	 * Unlike article_list_params, user_id and token are always put here with whatever DingdingData
	 * holds, whether or not the user is logged in.
	 */
	public static ByteArrayEntity collectList(Activity activity,int nToSkip,int nToReturn){
		JSONObject jsonObject = new JSONObject();
		ByteArrayEntity byteArrayEntity = null;
		try {
			jsonObject.put("user_id", DingdingData.getData("id", activity));
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("nToSkip", nToSkip);
			jsonObject.put("nToReturn", nToReturn);
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id",MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
		}
		try {
			byteArrayEntity = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return byteArrayEntity;
	}
}
