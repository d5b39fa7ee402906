/*
 * Part of a small working replacement of the app's backend, written from the app's calls (see BackendServer).
 * This class holds the in-memory state, seeded from backend/seed.json, and builds the JSON shapes the app reads
 * (restaurant list item and detail, comment item, user profile and list item, coupon item, city detail).
 * Image fields are stored as paths on the server root and answered as absolute URLs.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
	final String root;
	final JSONObject seed;
	final Map<String, JSONObject> cities = new LinkedHashMap<>();
	final Map<String, JSONObject> restaurants = new LinkedHashMap<>();
	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final Map<String, JSONObject> coupons = new LinkedHashMap<>();
	final Map<String, JSONObject> articles = new LinkedHashMap<>();
	final List<JSONObject> comments = new ArrayList<>();            // oldest first
	final Set<String> votes = new HashSet<>();                      // "good|comment id|user id", "thanks|..."
	final Map<String, JSONObject> images = new HashMap<>();         // image id -> {image_id, path, user_id}
	final Map<String, byte[]> files = new HashMap<>();              // uploaded file bytes by path
	final List<String[]> follows = new ArrayList<>();               // {follower, followee, datetime}, oldest first
	final Map<String, List<String>> wanteat = new HashMap<>();      // user id -> restaurant ids, oldest first
	final Map<String, List<String>> userCoupons = new HashMap<>();  // user id -> coupon ids, oldest first
	final List<JSONObject> feedback = new ArrayList<>();
	final List<JSONObject> messages = new ArrayList<>();
	private int seq = 100;

	Store(String root) throws IOException, JSONException {
		this.root = root;
		InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
		if (in == null) throw new IOException("backend/seed.json is not on the classpath");
		seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		for (JSONObject c : objects(seed.getJSONArray("cities"))) cities.put(c.getString("city_id"), c);
		for (JSONObject r : objects(seed.getJSONArray("restaurants"))) restaurants.put(r.getString("id"), r);
		for (JSONObject u : objects(seed.getJSONArray("users"))) users.put(u.getString("user_id"), u);
		for (JSONObject k : objects(seed.getJSONArray("coupons"))) coupons.put(k.getString("coupon_id"), k);
		for (JSONObject a : objects(seed.getJSONArray("articles"))) articles.put(a.getString("article_id"), a);
		for (JSONObject c : objects(seed.getJSONArray("comments"))) {
			JSONArray ids = new JSONArray();
			for (String path : strings(c.getJSONArray("images"))) ids.put(addImage(path, c.getString("user_id")));
			c.put("images", ids).put("content_dst", "").put("good_total", 0).put("thanks_total", 0);
			comments.add(c);
		}
		for (JSONObject v : objects(seed.getJSONArray("votes"))) {
			JSONObject c = comment(v.getString("comment_id"));
			String kind = v.getString("kind");
			votes.add(kind + "|" + c.getString("id") + "|" + v.getString("user_id"));
			c.put(kind + "_total", c.getInt(kind + "_total") + 1);
		}
		for (JSONObject f : objects(seed.getJSONArray("follows")))
			follows.add(new String[] {f.getString("user_id"), f.getString("follow_id"), f.getString("datetime")});
		JSONObject w = seed.getJSONObject("wanteat");
		for (String uid : keys(w)) wanteat.put(uid, strings(w.getJSONArray(uid)));
		JSONObject uc = seed.getJSONObject("user_coupons");
		for (String uid : keys(uc)) userCoupons.put(uid, strings(uc.getJSONArray(uid)));
	}

	// ---- small helpers ----

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) list.add(a.optJSONObject(i));
		return list;
	}

	static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
		return list;
	}

	static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
		return list;
	}

	/** Items [nToSkip, nToSkip + nToReturn) of the list. */
	static <T> List<T> page(List<T> list, JSONObject body, int defaultSize) {
		int skip = Math.max(0, body.optInt("nToSkip", 0));
		int size = body.optInt("nToReturn", defaultSize);
		if (size < 0) size = defaultSize;
		return list.subList(Math.min(skip, list.size()), (int) Math.min((long) skip + size, list.size()));
	}

	static <T> List<T> newestFirst(List<T> list) {
		List<T> copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	synchronized String nextId(String prefix) {
		return prefix + (++seq);
	}

	String url(String path) {
		return path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : root + path;
	}

	JSONObject urlObject(String path) throws JSONException {
		return new JSONObject().put("url", url(path));
	}

	String addImage(String path, String userId) throws JSONException {
		String id = nextId("img");
		images.put(id, new JSONObject().put("image_id", id).put("path", path).put("user_id", userId));
		return id;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	/** {latitude, longitude} of an object holding both keys, else null. */
	static double[] position(JSONObject o) {
		if (o == null || !o.has("latitude") || !o.has("longitude")) return null;
		return new double[] {o.optDouble("latitude"), o.optDouble("longitude")};
	}

	static double km(JSONObject point, double[] from) {
		double[] p = position(point);
		return km(p[0], p[1], from[0], from[1]);
	}

	static double round(double value, int decimals) {
		double f = Math.pow(10, decimals);
		return Math.round(value * f) / f;
	}

	// ---- lookups ----

	JSONObject comment(String id) {
		for (JSONObject c : comments) if (c.optString("id").equals(id)) return c;
		return null;
	}

	/** The city whose centre is nearest to the point, if within maxKm. */
	JSONObject cityNear(double[] at, double maxKm) {
		JSONObject best = null;
		double bestKm = maxKm;
		for (JSONObject c : cities.values()) {
			double d = km(c.optJSONObject("center"), at);
			if (d <= bestKm) { best = c; bestKm = d; }
		}
		return best;
	}

	JSONObject cityByName(String name) {
		for (JSONObject c : cities.values()) if (c.optString("city").equals(name)) return c;
		return null;
	}

	/** The user named by user_id + token; with an empty user_id, the user holding the token; else null. */
	JSONObject auth(JSONObject body) {
		String uid = body.optString("user_id"), token = body.optString("token");
		if (token.isEmpty()) return null;
		if (!uid.isEmpty()) {
			JSONObject u = users.get(uid);
			return u != null && token.equals(u.optString("token")) ? u : null;
		}
		for (JSONObject u : users.values()) if (token.equals(u.optString("token"))) return u;
		return null;
	}

	String token(JSONObject user) throws JSONException {
		if (!user.has("token")) user.put("token", "tk" + UUID.randomUUID().toString().replace("-", ""));
		return user.getString("token");
	}

	boolean follows(String follower, String followee) {
		for (String[] f : follows) if (f[0].equals(follower) && f[1].equals(followee)) return true;
		return false;
	}

	List<JSONObject> commentsOf(String field, String value) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : newestFirst(comments)) if (c.optString(field).equals(value)) list.add(c);
		Collections.sort(list, new Comparator<JSONObject>() {  // stable: same minute keeps newest-added first
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("datetime").compareTo(a.optString("datetime"));
			}
		});
		return list;
	}

	List<String> wanteatOf(String uid) {
		List<String> list = wanteat.get(uid);
		if (list == null) wanteat.put(uid, list = new ArrayList<>());
		return list;
	}

	List<String> couponsOf(String uid) {
		List<String> list = userCoupons.get(uid);
		if (list == null) userCoupons.put(uid, list = new ArrayList<>());
		return list;
	}

	// ---- restaurants ----

	/** Mean of the restaurant's comment scores; the seeded score while it has none. */
	double score(JSONObject r) {
		double sum = 0;
		int n = 0;
		for (JSONObject c : comments) if (c.optString("restaurant_id").equals(r.optString("id"))) { sum += c.optDouble("score", 0); n++; }
		return n == 0 ? r.optDouble("score", 0) : round(sum / n, 1);
	}

	int commentCount(JSONObject r) {
		return commentsOf("restaurant_id", r.optString("id")).size();
	}

	/** Price in RMB as a number, -1 when unknown. */
	static int price(JSONObject r) {
		String digits = r.optString("price").replaceAll("[^0-9]", "");
		return digits.isEmpty() ? -1 : Integer.parseInt(digits);
	}

	List<JSONObject> validCoupons(JSONObject r) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject k : coupons.values())
			if (k.optString("restaurant_id").equals(r.optString("id")) && !outOfDate(k)) list.add(k);
		return list;
	}

	Object distance(JSONObject r, double[] from) {
		return from == null ? "" : (Object) round(km(r.optJSONObject("coordinate"), from), 3);
	}

	/** Restaurant list item (RestSum). */
	JSONObject restSum(JSONObject r, double[] from) throws JSONException {
		JSONObject at = r.getJSONObject("coordinate");
		return new JSONObject()
				.put("id", r.getString("id"))
				.put("name", r.getString("name"))
				.put("name_dst", r.getString("name_dst"))
				.put("score", score(r))
				.put("comment_count", commentCount(r))
				.put("kind_lable", new JSONArray(strings(r.getJSONArray("kind_lable"))))
				.put("region", r.getString("region"))
				.put("locality", r.getString("locality"))
				.put("price", r.getString("price"))
				.put("coordinate", new JSONObject().put("latitude", at.getDouble("latitude"))
						.put("longitude", at.getDouble("longitude")).put("longtiude", at.getDouble("longitude")))
				.put("description", r.getString("description"))
				.put("wanteat_count", r.getInt("wanteat_count"))
				.put("distance", distance(r, from))
				.put("image", urlObject(r.getString("image")))
				.put("top_image", url(r.getString("top_image")))
				.put("coupon", !validCoupons(r).isEmpty())
				.put("address", r.getString("address"))
				.put("business_hours", r.getString("business_hours"))
				.put("phone", r.getString("phone"))
				.put("image_count", r.getJSONArray("images").length());
	}

	JSONArray restSums(List<JSONObject> list, double[] from) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject r : list) a.put(restSum(r, from));
		return a;
	}

	JSONObject restImage(JSONObject image) throws JSONException {
		return new JSONObject().put("url", url(image.getString("url")))
				.put("description", image.optString("description")).put("price", image.optString("price"));
	}

	/** Restaurant detail (RestDetail). */
	JSONObject restDetail(final JSONObject r) throws JSONException {
		final JSONObject at = r.getJSONObject("coordinate");
		final double[] here = position(at);
		JSONArray labels = new JSONArray();
		for (String l : strings(r.getJSONArray("kind_lable"))) if (labels.length() < 3) labels.put(new JSONObject().put("lable", l));

		List<JSONObject> newest = commentsOf("restaurant_id", r.getString("id"));
		JSONArray commentList = new JSONArray();
		if (!newest.isEmpty()) commentList.put(commentItem(newest.get(0), ""));

		JSONArray pictures = new JSONArray();
		List<JSONObject> all = objects(r.getJSONArray("images"));
		for (JSONObject image : all.subList(0, Math.min(5, all.size()))) pictures.put(restImage(image));

		List<JSONObject> others = new ArrayList<>();
		for (JSONObject o : restaurants.values())
			if (o != r && o.optString("region").equals(r.optString("region"))) others.add(o);
		sortByDistance(others, here);
		JSONArray nearby = new JSONArray();
		for (JSONObject o : others.subList(0, Math.min(5, others.size())))
			nearby.put(new JSONObject().put("id", o.getString("id")).put("name", o.getString("name"))
					.put("name_dst", o.getString("name_dst")).put("image", urlObject(o.getString("image")))
					.put("distance", distance(o, here)));

		String attraction = "";
		double best = Double.MAX_VALUE;
		JSONObject city = cityByName(r.getString("region"));
		for (JSONObject a : objects(city == null ? null : city.optJSONArray("attraction"))) {
			double d = km(a.getJSONObject("poi"), here);
			if (d < best) { best = d; attraction = a.getString("name"); }
		}

		JSONArray couponList = new JSONArray();
		for (JSONObject k : validCoupons(r))
			couponList.put(new JSONObject().put("coupon_id", k.getString("coupon_id")).put("title", k.getString("title")));

		return new JSONObject()
				.put("_id", r.getString("id"))
				.put("id", r.getString("id"))
				.put("name", r.getString("name"))
				.put("name_dst", r.getString("name_dst"))
				.put("kind_lable", labels)
				.put("price", r.getString("price"))
				.put("local_price", r.getString("local_price"))
				.put("address", r.getString("address"))
				.put("business_hours", r.getString("business_hours"))
				.put("phone", r.getString("phone"))
				.put("description", r.getString("description"))
				.put("score", score(r))
				.put("wanteat_count", r.getInt("wanteat_count"))
				.put("comment_count", newest.size())
				.put("image_count", all.size())
				.put("comment", new JSONObject().put("count", newest.size()).put("list", commentList))
				.put("collect", false)
				.put("recommend_dish", new JSONArray(strings(r.getJSONArray("recommend_dish"))))
				.put("images", new JSONObject().put("count", all.size()).put("list", pictures))
				.put("nearby_rests", new JSONObject().put("count", nearby.length()).put("list", nearby))
				.put("attraction", attraction)
				.put("rest_tip", r.getJSONArray("rest_tip"))
				.put("rest_label", r.getJSONArray("rest_label"))
				.put("region", r.getString("region"))
				.put("locality", r.getString("locality"))
				.put("coordinate", new JSONObject().put("latitude", here[0]).put("longitude", here[1]).put("longtiude", here[1]))
				.put("image", urlObject(r.getString("image")))
				.put("top_image", url(r.getString("top_image")))
				.put("traffic", r.getString("traffic"))
				.put("coupon", couponList);
	}

	static void sortByDistance(List<JSONObject> list, final double[] from) {
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(km(a.optJSONObject("coordinate"), from), km(b.optJSONObject("coordinate"), from));
			}
		});
	}

	// ---- comments ----

	/** Comment item; good_click / thanks_click tell whether viewer voted. */
	JSONObject commentItem(JSONObject c, String viewer) throws JSONException {
		JSONObject r = restaurants.get(c.getString("restaurant_id"));
		JSONObject u = users.get(c.getString("user_id"));
		JSONArray pictures = new JSONArray();
		for (String id : strings(c.getJSONArray("images"))) {
			JSONObject image = images.get(id);
			if (image != null) pictures.put(new JSONObject().put("image_id", id).put("url", url(image.getString("path"))));
		}
		String id = c.getString("id");
		return new JSONObject()
				.put("id", id)
				.put("restaurant_id", c.getString("restaurant_id"))
				.put("restaurant_name", r == null ? "" : r.getString("name_dst").isEmpty() ? r.getString("name") : r.getString("name_dst"))
				.put("user_info", new JSONObject().put("user_id", c.getString("user_id"))
						.put("user", u == null ? "" : u.getString("user"))
						.put("head_image", u == null ? "" : url(u.getString("head_image"))))
				.put("title", c.optString("title"))
				.put("content", c.getString("content"))
				.put("content_dst", c.getString("content_dst"))
				.put("score", c.getDouble("score"))
				.put("datetime", c.getString("datetime"))
				.put("images", new JSONObject().put("count", pictures.length()).put("list", pictures))
				.put("good_total", c.getInt("good_total"))
				.put("thanks_total", c.getInt("thanks_total"))
				.put("good_click", votes.contains("good|" + id + "|" + viewer))
				.put("thanks_click", votes.contains("thanks|" + id + "|" + viewer));
	}

	JSONArray commentItems(List<JSONObject> list, String viewer) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : list) a.put(commentItem(c, viewer));
		return a;
	}

	// ---- users ----

	/** User profile as login and base info answer it (without token). */
	JSONObject profile(JSONObject u) throws JSONException {
		String uid = u.getString("user_id");
		int followTotal = 0, fansTotal = 0;
		for (String[] f : follows) {
			if (f[0].equals(uid)) followTotal++;
			if (f[1].equals(uid)) fansTotal++;
		}
		return new JSONObject()
				.put("error_code", 0)
				.put("user_id", uid)
				.put("user", u.getString("user"))
				.put("head_image", url(u.getString("head_image")))
				.put("sex", u.getString("sex"))
				.put("user_from", u.getString("user_from"))
				.put("country", u.optString("country"))
				.put("rank", u.getInt("rank"))
				.put("rank_dsc", u.getString("rank_dsc"))
				.put("follow_total", followTotal)
				.put("fans_total", fansTotal)
				.put("wanteat_total", wanteatOf(uid).size())
				.put("comment_total", commentsOf("user_id", uid).size());
	}

	/** User list item (follow, fans, search); follow = viewer follows this user. */
	JSONObject userSum(JSONObject u, String viewer) throws JSONException {
		JSONObject p = profile(u);
		p.remove("error_code");
		return p.put("follow", follows(viewer, u.getString("user_id")));
	}

	// ---- coupons ----

	static boolean outOfDate(JSONObject k) {
		return today().compareTo(k.optString("end_time")) > 0;
	}

	/** Coupon item and detail; exist = 1 when the user holds it; distance from the position or "". */
	JSONObject couponItem(JSONObject k, String userId, double[] from) throws JSONException {
		JSONObject item = new JSONObject()
				.put("coupon_id", k.getString("coupon_id"))
				.put("type", k.getInt("type"))
				.put("restaurant_id", k.getString("restaurant_id"))
				.put("title", k.getString("title"))
				.put("label", k.getString("label"))
				.put("rule", k.getString("rule"))
				.put("image", url(k.getString("image")))
				.put("top_image", url(k.getString("top_image")))
				.put("kind_label", k.getJSONArray("kind_label"))
				.put("start_time", k.getString("start_time"))
				.put("end_time", k.getString("end_time"))
				.put("OutOfDate", outOfDate(k))
				.put("exist", couponsOf(userId).contains(k.getString("coupon_id")) ? 1 : 0);
		JSONObject r = restaurants.get(k.getString("restaurant_id"));
		if (k.getInt("type") == 0 && r != null) {
			item.put("restaurant_info", new JSONObject()
					.put("restaurant_id", r.getString("id"))
					.put("name", r.getString("name"))
					.put("name_dst", r.getString("name_dst").isEmpty() ? r.getString("name") : r.getString("name_dst"))
					.put("image", urlObject(r.getString("image")))
					.put("kind_lable", r.getJSONArray("kind_lable"))
					.put("distance", distance(r, from))
					.put("score", score(r))
					.put("address", r.getString("address")));
			if (item.getString("top_image").isEmpty()) item.put("top_image", url(r.getString("top_image")));
		}
		return item;
	}

	// ---- cities and articles ----

	JSONObject articleItem(JSONObject a) throws JSONException {
		return new JSONObject().put("article_id", a.getString("article_id")).put("title", a.getString("title"))
				.put("datetime", a.getString("datetime")).put("user", a.getString("user"))
				.put("abstract", a.getString("abstract")).put("cover", url(a.getString("cover"))).put("collect", "NO");
	}

	List<JSONObject> articlesOf(String city) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject a : articles.values()) if (city.isEmpty() || a.optString("city").equals(city)) list.add(a);
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("datetime").compareTo(a.optString("datetime"));
			}
		});
		return list;
	}

	private JSONArray urls(JSONArray paths) {
		JSONArray a = new JSONArray();
		for (String p : strings(paths)) a.put(url(p));
		return a;
	}

	/** City detail; nearby_type "normal" when the user is in this city, else "recommend". */
	JSONObject cityDetail(JSONObject c, boolean userInCity) throws JSONException {
		JSONArray dishes = new JSONArray(), attractions = new JSONArray(), highlights = new JSONArray();
		for (JSONObject d : objects(c.getJSONArray("dish")))
			dishes.put(new JSONObject(d.toString()).put("images", urls(d.getJSONArray("images"))));
		for (JSONObject a : objects(c.getJSONArray("attraction")))
			attractions.put(new JSONObject(a.toString()).put("images", urls(a.getJSONArray("images"))));
		for (JSONObject a : articlesOf(c.getString("city")))
			highlights.put(new JSONObject().put("article_id", a.getString("article_id")).put("title", a.getString("title"))
					.put("abstract", a.getString("abstract")).put("cover", url(a.getString("cover"))));
		return new JSONObject()
				.put("error_code", 0)
				.put("city_id", c.getString("city_id"))
				.put("city", c.getString("city"))
				.put("images", urls(c.getJSONArray("images")))
				.put("attraction", attractions)
				.put("localitys", c.getJSONArray("localitys"))
				.put("dish", dishes)
				.put("article", new JSONObject().put("list", highlights))
				.put("nearby", userInCity ? "附近美食" : "推荐美食")
				.put("nearby_type", userInCity ? "normal" : "recommend")
				.put("weather", c.getJSONObject("weather"))
				.put("lables", c.getJSONArray("lables"))
				.put("tip", c.getJSONArray("tip"))
				.put("search_keys", c.getJSONArray("search_keys"));
	}
}
