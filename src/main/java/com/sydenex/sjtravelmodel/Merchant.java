/*
 * Builds the JSON request bodies for the restaurant search, detail and collection calls, and turns
 * the server's JSON replies back into HashMaps. Each builder method fills a JSONObject from its
 * arguments and adds the shared client fields read at call time from the MainActivity statics
 * DeviceId, Version and ChannelName. It then encodes the object as UTF-8 bytes in a
 * ByteArrayEntity. The collection and detail builders also read the signed-in user's id and token
 * through DingdingData. The parsers restaurant_list and restaurant_infoMap go the other way and
 * copy known keys out of a response string.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.util.Log;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.util.DingdingData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant {
	/**
	 * The bare base address; every other endpoint below appends a path to it.
	 */
	public static final String http_url = Common.BASE_URL;
	public static final String search_interface_url = Common.BASE_URL
			+ "restaurant/search.json";
	public static final String coor_search_interface_url = Common.BASE_URL
			+ "restaurant/coor/search.json";
	/**
	 * Same path as search_interface_url, so searching and filtering reach one endpoint.
	 */
	public static final String filter_restaurant_interface_url = Common.BASE_URL
			+ "restaurant/search.json";
	public static final String restaurant_detail_interface_url = Common.BASE_URL
			+ "restaurant/detail.json";
	// 获取图片信息
	public static final String image_url = Common.BASE_URL
			+ "restaurant/image.json";
	// 添加收藏接口
	public final static String collection_url = Common.BASE_URL
			+ "restaurant/collect/add.json";
	// 添加收藏列表页接口
	public final static String collection_list_url = Common.BASE_URL
			+ "restaurant/collect/list.json";
	// 取消收藏接口
	public final static String collection_cancel_url = Common.BASE_URL
			+ "restaurant/collect/delete.json";

	/**************************************************************
	 * 功能：默认列表
	 * 
	 * @param search_key
	 *            ：搜索关键字
	 */
	public static ByteArrayEntity coor_filter_restaurant(String search_key,
			String search_label, int nToSkip, int nToReturn, double latitude,
			double longitude, int score, int price_low, int price_high,
			Double distance, String sort_key, String order_by, String region,
			String locality, JSONArray other, double des_latitude,
			double des_longitude, int entrance_code, boolean in_local) {
		JSONArray arr = new JSONArray();
		Log.e("SentLabelCoor", search_label);
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		try {
			// sort_key, locality and search_label must not be null, because equals is called on
			// each of them. The combined values "price_asc" and "price_desc" are reduced to plain
			// "price" before sort_key is sent.
			if (sort_key.equals("price_asc")) {
				sort_key = "price";
				postjson.put("order_by", "asc");
			}
			if (sort_key.equals("price_desc")) {
				sort_key = "price";
				postjson.put("order_by", "desc");
			}
			JSONObject dc = new JSONObject();
			// -1 in either coordinate means there is no user position, so user_coor is left out.
			// For example, latitude 31.2 with longitude -1 sends no user_coor at all.
			if (latitude != -1 && longitude != -1) {
				JSONObject uc = new JSONObject();
				uc.put("latitude", latitude);
				uc.put("longitude", longitude);
				postjson.put("user_coor", uc);
			}
			// destination_coor is always sent, whatever values des_latitude and des_longitude
			// hold.
			dc.put("latitude", des_latitude);
			dc.put("longitude", des_longitude);
			// An empty locality leaves the key out rather than sending "".
			if (!locality.equals("")) {
				postjson.put("locality", locality);
			}
			JSONArray ja_label = new JSONArray();
			// The single label goes into an array under the key "kind_lable", or the array stays
			// empty when no label is given.
			if (!search_label.equals("")) {
				ja_label.put(search_label);
			}
			postjson.put("key", search_key);
			postjson.put("kind_lable", ja_label);
			postjson.put("destination_coor", dc);
			postjson.put("nToSkip", nToSkip);
			postjson.put("nToReturn", nToReturn);
			// Both distance fields are always sent as the constant -1 by this builder.
			postjson.put("user_distance", -1);
			postjson.put("destination_distance", -1);
			postjson.put("score", score);
			postjson.put("price_low", price_low);
			postjson.put("price_high", price_high);
			postjson.put("distance", distance);
			postjson.put("sort_key", sort_key);
			postjson.put("order_by", order_by);
			postjson.put("region", region);
			postjson.put("other", arr);
			postjson.put("terminal", "android");
			// These statics are read when the body is built, so it carries whatever MainActivity
			// holds at that moment.
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);
			postjson.put("entrance_code", entrance_code);
			postjson.put("in_local", in_local);
			Log.e("post_json", postjson.toString());
			try {
				// bae is assigned only here, after every put has succeeded. Any earlier
				// JSONException, such as a NaN or infinite number passed to put, leaves it null.
				bae = new ByteArrayEntity(
						postjson.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
			}

		} catch (JSONException je) {
			// Returns null, because a JSON failure always happens before the entity is created.
			return bae;
		}
		return bae;
	}

	/**************************************************************
	 * 功能：附近列表
	 * 
	 * @param search_key
	 *            ：搜索关键字
	 */
	public static ByteArrayEntity restaurant_nearby(String search_key,
			String search_label, int nToSkip, int nToReturn, double latitude,
			double longitude, int score, int price_low, int price_high,
			Double distance, String sort_key, String order_by, String region,
			String locality, JSONArray other, String type, String restaurant_id) {
		// Follows the same steps as coor_filter_restaurant, but sends the coordinates as flat
		// fields. It has no destination, distance or entrance fields, and it adds restaurant_id.
		JSONArray arr = new JSONArray();
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		try {
			if (sort_key.equals("price_asc")) {
				sort_key = "price";
				postjson.put("order_by", "asc");
			}
			if (sort_key.equals("price_desc")) {
				sort_key = "price";
				postjson.put("order_by", "desc");
			}
			if (!locality.equals("")) {
				postjson.put("locality", locality);
			}
			JSONArray ja_label = new JSONArray();
			if (!search_label.equals("")) {
				ja_label.put(search_label);
			}
			postjson.put("key", search_key);
			postjson.put("kind_lable", ja_label);
			postjson.put("nToSkip", nToSkip);
			postjson.put("nToReturn", nToReturn);
			// The same -1 rule as above applies, except the position goes into top-level latitude
			// and longitude keys.
			if (latitude != -1 && longitude != -1) {
				postjson.put("latitude", latitude);
				postjson.put("longitude", longitude);
			}
			postjson.put("score", score);
			postjson.put("price_low", price_low);
			postjson.put("price_high", price_high);
			postjson.put("distance", distance);
			postjson.put("sort_key", sort_key);
			postjson.put("order_by", order_by);
			postjson.put("region", region);
			postjson.put("other", arr);
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);
			// A null restaurant_id leaves the key out, since JSONObject.put removes a key that is
			// given null.
			postjson.put("restaurant_id", restaurant_id);
			Log.e("post_json", postjson.toString());
			try {
				bae = new ByteArrayEntity(
						postjson.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
			}

		} catch (JSONException je) {
			return bae;
		}
		return bae;

	}

	/**************************************************************
	 * 功能：搜索
	 * 
	 * @param search_key
	 *            ：搜索关键字
	 */
	public static ByteArrayEntity filter_restaurant(String search_key,
			String search_label, int nToSkip, int nToReturn, double latitude,
			double longitude, int score, int price_low, int price_high,
			Double distance, String sort_key, String order_by, String region,
			String locality, JSONArray other, int entrance_code,
			boolean in_local) {
		// The same body as restaurant_nearby without restaurant_id, plus entrance_code and
		// in_local.
		JSONArray arr = new JSONArray();
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		try {
			if (sort_key.equals("price_asc")) {
				sort_key = "price";
				postjson.put("order_by", "asc");
			}
			if (sort_key.equals("price_desc")) {
				sort_key = "price";
				postjson.put("order_by", "desc");
			}
			if (!locality.equals("")) {
				postjson.put("locality", locality);
			}
			JSONArray ja_label = new JSONArray();
			if (!search_label.equals("")) {
				ja_label.put(search_label);
			}
			postjson.put("key", search_key);
			postjson.put("kind_lable", ja_label);
			postjson.put("nToSkip", nToSkip);
			postjson.put("nToReturn", nToReturn);
			if (latitude != -1 && longitude != -1) {
				postjson.put("latitude", latitude);
				postjson.put("longitude", longitude);
			}
			postjson.put("score", score);
			postjson.put("price_low", price_low);
			postjson.put("price_high", price_high);
			postjson.put("distance", distance);
			postjson.put("sort_key", sort_key);
			postjson.put("order_by", order_by);
			postjson.put("region", region);
			postjson.put("other", arr);
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);
			postjson.put("entrance_code", entrance_code);
			postjson.put("in_local", in_local);
			Log.e("post_json", postjson.toString());
			try {
				bae = new ByteArrayEntity(
						postjson.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
			}

		} catch (JSONException je) {
			return bae;
		}
		return bae;
	}

	/**
	 * Expects an object whose "list" array holds restaurant objects, and maps each one to display
	 * keys. Parsing stops at the first element that lacks a required key, and the items added
	 * before it are still returned.
	 */
	public static ArrayList<HashMap<String, Object>> restaurant_list(String data) {
		Log.e("data", data);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		JSONArray jsonarr = null;
		try {
			JSONObject json = new JSONObject(data);
			// If "list" is missing or is not an array, the exception is caught below and the
			// result is an empty list.
			jsonarr = (JSONArray) json.get("list");
			JSONObject jb = null;
			JSONObject ja_img = null;
			for (int i = 0; i < jsonarr.length(); i++) {
				ja_img = null;
				jb = (JSONObject) jsonarr.get(i);
				// Each element must have an "image" object, even when top_image is used instead,
				// or parsing stops here.
				ja_img = jb.getJSONObject("image");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("item_id", jb.get("id").toString());
				map.put("item_name", jb.get("name").toString());
				// An empty name_dst falls back to name. For example, name "A" with name_dst ""
				// gives item_name_dst "A".
				if (jb.get("name_dst").toString().equals("")) {
					map.put("item_name_dst", jb.get("name").toString());
				} else {
					map.put("item_name_dst", jb.get("name_dst").toString());
				}
				map.put("item_score", jb.get("score").toString());
				map.put("item_comment_count", jb.get("comment_count")
						.toString());
				// The raw JSON value is kept here, unlike the neighbouring fields, which are
				// turned into strings.
				map.put("item_label", jb.get("kind_lable"));
				map.put("region", jb.get("region").toString());
				map.put("locality", jb.get("locality").toString());
				map.put("price", jb.get("price").toString());
				map.put("coordinate", jb.get("coordinate").toString());
				map.put("description", jb.get("description").toString());
				// wanteat_count and distance also keep their raw JSON types rather than strings.
				map.put("wanteat_count", jb.get("wanteat_count"));
				map.put("distance", jb.get("distance"));
				// 优先使用 top_image，没有时退回到 image 的 url
				if (jb.has("top_image") && !jb.getString("top_image").equals("")) {
					map.put("item_imgurl", jb.getString("top_image"));
				} else if (ja_img.has("url")) {
					map.put("item_imgurl", ja_img.get("url").toString());
				}
				// coupon is optional, so callers must expect the key to be missing.
				if (jb.has("coupon")) {
					map.put("coupon", jb.get("coupon"));
				}
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**************************************************************
	 * 功能：餐馆详情
	 */
	public static ByteArrayEntity get_restaurant_detail_entity(String id,
			Activity context) {
		// The user fields and the client fields are added only when DingdingData.isLogin is true
		// and the stored id and token are both non-empty. Otherwise the body has just id and
		// terminal.
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;

		try {
			byte[] data = null;
			postjson.put("id", id);
			postjson.put("terminal", "android");

			if (DingdingData.isLogin(context)) {
				if (!DingdingData.getData("id", context).equals("")
						&& !DingdingData.getData("token", context).equals("")) {
					postjson.put("user_id", DingdingData.getData("id", context));
					postjson.put("token",
							DingdingData.getData("token", context));
					postjson.put("device_id", MainActivity.DeviceId);
					postjson.put("app_version", MainActivity.Version);
					postjson.put("channel_name", MainActivity.ChannelName);
				}
			}

			try {
				data = postjson.toString().getBytes("utf-8");
				bae = new ByteArrayEntity(data);
			} catch (UnsupportedEncodingException e) {
			}

		} catch (JSONException je) {

			return bae;
		}

		return bae;
	}

	/**
	 * Copies the detail response into a map, and returns null if any required key is missing or
	 * has the wrong type.
	 */
	public static HashMap<String, Object> restaurant_infoMap(String data) {

		JSONObject jb = null;

		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject objKey = null;

		try {
			jb = new JSONObject(data);
			objKey = new JSONObject(data);
			JSONArray test_keys = new JSONArray();
			try {
				Iterator testIterator = objKey.keys();
				String key;
				while (testIterator.hasNext()) {
					key = testIterator.next().toString();
					test_keys.put(key);
				}
			} catch (Exception e) {

			}
			// jb.get throws when a key is absent, so each of these keys must be present in the
			// response.
			map.put("lable", jb.get("kind_lable"));
			map.put("address", jb.get("address"));
			map.put("business_hours", jb.get("business_hours"));
			map.put("price_zh", jb.get("price"));
			map.put("price_local", jb.get("local_price"));
			map.put("phone", jb.get("phone"));
			map.put("score", jb.get("score"));
			map.put("wanteat_count", jb.get("wanteat_count"));
			map.put("description", jb.get("description"));
			map.put("name", jb.get("name"));
			map.put("name_dst", jb.get("name_dst"));
			map.put("comment", jb.get("comment"));
			map.put("comment_count", jb.get("comment_count"));
			map.put("collect", jb.get("collect"));
			map.put("image_count", jb.get("image_count"));
			map.put("recommend_dish", jb.get("recommend_dish"));
			map.put("images", jb.get("images"));
			map.put("nearby_rests", jb.get("nearby_rests"));
			map.put("attraction", jb.get("attraction"));
			map.put("rest_tip", jb.get("rest_tip"));
			map.put("rest_label", jb.get("rest_label"));
			map.put("region", jb.get("region"));
			map.put("_id", jb.get("_id"));
			// traffic defaults to "" when absent, while coupon is simply left out.
			if (jb.has("traffic")) {
				map.put("traffic", jb.get("traffic"));
			} else {
				map.put("traffic", "");
			}
			if (jb.has("coupon")) {
				map.put("coupon", jb.get("coupon"));
			}
			// coordinate must be an object whose latitude and longitude can be read as doubles.
			JSONObject jo = jb.getJSONObject("coordinate");
			map.put("latitude", jo.getDouble("latitude"));
			map.put("longitude", jo.getDouble("longitude"));

			JSONObject ja_img = jb.getJSONObject("image");

			// 优先使用 top_image，没有时退回到 image 的 url
			if (jb.has("top_image") && !jb.getString("top_image").equals("")) {
				map.put("item_imgurl", jb.getString("top_image"));
			} else if (ja_img.has("url")) {
				map.put("item_imgurl", ja_img.get("url").toString());
			}
			
		} catch (JSONException e) {
			Log.e("error", e.toString());
			// Callers must handle null here, unlike restaurant_list, which returns a partial list.
			return null;
		}
		return map;
	}

	/**************************************************************
	 * 功能：收藏
	 */
	public static ByteArrayEntity collectData( String restaurant_id,
			Activity activity, int flag) {
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		byte[] data = null;
		try {
			// flag 1 sends the id as a one-element "restaurant_ids" array. Any other flag sends it
			// as a single "restaurant_id".
			if (flag == 1) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(restaurant_id);
				JSONArray array = new JSONArray(list);
				postjson.put("restaurant_ids", array);
			} else {
				postjson.put("restaurant_id", restaurant_id);
			}
			postjson.put("user_id",
					DingdingData.getData("id", activity));
			postjson.put("token", DingdingData.getData("token", activity));
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);

		} catch (JSONException e) {

		}

		// A JSONException above is swallowed, so the entity is still built from whatever fields
		// were put before the failure.
		try {
			data = postjson.toString().getBytes("utf-8");
			bae = new ByteArrayEntity(data);
		} catch (UnsupportedEncodingException e) {
		}
		return bae;
	}

	/**************************************************************
	 * 功能：取消收藏
	 */
	public static ByteArrayEntity deleteCollect(ArrayList<String> list,
			Activity activity) {
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		byte[] data = null;
		// Every id in the list goes into one array, so a single call sends the whole batch.
		JSONArray array = new JSONArray(list);
		try {
			postjson.put("restaurant_ids", array);
			postjson.put("user_id",
					DingdingData.getData("id", activity));
			postjson.put("token", DingdingData.getData("token", activity));
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);

		} catch (JSONException e) {

		}
		Log.v("data", array.toString());
		try {
			data = postjson.toString().getBytes("utf-8");
			bae = new ByteArrayEntity(data);
		} catch (UnsupportedEncodingException e) {
		}
		return bae;
	}

	/**
	 * Requests one page of the user's collected restaurants. nToSkip and nToReturn set the offset
	 * and the page size.
	 */
	public static ByteArrayEntity collectList(Activity activity, int nToSkip,
			int nToReturn) {
		JSONObject postjson = new JSONObject();
		ByteArrayEntity bae = null;
		byte[] data = null;
		try {
			postjson.put("user_id",
					DingdingData.getData("id", activity));
			postjson.put("token", DingdingData.getData("token", activity));
			postjson.put("nToSkip", nToSkip);
			postjson.put("nToReturn", nToReturn);
			postjson.put("terminal", "android");
			postjson.put("device_id", MainActivity.DeviceId);
			postjson.put("app_version", MainActivity.Version);
			postjson.put("channel_name", MainActivity.ChannelName);

		} catch (JSONException e) {

		}
		try {
			data = postjson.toString().getBytes("utf-8");
			bae = new ByteArrayEntity(data);
		} catch (UnsupportedEncodingException e) {
		}
		return bae;
	}
}
