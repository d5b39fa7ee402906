/*
 * Builds the JSON request bodies for the coupon endpoints and wraps them as HTTP entities, which a
 * caller posts to the URLs held in the static fields. Each static method fills a new JSONObject
 * from its arguments, from values read through DingdingData.getData with the given Activity, and
 * from optional coordinates, then serializes it. Nothing is kept between calls, so the methods can
 * be called in any order.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;

import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.view.LocationService;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon {
	
	/**
	 * Each URL is formed once, when the class is initialized, by appending a path to
	 * Common.BASE_URL. No builder here reads these fields, so the caller must pair each body with
	 * its matching URL.
	 */
	public static String coupon_list_interface_url = Common.BASE_URL + "coupon/list.json";
	public static String user_coupon_list_interface_url = Common.BASE_URL + "v2/user/coupon/list.json";
	public static String coupon_detail_interface_url = Common.BASE_URL + "coupon/detail.json";
	public static String user_coupon_add_interface_url = Common.BASE_URL + "user/coupon/add.json";
	public static String user_coupon_delete_interface_url = Common.BASE_URL + "user/coupon/delete.json";
	
	/**
	 * coupon_id and restaurant_id are always sent. user_id is sent only when getData returns a
	 * non-empty value for it, and coordinates from LocationService are sent only when
	 * location_status is set.
	 */
	public static StringEntity coupon_detail(String coupon_id, String restaurant_id, Activity activity){
		JSONObject client = new JSONObject();
		try {
			if (!DingdingData.getData("user_id", activity).equals("")) {
				client.put("user_id", DingdingData.getData("user_id", activity));
			}
			client.put("coupon_id", coupon_id);
			client.put("restaurant_id", restaurant_id);
			// -1 means "no position". If location_status is false, both values stay -1 and the
			// check below leaves the coordinate keys out.
			double longitude = -1, latitude = -1;
			if(LocationService.location_status){
				latitude = LocationService.latitude;   //获取纬度,
				longitude = LocationService.longitude;  //获取经度,
			}
			// Both values must differ from -1. For example, longitude 120.1 with latitude -1 sends
			// neither key, and a real coordinate of exactly -1 is treated as absent.
			if(longitude !=-1 && latitude !=-1){
				client.put("longitude", longitude);
				client.put("latitude", latitude);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a put threw, the body holds only the keys added before the failure and is still
		// serialized. If the encoding is rejected, the entity stays null and the caller receives
		// null.
		StringEntity entity = null;
		try {
			entity = new StringEntity(client.toString());	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}	
		return entity;
	}
	
	
	/**
	 * nToSkip and nToReturn are passed through unchanged as the paging window. The coordinates
	 * follow the same -1 rule as coupon_detail but come from the caller rather than
	 * LocationService.
	 */
	public static StringEntity user_coupon_list(int nToSkip, int nToReturn, double longitude, double latitude, Activity activity){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", DingdingData.getData("user_id", activity));
			client.put("token", DingdingData.getData("token", activity));
			client.put("nToSkip", nToSkip);
			client.put("nToReturn", nToReturn);
			if(longitude !=-1 && latitude !=-1){
				client.put("longitude", longitude);
				client.put("latitude", latitude);
			}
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
	 * This body has the same keys and values as delete_coupon's, so only the URL it is sent to
	 * tells the two requests apart.
	 */
	public static StringEntity add_coupon(String coupon_id, String restaurant_id, Activity activity){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", DingdingData.getData("user_id", activity));
			client.put("token", DingdingData.getData("token", activity));
			client.put("coupon_id", coupon_id);
			client.put("restaurant_id", restaurant_id);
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
	 * The body is identical to add_coupon's; send it to user_coupon_delete_interface_url.
	 */
	public static StringEntity delete_coupon(String coupon_id, String restaurant_id, Activity activity){
		JSONObject client = new JSONObject();
		try {
			client.put("user_id", DingdingData.getData("user_id", activity));
			client.put("token", DingdingData.getData("token", activity));
			client.put("coupon_id", coupon_id);
			client.put("restaurant_id", restaurant_id);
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
	 * This is the only builder here that reads nothing through getData. It encodes the JSON text
	 * explicitly as UTF-8 bytes, whereas the StringEntity builders rely on the library's default
	 * charset.
	 */
	public static ByteArrayEntity coupon_list(String region, double longitude, double latitude, int nToSkip, int nToReturn, Activity activity){
		JSONObject client = new JSONObject();
		
		try {
			client.put("region", region);  
			client.put("nToSkip", nToSkip); 
			client.put("nToReturn", nToReturn);
			if(longitude !=-1 && latitude !=-1){
				client.put("longitude", longitude);
				client.put("latitude", latitude);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(client.toString().getBytes("utf-8"));	
		} catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}	
		return entity;
	}

}
