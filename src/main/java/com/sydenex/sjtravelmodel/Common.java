package com.sydenex.sjtravelmodel;

public class Common {
	public static String HOST = "http://203.0.113.10/";
	public static String BASE_URL = "http://203.0.113.10:8887/";
	public static String ARTICLE_URL = "http://www.app-site.example/article/article.php?id=";
	public static String RESTAURANT_URL = "http://www.app-site.example/share/restaurant.php?id=";
	public static String UPDATE_URL = "http://www.app-site.example/android_update.json";
	public static String DOWNLOAD_URL = "http://www.app-site.example/app.apk";
}
