/*
 * Builds request bodies for comment actions and parses comment responses. Each builder puts its
 * own fields plus the shared terminal, device, version and channel fields into a JSONObject and
 * wraps it as a StringEntity or a UTF-8 ByteArrayEntity; user id, name and token come from
 * DingdingData via the passed Activity. The parsers turn a response string into HashMaps holding
 * strings and raw JSON values. The URL constants are concatenated from Common.BASE_URL once, when
 * the class loads.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.util.DingdingData;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//评论相关接口
public class Comment {
	//微博分享
	public static final String comment_weibo_share_interface_url = "https://upload.api.weibo.com/2/statuses/upload.json";
	//post to server
	public static final String comment_add_interface_url = (Common.BASE_URL + "user/comment/add.json");
	public static final String comment_detail_interface_url = (Common.BASE_URL + "comment/detail.json");
	public static final String comment_list_url 			= (Common.BASE_URL + "comment/list.json");
	/**
	 * The bare base address, with no path appended.
	 */
	public static final String http_url						= (Common.BASE_URL);
	public static final String personal_comment_list_interface_url = (Common.BASE_URL + "user/comment/list.json");
	public static final String comment_modify_interface_url = (Common.BASE_URL + "comment/modify.json");
	public static final String comment_delete_interface_url = (Common.BASE_URL + "comment/delete.json");
	//点赞添加&取消
	public static final String comment_good_interface_url 	= (Common.BASE_URL + "comment/good.json");
	//顶
	public static final String comment_thanks_interface_url	= (Common.BASE_URL + "comment/thanks.json");
	/**
	 * No charset is given to StringEntity, so the HTTP library's default applies; null is returned
	 * if encoding fails.
	 */
	public static StringEntity review_detail(String id){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("comment_id", id);
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity stringEntity = null;
		try {
			 stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stringEntity;
	}
	
	/**
	 * Returns an empty map if the string is not JSON. Fields are copied in order inside one try,
	 * so the first missing field stops the rest: if score is absent, refer is kept but lable,
	 * datetime, content, content_dst and user_info are not. lable and user_info are stored as raw
	 * JSON values, not strings.
	 */
	public static HashMap<String, Object> comment_detail_map(String string) {
		HashMap<String, Object> mapObject = new HashMap<String, Object>();
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(string);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return mapObject;
		}

		try {
			mapObject.put("refer", jsonObj.get("info_from").toString());
			mapObject.put("score", jsonObj.get("score").toString());
			mapObject.put("lable", jsonObj.get("lable"));
			mapObject.put("datetime", jsonObj.get("datetime").toString());
			mapObject.put("content", jsonObj.get("content").toString());
			mapObject.put("content_dst", jsonObj.get("content_dst").toString());
			mapObject.put("user_info", jsonObj.get("user_info"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// useful is read in its own try so it is set even when an earlier field was missing.
		try {
			mapObject.put("useful", jsonObj.get("useful").toString());
		} catch (JSONException e) {
			//没有useful字段时默认为0
			mapObject.put("useful", "0");
		}

		return mapObject;
	}
	
	/**
	 * Paged comment list for one restaurant; no user fields are sent, so it works without a login.
	 */
	public static StringEntity comment_list(String restaurant_id,int nToSkip,int nToReturn){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("restaurant_id", restaurant_id);
			jsonObject.put("nToSkip", nToSkip);
			jsonObject.put("nToReturn", nToReturn);
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity stringEntity = null;
		try {
			 stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stringEntity;
	}
	
	/**
	 * Paged list of the current user's own comments, identified by the stored id and token.
	 */
	public static StringEntity mine_comment_list(Activity activity,int nToSkip,int nToReturn){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", DingdingData.getData("id", activity));
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("nToSkip", nToSkip);
			jsonObject.put("nToReturn", nToReturn);
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity stringEntity = null;
		try {
			 stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stringEntity;
	}
	
	/**
	 * Result holds count and items, items being one map per comment with cid, refer, datetime,
	 * content and score as strings and user and label as raw JSON values (the response's lable is
	 * stored under label). Any missing field aborts the whole parse, so the map may hold only
	 * count, or nothing when count is missing or the text is not JSON; callers must not assume
	 * items exists.
	 */
	public static HashMap<String, Object> stringToArrayCommentList(String result){
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		try {			
			JSONObject jsonObj = new JSONObject(result);
			map.put("count", jsonObj.getInt("count"));
			JSONArray json = (JSONArray)jsonObj.get("list");
			for (int i = 0; i < json.length(); i++) {
				Map<String, Object> listItem = new HashMap<String, Object>();
				JSONObject jo=json.getJSONObject(i);
				listItem.put("cid", jo.get("id").toString());
				listItem.put("refer", jo.get("info_from").toString());
				listItem.put("datetime", jo.get("datetime").toString());
				listItem.put("content", jo.get("content").toString());
				listItem.put("score",  jo.get("score").toString());
				listItem.put("user", jo.get("user_info"));
				listItem.put("label", jo.get("lable"));
				listItems.add(listItem);
			}
			map.put("items", listItems);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return map;
	}
	
	public static ByteArrayEntity comment_weibo_share(String share_content, Bitmap share_image,Activity activity){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", DingdingData.getData("wb_access_token", activity));
			jsonObject.put("status",share_content);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality argument of 50; the encoded bytes
			// collected in baos are put under pic.
			share_image.compress(Bitmap.CompressFormat.PNG, 50, baos);
			jsonObject.put("pic", baos.toByteArray());
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity byteArrayEntity = null;
		try {
			// Any JSONException above was only printed, so encoding proceeds with the fields put
			// so far; null is returned only if encoding fails.
			byteArrayEntity = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		return byteArrayEntity;
	}
	
	/**
	 * Body without images; the user id and display name are read from the stored keys id and
	 * nickname. A JSONException is ignored, so encoding proceeds with whatever fields were put.
	 */
	public static ByteArrayEntity comment_add(final String content,final String title, Double score,
			final String restaurantId, Activity activity){
		JSONObject jsonObject = new JSONObject();
		ByteArrayEntity byteArrayEntity =null;
		try {
			jsonObject.put("content", content);
			jsonObject.put("title",title);
			jsonObject.put("user_id", DingdingData.getData("id", activity));
			jsonObject.put("user_name", DingdingData.getData("nickname", activity));
			jsonObject.put("score", score);
			jsonObject.put("restaurant_id", restaurantId);
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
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
	
	/**
	 * Overload with an images array; it reads the stored keys user_id and user, and returns null
	 * when any put fails instead of a partial body.
	 */
	public static ByteArrayEntity comment_add(final String content, final String title,
			Double score, String restaurantId,JSONArray images, Activity activity){
		JSONObject jsonObject = new JSONObject();
		ByteArrayEntity byteArrayEntity =null;
		try {
			jsonObject.put("content", content);
			jsonObject.put("title",title);
			jsonObject.put("images",images);
			jsonObject.put("user_id", DingdingData.getData("user_id", activity));
			jsonObject.put("user_name", DingdingData.getData("user", activity));
			jsonObject.put("score", score);
			jsonObject.put("restaurant_id", restaurantId);
			jsonObject.put("token", DingdingData.getData("token", activity));
			jsonObject.put("terminal", "android");
			jsonObject.put("device_id", MainActivity.DeviceId);
			jsonObject.put("app_version", MainActivity.Version);
			jsonObject.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			return byteArrayEntity;
		}
		try {
			byteArrayEntity = new ByteArrayEntity(jsonObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {	
		}
		return byteArrayEntity;
	}
	
	/**
	 * content is left out when empty, while score, image_add and image_delete are always sent;
	 * returns null if building the JSON fails.
	 */
	public static ByteArrayEntity comment_modify(String content,Double score, String comment_id, JSONArray defaultImages, JSONArray deletedImages, Activity activity) {
		JSONObject jobj = new JSONObject();
		try {
			if(!(content.equals(""))){
				jobj.put("content", content);
			}
			jobj.put("token", DingdingData.getData("token", activity));
			jobj.put("score", score);
			jobj.put("comment_id",comment_id);
			jobj.put("user_id", DingdingData.getData("user_id", activity));
			jobj.put("image_add", defaultImages);
			jobj.put("image_delete", deletedImages);
			jobj.put("terminal", "android");
			jobj.put("device_id", MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException ej) {
			ej.printStackTrace();
			return null;
		}
		ByteArrayEntity bj = null;
		try {
			bj = new ByteArrayEntity(jobj.toString()
					.getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return bj;
	}
	
	//删除单个/多个评论
	public static ByteArrayEntity comment_delete(JSONArray commentIds, Activity activity) {
		// Every id in commentIds goes into one request; null is returned if building the JSON
		// fails.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("token", DingdingData.getData("token", activity));
			jobj.put("user_id", DingdingData.getData("user_id", activity));
			jobj.put("comment_ids", commentIds);
			jobj.put("terminal", "android");
			jobj.put("device_id", MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		ByteArrayEntity bj = null;
		try {
			bj = new ByteArrayEntity(jobj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return bj;
	}
	
	/**
	 * value is sent as code; user_id is included only when the stored user_id is non-empty, so the
	 * body can be built without a login. Returns null if building the JSON fails.
	 */
	public static ByteArrayEntity comment_good(String comment_id, int value, Activity activity){
		JSONObject jobj = new JSONObject();
		try{
			String user_id = DingdingData.getData("user_id", activity);
			if(!(user_id.equals(""))){
				jobj.put("user_id", user_id);
			}
			jobj.put("code", value);
			jobj.put("comment_id",comment_id);
			jobj.put("terminal", "android");
			jobj.put("device_id", MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		ByteArrayEntity bj = null;
		try {
			bj = new ByteArrayEntity(jobj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return bj;
	}
	
	/**
	 * Builds a body identical in shape to comment_good: code, comment_id and the optional user_id,
	 * with the same null return on JSON failure.
	 */
	public static ByteArrayEntity comment_thanks(String comment_id, int value, Activity activity){
		JSONObject jobj = new JSONObject();
		try{
			String user_id = DingdingData.getData("user_id", activity);
			if(!(user_id.equals(""))){
				jobj.put("user_id", user_id);
			}
			jobj.put("code", value);
			jobj.put("comment_id",comment_id);
			jobj.put("terminal", "android");
			jobj.put("device_id", MainActivity.DeviceId);
			jobj.put("app_version", MainActivity.Version);
			jobj.put("channel_name", MainActivity.ChannelName);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		ByteArrayEntity bj = null;
		try {
			bj = new ByteArrayEntity(jobj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return bj;
	}
}
