/*
 * Keeps process-wide state that screens share through getters and setters: the current city with
 * its weather, image, attractions, dishes, article, labels, localities, tips and search keys, plus
 * the nearby filter choices and a map of cached ids. onCreate opens the database and fills the
 * cache map from it before the rest of the app starts. The getters hand back the held objects
 * themselves, so a caller that changes a returned array or map changes what every other screen
 * sees.
 */
package com.sydenex.sjtravel;

import android.app.Application;
import android.util.Log;

import com.sydenex.sjtravel.util.DBHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataApplication extends Application {
	private String city = "";
	private String city_weather="";
	private String city_temperature="";
	private String city_image="";
	/**
	 * Ids saved in the database, each mapped to "1"; EatFragment shows its size as the count on
	 * its first label.
	 */
	private HashMap<String,String> cacheMap = new HashMap<String,String>();
	private String nearby_type = "recommend";
	private String nearby = "1000+";
	private JSONArray city_attraction = new JSONArray();//景点
	private JSONArray city_dish = new JSONArray();//必吃菜
	private JSONObject city_article = new JSONObject();
	private JSONArray  localitys = new JSONArray();
	private JSONArray tips = new JSONArray();
	private JSONArray search_keys = new JSONArray();
	private ArrayList<String> city_labels = new ArrayList<String>();
	public String getNearby_type() {
		return nearby_type;
	}

	

	public HashMap<String, String> getCacheMap() {
		return cacheMap;
	}

	/**
	 * Changes only the in-memory map; nothing in this class writes the id back to the database.
	 */
	public void addCache(String rid) {
		cacheMap.put(rid, "1");
	}

	public void setNearby_type(String nearby_type) {
		this.nearby_type = nearby_type;
	}

	public void setNearby(String nearby) {
		this.nearby = nearby;
	}

	public String getNearby() {
		return nearby;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityImage(String image) {
		this.city_image = image;
	}
	public String getCityImage() {
		return city_image;
	}

	public void setLocalitys(JSONArray localitys) {
		this.localitys = localitys;
	}
	
	public JSONArray getLocalitys() {
		return this.localitys;
	}
	public void setCityAttraction(JSONArray array) {
		this.city_attraction = array;
		
	}

	public void setCityDish(JSONArray array) {
		this.city_dish = array;
		
	}

	public void setCityArticle(JSONObject jsonObject) {
		this.city_article = jsonObject;
		
	}

	public void setCityLabel(ArrayList<String> list) {
		this.city_labels = list;
		
	}
	
	public JSONArray getCityAttraction(){
		return this.city_attraction;
	}
	
	public JSONArray getCityDish(){
		return this.city_dish;
	}
	
	public JSONObject getCityArticle(){
		return this.city_article;
	}
	
	public ArrayList<String> getCityLabel(){
		return this.city_labels;
	}

	@Override
	public void onCreate() {
		// The database must be initialised before selectCache reads it, and both run before
		// super.onCreate, so the map is filled when any screen first reads it.
		DBHandler.initDB(getApplicationContext());
		this.cacheMap = DBHandler.selectCache(getApplicationContext());
		Log.e("cache", cacheMap.toString());
		super.onCreate();
	}



	public String getCity_weather() {
		return city_weather;
	}



	public String getCity_temperature() {
		return city_temperature;
	}



	public void setCity_weather(String city_weather) {
		this.city_weather = city_weather;
	}



	public void setCity_temperature(String city_temperature) {
		this.city_temperature = city_temperature;
	}



	public JSONArray getTips() {
		return tips;
	}



	public void setTips(JSONArray tips) {
		this.tips = tips;
	}



	public JSONArray getSearch_keys() {
		return search_keys;
	}



	public void setSearch_keys(JSONArray search_keys) {
		this.search_keys = search_keys;
	}
	
}
