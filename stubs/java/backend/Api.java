/*
 * Part of a small working replacement of the app's backend, written from the app's calls (see BackendServer).
 * One method per JSON endpoint (codes such as R1 or M6 number them by area). Each gets the request body as one
 * JSONObject (JSON, form and multipart text fields alike) and returns the JSON answer, or null for 404.
 * Application errors are HTTP 200 with a non-zero error_code and an error text; 2 = unknown user / bad token.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the API requests by reading and changing the shared Store, which BackendServer locks
 * around each call, so the methods here take no locks of their own. Write endpoints first resolve
 * the caller with s.auth(b) and stop with notLoggedIn() when it gives null; ownership checks then
 * compare user_id values. List endpoints filter and sort the whole collection, report its full
 * size as count, and return only the page cut by Store.page, which is 10 items by default and 15
 * for user lists. Uploaded bytes are saved by storeFile and then referred to by path or id, and
 * the clients receive them as URLs built with s.url.
 */
final class Api {
	private final Store s;

	Api(Store store) {
		s = store;
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("error_code", 0);
	}

	static JSONObject error(int code, String text) throws JSONException {
		return new JSONObject().put("error_code", code).put("error", text);
	}

	static JSONObject notLoggedIn() throws JSONException {
		return error(2, "请先登录");
	}

	// ---- C1, C2, L1, B1: cities, geocode, banner ----

	JSONObject cityList(JSONObject b) throws JSONException {
		JSONArray list = new JSONArray(), groups = new JSONArray();
		List<String> groupNames = new ArrayList<>();
		for (JSONObject c : s.cities.values()) {
			list.put(new JSONObject().put("city", c.getString("city")).put("city_id", c.getString("city_id"))
					.put("images", s.cityDetail(c, false).getJSONArray("images")));
			String g = c.getString("group");
			if (!groupNames.contains(g)) {
				groupNames.add(g);
				groups.put(new JSONObject().put("group", g).put("citys", new JSONArray()));
			}
			groups.getJSONObject(groupNames.indexOf(g)).getJSONArray("citys").put(c.getString("city"));
		}
		return ok().put("group", groups).put("list", list);
	}

	/** Unknown or empty city_id answers the first (default) city. */
	JSONObject cityInfo(JSONObject b) throws JSONException {
		JSONObject c = s.cities.get(b.optString("city_id"));
		if (c == null) c = s.cities.values().iterator().next();
		double[] at = Store.position(b);
		return s.cityDetail(c, at != null && s.cityNear(at, BackendServer.CITY_RANGE_KM) == c);
	}

	JSONObject geocode(JSONObject b) throws JSONException {
		double[] at = Store.position(b);
		JSONObject c = at == null ? null : s.cityNear(at, BackendServer.CITY_RANGE_KM);
		if (c == null) return error(1, "当前位置不在已开通的城市");
		return s.cityDetail(c, true);
	}

