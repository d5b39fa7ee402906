/*
 * Builds JSON request bodies for the want-to-eat endpoints and turns restaurant JSON from list,
 * detail and sync replies into HashMap rows through one shared mapper, restaurantMap. The callers
 * differ only in where the id comes from and how failures surface: restaurant_list keeps partial
 * results, restaurant_info returns null, and Jsonarray2Hashmap throws.
 */
package com.sydenex.sjtravelmodel;

import android.util.Log;

import com.sydenex.sjtravel.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我想吃：接口地址、请求体构造和餐厅列表解析。
 * 解析出的每行同时带有列表页和 DBHandler.insert 需要的键。
 */
public class Wanteat {
	// 当前城市的想吃排行（"全部"列表）
	public static final String city_want_eat_list_url = Common.BASE_URL
			+ "eat/wanteat/city/list.json";
	// 登录后同步本地想吃列表
	public static final String sync_wangt_eat_list_url = Common.BASE_URL
			+ "eat/wanteat/sync.json";
	// 想吃 +1
	public static final String add_want_eat_total_url = Common.BASE_URL
			+ "eat/wanteat/add.json";
	// 想吃 -1
	public static final String del_want_eat_total_url = Common.BASE_URL
			+ "eat/wanteat/delete.json";

	/**
	 * 城市想吃列表请求体，城市名为中文，所以按 UTF-8 发送
	 */
	public static ByteArrayEntity request_city_want_eat(String city,
			int nToSkip, int nToReturn) {
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		try {
			postjson.put("region", city);
			postjson.put("nToSkip", nToSkip);
			postjson.put("nToReturn", nToReturn);
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);
			// Each request carries the terminal and the MainActivity device, version and channel
			// values alongside the paging fields.
			bae = new ByteArrayEntity(postjson.toString().getBytes("utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null only if building the JSON or encoding fails.
		return bae;
	}

	/**
	 * 同步请求体：del_ids 本地已删除、add_ids 本地新增未上传
	 */
	public static StringEntity request_sync_eat(String user_id, String token,
			JSONArray del_ids, JSONArray add_ids) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", user_id);
			obj.put("token", token);
			obj.put("del_ids", del_ids);
			obj.put("add_ids", add_ids);
			obj.put("terminal", "android");
			obj.put("device_id", MainActivity.DeviceId);
			obj.put("app_version", MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			// Unlike request_city_want_eat, this relies on StringEntity's default charset rather
			// than explicit UTF-8 bytes.
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * {"count":n,"list":[...]}；出错时返回已解析的行（可能为空）
	 */
	public static ArrayList<HashMap<String, Object>> restaurant_list(String data) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			// Rows are added one by one, so a bad third item returns the first two; a body without
			// list returns an empty list.
			JSONArray jsonarr = new JSONObject(data).getJSONArray("list");
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject jb = jsonarr.getJSONObject(i);
				list.add(restaurantMap(jb, jb.get("id").toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 餐厅详情（restaurant/detail.json 原文）转成 DBHandler.insert 用的行，item_id 取 "_id"；出错返回 null
	 */
	public static HashMap<String, Object> restaurant_info(String data) {
		try {
			JSONObject jb = new JSONObject(data);
			// Detail replies identify the restaurant by _id; list and sync items use id.
			return restaurantMap(jb, jb.get("_id").toString());
		} catch (Exception e) {
			Log.e("restaurant_info", e.toString());
			return null;
		}
	}

	/**
	 * 同步接口返回的 "ids"（完整餐厅对象）转成行
	 */
	public static ArrayList<HashMap<String, Object>> Jsonarray2Hashmap(
			JSONArray items) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject jb = items.getJSONObject(i);
			list.add(restaurantMap(jb, jb.get("id").toString()));
		}
		return list;
	}

	/**
	 * Fields read with get (name, score, comment_count, kind_lable, region, price, coordinate,
	 * description, wanteat_count) must exist or JSONException is thrown; the opt-read ones fall
	 * back to empty values. Most values are stored as strings, but wanteat_count keeps its JSON
	 * type, item_label holds a JSONArray and image_count an int.
	 */
	private static HashMap<String, Object> restaurantMap(JSONObject jb, String id)
			throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("item_id", id);
		map.put("item_name", jb.get("name").toString());
		// name_dst 为空时用 name
		if (jb.optString("name_dst").equals("")) {
			map.put("item_name_dst", jb.get("name").toString());
		} else {
			map.put("item_name_dst", jb.get("name_dst").toString());
		}
		map.put("item_score", jb.get("score").toString());
		map.put("item_comment_count", jb.get("comment_count").toString());
		// 列表里是字符串，详情里是 {"lable":..} 对象，统一成字符串数组
		JSONArray kind_lable = jb.getJSONArray("kind_lable");
		JSONArray labels = new JSONArray();
		for (int i = 0; i < kind_lable.length(); i++) {
			// A label object without lable adds an empty string; a number such as 3 becomes "3".
			Object lable = kind_lable.get(i);
			if (lable instanceof JSONObject) {
				labels.put(((JSONObject) lable).optString("lable"));
			} else {
				labels.put(lable.toString());
			}
		}
		map.put("item_label", labels);
		map.put("region", jb.get("region").toString());
		map.put("locality", jb.optString("locality"));
		map.put("price", jb.get("price").toString());
		map.put("coordinate", jb.get("coordinate").toString());
		map.put("description", jb.get("description").toString());
		map.put("wanteat_count", jb.get("wanteat_count"));
		// 没有距离时为 ""
		Object distance = jb.opt("distance");
		// JSONObject.NULL counts as missing, so rows never carry the JSON null marker.
		if (distance == null || distance == JSONObject.NULL) {
			distance = "";
		}
		map.put("distance", distance);
		// 优先使用 top_image，没有时退回到 image 的 url
		JSONObject image = jb.optJSONObject("image");
		// A top_image of "" counts as absent; an image object without url gives an empty image
		// URL.
		if (!jb.optString("top_image").equals("")) {
			map.put("item_imgurl", jb.getString("top_image"));
		} else if (image != null && image.has("url")) {
			map.put("item_imgurl", image.get("url").toString());
		} else {
			map.put("item_imgurl", "");
		}
		// 列表里的 coupon 是布尔值（详情里是数组，不放入）
		if (jb.opt("coupon") instanceof Boolean) {
			// So a row may have no coupon key at all, and readers must allow for that.
			map.put("coupon", jb.get("coupon"));
		}
		map.put("item_address", jb.optString("address"));
		map.put("item_business_hours", jb.optString("business_hours"));
		map.put("item_phone", jb.optString("phone"));
		// A missing image_count becomes 0.
		map.put("item_image_count", jb.optInt("image_count"));
		return map;
	}
}
