/*
 * Wraps the private preferences file "dingding". It holds search and city histories, each stored
 * as a count plus indexed entries, and the logged-in user's fields, with the login flag kept as
 * the string "true" or "false". All access goes through one static reference, which is filled by
 * the constructor or by any method that takes a Context. Methods without a Context use that
 * reference as it is, so one of the others must run first or they throw a NullPointerException.
 */
package com.sydenex.sjtravel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DingdingData {
	public static SharedPreferences sharedPreferences;

	@SuppressLint("WorldReadableFiles")
    public DingdingData(Context mContext) {
		sharedPreferences = mContext.getSharedPreferences("dingding",
 Context.MODE_PRIVATE);
	}

	/**
	 * Looks up the file only on first use and returns the cached reference afterwards.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences("dingding",
					Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}
	
	/**
	 * Removes later repeats in place, keeping each first occurrence and its order; j runs down
	 * from the end so a removal never shifts an index still to be checked. ["a","b","a","c","b"]
	 * becomes ["a","b","c"], and the caller's own list is changed and returned.
	 */
	public static ArrayList<String> removeDuplicate(ArrayList<String> list){
		for(int i=0;i<list.size()-1;i++){
	         for(int j=list.size()-1;j>i;j--){
	           if(list.get(j).equals(list.get(i))){
	             list.remove(j);
	            }
	         }
	     }
		return list;
	}

	/**
	 * Writes the size and the entries Search_History_0 to n-1 in one commit and returns whether it
	 * succeeded; entries past a smaller new size stay behind but are never read past the stored
	 * size.
	 */
	public static boolean saveSearchArray(ArrayList<String> sKey) {
		SharedPreferences.Editor mEdit1 = sharedPreferences.edit();
		ArrayList<String> return_search_record = removeDuplicate(sKey);
		mEdit1.putInt("Search_History_size", return_search_record.size());
		for (int i = 0; i < return_search_record.size(); i++) {
			mEdit1.remove("Search_History_" + i);
			mEdit1.putString("Search_History_" + i, return_search_record.get(i));
		}
		return mEdit1.commit();
	}
	
	/**
	 * Same layout as saveSearchArray, under City_History_ keys.
	 */
	public static boolean saveCityArray(ArrayList<String> cKey) {
		
		SharedPreferences.Editor mEdit1 = sharedPreferences.edit();
		ArrayList<String> return_search_record = removeDuplicate(cKey);
		mEdit1.putInt("City_History_size", return_search_record.size());

		for (int i = 0; i < return_search_record.size(); i++) {
			mEdit1.remove("City_History_" + i);
			mEdit1.putString("City_History_" + i, return_search_record.get(i));
		}
		return mEdit1.commit();
	}
	/**
	 * Empties the passed list and refills it from indices 0 to size-1; with nothing saved the size
	 * is 0 and the list stays empty, and a missing entry is added as null.
	 */
	public static ArrayList<String> loadArray(Context context,
			ArrayList<String> sKey ) {
		sKey.clear();
		sharedPreferences = getSharedPreferences(context);
		int size = sharedPreferences.getInt("Search_History_size",0);
		for(int i=0;i<size;i++){
			String search_key = sharedPreferences.getString("Search_History_" + i, null);
			sKey.add(search_key);
		}
		return sKey;
		
	}
	public static ArrayList<String> loadCityArray(Context mContext,
			ArrayList<String> cKey ) {
		cKey.clear();
		sharedPreferences = getSharedPreferences(mContext);
		int size = sharedPreferences.getInt("City_History_size",0);

		for(int i=0;i<size;i++){
			String city_key = sharedPreferences.getString("City_History_" + i, null);
			cKey.add(city_key);
		}
		return cKey;
		
	}

	/**
	 * Returns "" for a missing key, so callers see absent and empty values alike.
	 */
	public static String getData(String key, Context context) {
		sharedPreferences = getSharedPreferences(context);
		return sharedPreferences.getString(key, "");
	}
	
	/**
	 * Any stored value other than "true", or none, counts as false.
	 */
	public Boolean isClickFirst() {
		return sharedPreferences.getString("isClicked", "false")
				.equals("true");
	}

	/**
	 * Only the exact string "true" counts as logged in.
	 */
	public static Boolean isLogin(Context context) {
		sharedPreferences = getSharedPreferences(context);
		return sharedPreferences.getString("isLogin", "false").equals("true");
	}

	public static void writeData(String key, String value) {
		SharedPreferences.Editor localEditor = sharedPreferences.edit();
		localEditor.putString(key, value);
		localEditor.commit();
	}
	
	public static void delData(String key) {
		SharedPreferences.Editor localEditor = sharedPreferences.edit();
		localEditor.remove(key);
		localEditor.commit();
	}

	/**
	 * A null argument leaves that stored value unchanged, so single fields can be updated; a
	 * user_id also sets password to DingdingUtil.MD5 of that id.
	 */
	public static void writeUserInfo(Context mContext , String user_id,
			String user, String head_image, String isLogin,
			String token,String sex,String user_from) {
        sharedPreferences = getSharedPreferences(mContext);
		SharedPreferences.Editor localEditor = sharedPreferences.edit();
		if (user_id != null) {
			localEditor.putString("user_id", user_id);
			localEditor.putString("password", DingdingUtil.MD5(user_id));
		}
		if (user != null) {
			localEditor.putString("user", user);
		}
		if (head_image != null) {
			localEditor.putString("head_image", head_image);
		}
		if (token != null) {
			localEditor.putString("token", token);
		}
		if (isLogin != null) {
			localEditor.putString("isLogin", isLogin);
		}
		if (sex != null) {
			localEditor.putString("sex", sex);
		}
		if (user_from != null) {
			localEditor.putString("user_from", user_from);
		}
		localEditor.commit();
	}
	
	/**
	 * isLogin becomes "true" only when the JSON has a token. Without user_id, getString throws at
	 * the alias call after every field is staged, so commit still saves them but no push alias is
	 * bound. Unlike the other overload, this one never sets password.
	 */
	public static void writeUserInfo(Context mContext,JSONObject userJsonObject) {
		sharedPreferences = getSharedPreferences(mContext);
		SharedPreferences.Editor localEditor = sharedPreferences.edit();
			try {
				if (userJsonObject.has("user_id")) {
					localEditor.putString("user_id", userJsonObject.getString("user_id"));
				}
				if (userJsonObject.has("token")) {
					localEditor.putString("token", userJsonObject.getString("token"));
					localEditor.putString("isLogin", "true");
				}
				if (userJsonObject.has("user")) {
					localEditor.putString("user", userJsonObject.getString("user"));
				}
				if (userJsonObject.has("head_image")) {
					localEditor.putString("head_image", userJsonObject.getString("head_image"));
				}
				if (userJsonObject.has("sex")) {
					localEditor.putString("sex", userJsonObject.getString("sex"));
				}
				if (userJsonObject.has("head_image")) {
					localEditor.putString("head_image", userJsonObject.getString("head_image"));
				}
				if (userJsonObject.has("user_from")) {
					localEditor.putString("user_from", userJsonObject.getString("user_from"));
				}
				Boolean bindStatusBoolean=PushManager.getInstance().bindAlias(mContext, userJsonObject.getString("user_id"));
				Log.e("push manager bind result", bindStatusBoolean+"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			localEditor.commit();
	}

	/**
	 * Overwrites each session key with "" and isLogin with "false" instead of removing them.
	 */
	public static void clearData(Context mContext) {
		sharedPreferences = getSharedPreferences(mContext);
		SharedPreferences.Editor localEditor = sharedPreferences.edit();
		localEditor.putString("isLogin", "false");
		localEditor.putString("user_id", "");
		localEditor.putString("user", "");
		localEditor.putString("password", "");
		localEditor.putString("head_image", "");
		localEditor.putString("token", "");
		localEditor.putString("sex", "");
		localEditor.putString("user_from", "");
		localEditor.putString("qq_access_token", "");
		localEditor.putString("wb_access_token", "");
		localEditor.putString("wx_access_token", "");
		localEditor.commit();
	}

	/**
	 * Missing keys give "", so isLogin here reads "" where isLogin() would default to "false".
	 */
	public static HashMap<String, String> getUserInfo(Context context) {
		sharedPreferences = getSharedPreferences(context);
		HashMap<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("user_id", sharedPreferences.getString("user_id", ""));
		userInfo.put("user", sharedPreferences.getString("user", ""));
		userInfo.put("password", sharedPreferences.getString("password", ""));
		userInfo.put("head_image",
				sharedPreferences.getString("head_image", ""));
		userInfo.put("isLogin", sharedPreferences.getString("isLogin", ""));
		userInfo.put("token", sharedPreferences.getString("token", ""));
		userInfo.put("sex", sharedPreferences.getString("sex", ""));
		userInfo.put("user_from", sharedPreferences.getString("user_from", ""));
		return userInfo;
	}

}
