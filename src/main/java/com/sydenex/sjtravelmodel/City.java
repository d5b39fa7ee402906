/*
 * Builds UTF-8 JSON bodies for the city list and city detail requests, each carrying the shared
 * terminal, device, version and channel fields from MainActivity; the detail body also carries the
 * city id and, when available, the current position.
 */
package com.sydenex.sjtravelmodel;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.view.LocationService;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class City {
	public static String CITY_LIST_URL = Common.BASE_URL + "city/list.json";
	public static String CITY_DETAIL_URL = Common.BASE_URL + "city/info.json";
	
	public static ByteArrayEntity sendPostCityList() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("terminal", "android");
			jobj.put("device_id",MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jobj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
	    return entity;
	}

	public static ByteArrayEntity sendPostCityDetail(String cityID) {
		JSONObject jobj = new JSONObject();
		ByteArrayEntity entity = null;
		try {
			jobj.put("city_id", cityID);
			// Coordinates are added only when LocationService.request_status is true; otherwise
			// the detail request carries no position.
			if(LocationService.request_status)
			{
				//发送当前坐标给服务器
				jobj.put("latitude", LocationService.latitude);
				jobj.put("longitude", LocationService.longitude);
			}
			jobj.put("terminal", "android");
			jobj.put("device_id",MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
			// Encoding sits in the same try as the puts, so either a JSON or an encoding failure
			// returns null rather than a partial body.
			entity = new ByteArrayEntity(jobj.toString().getBytes("utf-8"));
		}catch(UnsupportedEncodingException | JSONException e){	
		}
	    return entity;
	}
}