	JSONArray banners(JSONObject b) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject x : Store.objects(s.seed.getJSONArray("banners")))
			list.put(new JSONObject().put("img", s.url(x.getString("img"))).put("src", s.url(x.getString("src"))));
		return list;
	}

	// ---- R1..R4: restaurants ----

	/** R1 (position = latitude/longitude) and R2 (distances from destination_coor). */
	JSONObject restaurantSearch(JSONObject b, boolean aroundDestination) throws JSONException {
		final double[] from = aroundDestination ? Store.position(b.optJSONObject("destination_coor")) : Store.position(b);
		String region = b.optString("region", b.optString("city"));
		String locality = b.optString("locality");
		String key = b.optString("key").trim().toLowerCase();
		JSONArray labels = b.optJSONArray("kind_lable");
		String label = labels != null && labels.length() > 0 ? labels.optString(0) : "";
		double minScore = b.optDouble("score", -1), radius = b.optDouble("distance", -1);
		int low = b.optInt("price_low", -1), high = b.optInt("price_high", -1);

		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject r : s.restaurants.values()) {
			List<String> tags = Store.strings(r.getJSONArray("kind_lable"));
			tags.addAll(Store.strings(r.getJSONArray("recommend_dish")));
			String text = (r.getString("name") + " " + r.getString("name_dst") + " " + r.getString("description") + " "
					+ r.getString("address") + " " + r.getString("locality") + " " + tags).toLowerCase();
			int price = Store.price(r);
			if (!region.isEmpty() && !region.equals(r.getString("region"))) continue;
			if (!locality.isEmpty() && !locality.equals(r.getString("locality"))) continue;
			if (!key.isEmpty() && !text.contains(key)) continue;
			if (!label.isEmpty() && !tags.contains(label)) continue;
			if (minScore > 0 && s.score(r) < minScore) continue;
			if ((low >= 0 || high >= 0) && (price < 0 || (low >= 0 && price < low) || (high >= 0 && price > high))) continue;
			if (radius > 0 && from != null && Store.km(r.getJSONObject("coordinate"), from) > radius) continue;
			hits.add(r);
		}

		String sortKey = b.optString("sort_key", "default");
		final boolean asc = "asc".equals(b.optString("order_by"));
		boolean nearbyDefault = from != null
				&& (aroundDestination || (b.optInt("entrance_code", -1) == 1 && b.optBoolean("in_local", false)));
		if (from != null && ("distance".equals(sortKey) || ("default".equals(sortKey) && nearbyDefault))) {
			Store.sortByDistance(hits, from);
		} else if ("price".equals(sortKey)) {
			Collections.sort(hits, new Comparator<JSONObject>() {  // unknown prices last
				public int compare(JSONObject x, JSONObject y) {
					int px = Store.price(x), py = Store.price(y);
					if (px < 0 || py < 0) return Boolean.compare(px < 0, py < 0);
					return asc ? Integer.compare(px, py) : Integer.compare(py, px);
				}
			});
		} else {
			final boolean byWanteat = "wanteat".equals(sortKey);
			Collections.sort(hits, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					int byScore = Double.compare(s.score(y), s.score(x));
					int byWant = Integer.compare(y.optInt("wanteat_count"), x.optInt("wanteat_count"));
					return byWanteat ? (byWant != 0 ? byWant : byScore) : (byScore != 0 ? byScore : byWant);
				}
			});
			if (asc && "score".equals(sortKey)) Collections.reverse(hits);
		}
		return ok().put("count", hits.size()).put("list", s.restSums(Store.page(hits, b, 10), from));
	}

	JSONObject restaurantDetail(JSONObject b) throws JSONException {
		JSONObject r = s.restaurants.get(b.optString("id"));
		return r == null ? null : s.restDetail(r);
	}

	JSONObject restaurantImages(JSONObject b) throws JSONException {
		JSONObject r = s.restaurants.get(b.optString("id"));
		if (r == null) return null;
		List<JSONObject> all = Store.objects(r.getJSONArray("images"));
		JSONArray list = new JSONArray();
		for (JSONObject image : Store.page(all, b, 10)) list.put(s.restImage(image));
		return ok().put("count", all.size()).put("list", list);
	}

	// ---- M1..M9: comments ----

	JSONObject commentList(JSONObject b) throws JSONException {
		List<JSONObject> all = s.commentsOf("restaurant_id", b.optString("restaurant_id"));
		return ok().put("count", all.size()).put("list", s.commentItems(Store.page(all, b, 10), b.optString("user_id")));
	}

	JSONObject userCommentList(JSONObject b) throws JSONException {
		String uid = b.optString("user_id");
		if (uid.isEmpty() && s.auth(b) != null) uid = s.auth(b).getString("user_id");
		List<JSONObject> all = s.commentsOf("user_id", uid);
		return ok().put("count", all.size()).put("list", s.commentItems(Store.page(all, b, 10), uid));
	}

	JSONObject commentAdd(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		JSONObject r = s.restaurants.get(b.optString("restaurant_id"));
		if (r == null) return error(1, "餐厅不存在");
		if (b.optString("content").trim().isEmpty()) return error(1, "点评内容不能为空");
		JSONObject c = new JSONObject()
				.put("id", s.nextId("m"))
				.put("restaurant_id", r.getString("id"))
				.put("user_id", u.getString("user_id"))
				.put("title", b.optString("title"))
				.put("content", b.optString("content"))
				.put("content_dst", "")
				.put("score", b.optDouble("score", 3.0))
				.put("datetime", Store.now())
				.put("images", uploadedImages(b.optJSONArray("images"), u))
				.put("good_total", 0)
				.put("thanks_total", 0);
		s.comments.add(c);
		return ok().put("comment", s.commentItem(c, u.getString("user_id")));
	}

	/** The ids among the given ones that name images uploaded by the user. */
	private JSONArray uploadedImages(JSONArray ids, JSONObject u) {
		JSONArray owned = new JSONArray();
		for (String id : Store.strings(ids)) {
			JSONObject image = s.images.get(id);
			if (image != null && image.optString("user_id").equals(u.optString("user_id"))) owned.put(id);
		}
		return owned;
	}

	JSONObject commentModify(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		JSONObject c = s.comment(b.optString("comment_id"));
		if (c == null || !c.getString("user_id").equals(u.getString("user_id"))) return error(1, "只能修改自己的点评");
		if (!b.optString("content").isEmpty()) c.put("content", b.optString("content"));
		if (b.has("score")) c.put("score", b.optDouble("score", c.getDouble("score")));
		List<String> images = Store.strings(c.getJSONArray("images"));
		images.removeAll(Store.strings(b.optJSONArray("image_delete")));
		for (String id : Store.strings(uploadedImages(b.optJSONArray("image_add"), u))) if (!images.contains(id)) images.add(id);
		c.put("images", new JSONArray(images));
		return ok().put("detail", s.commentItem(c, u.getString("user_id")));
	}

	JSONObject commentDelete(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		for (String id : Store.strings(b.optJSONArray("comment_ids"))) {
			JSONObject c = s.comment(id);
			if (c != null && c.getString("user_id").equals(u.getString("user_id"))) s.comments.remove(c);
		}
		return ok();
	}

	/** M6 (kind "good") and M7 (kind "thanks"): code 1 adds, -1 takes back; once per user. */
	JSONObject commentVote(JSONObject b, String kind) throws JSONException {
		JSONObject c = s.comment(b.optString("comment_id"));
		if (c == null) return error(1, "点评不存在");
		int code = b.optInt("code", 1) < 0 ? -1 : 1;
		String uid = b.optString("user_id");
		String vote = kind + "|" + c.getString("id") + "|" + uid;
		boolean changed = uid.isEmpty() || (code > 0 ? s.votes.add(vote) : s.votes.remove(vote));
		String total = kind + "_total";
		if (changed) c.put(total, Math.max(0, c.getInt(total) + code));
		return ok().put(total, c.getInt(total));
	}

	/** M9: multipart with file part "image" plus user_id, token. */
	JSONObject imageUpload(JSONObject b, byte[] file) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		if (file == null || file.length == 0) return error(1, "没有图片");
		String path = storeFile("upload", file);
		String id = s.addImage(path, u.getString("user_id"));
		return ok().put("image_id", id).put("url", s.url(path));
	}

	String storeFile(String dir, byte[] file) {
		boolean png = file.length > 1 && (file[0] & 0xff) == 0x89 && file[1] == 'P';
		String path = "img/" + dir + "/" + s.nextId("f") + (png ? ".png" : ".jpg");
		s.files.put(path, file);
		return path;
	}

	// ---- U1..U6: users ----

	JSONObject userCheck(JSONObject b) throws JSONException {
		String uid = b.optString("user_id");
		if (uid.isEmpty()) return error(1, "缺少user_id");
		return ok().put("result", s.users.containsKey(uid) ? "exist" : "not_exist");
	}

	JSONObject login(JSONObject b) throws JSONException {
		JSONObject u = s.users.get(b.optString("user_id"));
		if (u == null || !u.getString("password").equalsIgnoreCase(b.optString("password"))) return error(1, "用户名或密码错误");
		return s.profile(u).put("token", s.token(u));
	}

	/** U3: the body is RSA-encrypted for a key pair whose private half this server does not have. */
	JSONObject registerV2(JSONObject b) throws JSONException {
		return error(1, "注册暂不可用：服务器无法解密注册数据");
	}

	JSONObject baseInfo(JSONObject b) throws JSONException {
		JSONObject u = s.users.get(b.optString("user_id"));
		if (u == null) return error(2, "用户不存在");
		return s.profile(u).put("follow", s.follows(b.optString("mine_id"), u.getString("user_id")));
	}

	/** U6: JSON (user_name, user_from, sex) or multipart with file part head_image. */
	JSONObject userModify(JSONObject b, byte[] headImage) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		if (b.has("user_name")) u.put("user", b.optString("user_name"));
		if (b.has("user_from")) u.put("user_from", b.optString("user_from"));
		if (b.has("sex")) u.put("sex", b.optString("sex"));
		if (headImage != null && headImage.length > 0) u.put("head_image", storeFile("head", headImage));
		return ok().put("result", "Success");
	}

	// ---- F1..F5: follows ----

	JSONObject follow(JSONObject b, boolean add) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		String me = u.getString("user_id"), other = b.optString("follow_id");
		if (!s.users.containsKey(other) || other.equals(me)) return error(1, "无法关注该用户");
		boolean following = s.follows(me, other);
		if (add && !following) s.follows.add(new String[] {me, other, Store.now()});
		if (!add && following)
			for (String[] f : new ArrayList<>(s.follows)) if (f[0].equals(me) && f[1].equals(other)) s.follows.remove(f);
		return ok();
	}

	/** F3 (followees of user_id) and F4 paged (its fans), newest relation first. */
	JSONObject followList(JSONObject b, boolean fans) throws JSONException {
		String uid = b.optString("user_id");
		if (fans && b.has("user_ids")) return fansByIds(b);
		List<JSONObject> all = new ArrayList<>();
		for (String[] f : Store.newestFirst(s.follows)) {
			String other = fans ? (f[1].equals(uid) ? f[0] : null) : (f[0].equals(uid) ? f[1] : null);
			if (other != null && s.users.containsKey(other)) all.add(s.users.get(other));
		}
		return userPage(all, b, uid);
	}

	private JSONObject fansByIds(JSONObject b) throws JSONException {
		JSONArray list = new JSONArray();
		for (String id : Store.strings(b.optJSONArray("user_ids")))
			if (s.users.containsKey(id)) list.put(s.userSum(s.users.get(id), b.optString("user_id")));
		return ok().put("count", list.length()).put("list", list);
	}

	private JSONObject userPage(List<JSONObject> all, JSONObject b, String viewer) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject u : Store.page(all, b, 15)) list.put(s.userSum(u, viewer));
		return ok().put("count", all.size()).put("list", list);
	}

	JSONObject userSearch(JSONObject b) throws JSONException {
		String key = b.optString("search_key").trim().toLowerCase();
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject u : s.users.values())
			if (!key.isEmpty() && (u.getString("user").toLowerCase().contains(key) || u.getString("user_id").equalsIgnoreCase(key)))
				all.add(u);
		return userPage(all, b, b.optString("user_id"));
	}

	// ---- W1..W5: want to eat ----

	private List<JSONObject> restaurantsOf(List<String> ids) {
		List<JSONObject> list = new ArrayList<>();
		for (String id : Store.newestFirst(ids)) if (s.restaurants.containsKey(id)) list.add(s.restaurants.get(id));
		return list;
	}

	JSONObject wanteatList(JSONObject b) throws JSONException {
		String uid = b.optString("user_id");
		if (uid.isEmpty() && s.auth(b) != null) uid = s.auth(b).getString("user_id");
		List<JSONObject> all = restaurantsOf(s.wanteatOf(uid));
		return ok().put("count", all.size()).put("list", s.restSums(Store.page(all, b, 10), null));
	}

	/** W2: set := stored + add_ids - del_ids; answers the whole set (counts were moved by W3/W4). */
	JSONObject wanteatSync(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		List<String> set = s.wanteatOf(u.getString("user_id"));
		for (String id : Store.strings(b.optJSONArray("add_ids")))
			if (s.restaurants.containsKey(id) && !set.contains(id)) set.add(id);
		set.removeAll(Store.strings(b.optJSONArray("del_ids")));
		return ok().put("ids", s.restSums(restaurantsOf(set), null));
	}

	/** W3 / W4: logged in, the user's set changes and the count follows; anonymous, only the count. */
	JSONObject wanteatChange(JSONObject b, boolean add) throws JSONException {
		JSONObject u = s.auth(b);
		for (String id : Store.strings(b.optJSONArray("restaurant_ids"))) {
			JSONObject r = s.restaurants.get(id);
			if (r == null) continue;
			boolean changed = true;
			if (u != null) {
				List<String> set = s.wanteatOf(u.getString("user_id"));
				changed = add ? !set.contains(id) && set.add(id) : set.remove(id);
			}
			if (changed) r.put("wanteat_count", Math.max(0, r.getInt("wanteat_count") + (add ? 1 : -1)));
		}
		return ok();
	}

	/** W5: the city's restaurants by how many want to eat them, then by score. */
	JSONObject cityWanteat(JSONObject b) throws JSONException {
		String region = b.optString("region", b.optString("city"));
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject r : s.restaurants.values()) if (region.isEmpty() || r.getString("region").equals(region)) all.add(r);
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				int byWant = Integer.compare(y.optInt("wanteat_count"), x.optInt("wanteat_count"));
				return byWant != 0 ? byWant : Double.compare(s.score(y), s.score(x));
			}
		});
		double[] from = Store.position(b);
		return ok().put("count", all.size()).put("list", s.restSums(Store.page(all, b, 10), from));
	}

	// ---- K1..K5: coupons ----

	/** K1: coupons of the city's restaurants and general coupons of the city; valid first, then nearest. */
	JSONObject couponList(JSONObject b) throws JSONException {
		String region = b.optString("region");
		final double[] from = Store.position(b);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject k : s.coupons.values()) if (region.isEmpty() || k.getString("region").equals(region)) all.add(k);
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				int valid = Boolean.compare(Store.outOfDate(x), Store.outOfDate(y));
				return valid != 0 || from == null ? valid : Double.compare(km(x, from), km(y, from));
			}
		});
		return couponPage(all, b, b.optString("user_id"), from);
	}

	private double km(JSONObject coupon, double[] from) {
		JSONObject r = s.restaurants.get(coupon.optString("restaurant_id"));
		return r == null ? Double.MAX_VALUE : Store.km(r.optJSONObject("coordinate"), from);
	}

	private JSONObject couponPage(List<JSONObject> all, JSONObject b, String uid, double[] from) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject k : Store.page(all, b, 10)) list.put(s.couponItem(k, uid, from));
		return ok().put("count", all.size()).put("list", list);
	}

	/** K2: the user's claimed coupons, newest claim first, expired ones included. */
	JSONObject userCouponList(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		List<JSONObject> all = new ArrayList<>();
		for (String id : Store.newestFirst(s.couponsOf(u.getString("user_id"))))
			if (s.coupons.containsKey(id)) all.add(s.coupons.get(id));
		return couponPage(all, b, u.getString("user_id"), Store.position(b));
	}

	JSONObject couponDetail(JSONObject b) throws JSONException {
		JSONObject k = s.coupons.get(b.optString("coupon_id"));
		return k == null ? null : s.couponItem(k, b.optString("user_id"), Store.position(b)).put("error_code", 0);
	}

	JSONObject couponAdd(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		JSONObject k = s.coupons.get(b.optString("coupon_id"));
		if (k == null) return error(1, "优惠券不存在");
		List<String> held = s.couponsOf(u.getString("user_id"));
		if (held.contains(k.getString("coupon_id"))) return error(1, "您已领取该优惠券");
		if (Store.outOfDate(k)) return error(1, "优惠券已过期");
		held.add(k.getString("coupon_id"));
		return ok();
	}

	JSONObject couponDelete(JSONObject b) throws JSONException {
		JSONObject u = s.auth(b);
		if (u == null) return notLoggedIn();
		return s.couponsOf(u.getString("user_id")).remove(b.optString("coupon_id")) ? ok() : error(1, "未领取该优惠券");
	}

	// ---- A1, P1, S1, H1, X1 ----

	JSONObject articleList(JSONObject b) throws JSONException {
		List<JSONObject> all = s.articlesOf(b.optString("city"));
		JSONArray list = new JSONArray();
		for (JSONObject a : Store.page(all, b, 10)) list.put(s.articleItem(a));
		return ok().put("count", all.size()).put("list", list);
	}

	JSONObject appList(JSONObject b) throws JSONException {
		List<JSONObject> all = Store.objects(s.seed.getJSONArray("apps"));
		JSONArray list = new JSONArray();
		for (JSONObject a : Store.page(all, b, 10))
			list.put(new JSONObject(a.toString()).put("icon", s.url(a.getString("icon")))
					.put("android_url", s.url(a.getString("android_url"))));
		return ok().put("count", all.size()).put("list", list);
	}

	JSONObject feedback(JSONObject b) throws JSONException {
		if (b.optString("propose").trim().isEmpty()) return error(1, "反馈内容不能为空");
		s.feedback.add(new JSONObject().put("propose", b.optString("propose"))
				.put("contact_way", b.optString("contact_way")).put("datetime", Store.now()));
		return ok();
	}

	/** H1: form (text) or multipart (file part image); kept for the receiver to_id. */
	JSONObject chatMessage(JSONObject b, byte[] image) throws JSONException {
		if (b.optString("from_id").isEmpty() || b.optString("to_id").isEmpty()) return error(1, "缺少收发人");
		JSONObject m = new JSONObject()
				.put("message_id", s.nextId("msg"))
				.put("from_id", b.optString("from_id"))
				.put("to_id", b.optString("to_id"))
				.put("type", b.optString("type", "content"))
				.put("content", b.optString("content"))
				.put("image", image == null || image.length == 0 ? "" : s.url(storeFile("chat", image)))
				.put("datetime", Store.now());
		s.messages.add(m);
		return ok().put("message_id", m.getString("message_id")).put("datetime", m.getString("datetime"));
	}

	JSONObject update(JSONObject b) throws JSONException {
		JSONObject u = s.seed.getJSONObject("update");
		return ok().put("version", u.getString("version")).put("version_code", u.getInt("version_code"))
				.put("description", u.getString("description")).put("url", s.url(u.getString("url")));
	}
}
