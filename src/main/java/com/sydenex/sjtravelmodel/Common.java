/*
 * Holds the server addresses, each read from a JVM system property with a built-in default when
 * unset. Other classes copy BASE_URL into their own URL constants at class load, so later changes
 * here do not reach them.
 */
package com.sydenex.sjtravelmodel;

public class Common {
	public static String HOST = System.getProperty("common.host", "http://203.0.113.10/");
	public static String BASE_URL = System.getProperty("common.base_url", "http://203.0.113.10:8887/");
	public static String ARTICLE_URL = System.getProperty("common.article_url", "http://www.app-site.example/article/article.php?id=");
	public static String RESTAURANT_URL = System.getProperty("common.restaurant_url", "http://www.app-site.example/share/restaurant.php?id=");
	public static String UPDATE_URL = System.getProperty("common.update_url", "http://www.app-site.example/android_update.json");
	public static String DOWNLOAD_URL = System.getProperty("common.download_url", "http://www.app-site.example/app.apk");
	public static String BANNER_URL = System.getProperty("common.banner_url", "http://www.app-server.example/banner.json");
}
