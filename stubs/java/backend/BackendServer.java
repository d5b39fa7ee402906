/*
 * A small working replacement of the app's backend, written from the app's calls (the request builders in
 * com.sydenex.sjtravelmodel and the response handlers of the screens), not from any real server.
 * It serves, on one loopback root, the JSON API (Api), the banner list, the update description, the article,
 * restaurant, agreement and download pages, and a plain placeholder PNG for every image path (uploaded files are
 * served as uploaded). State lives in memory for the life of the process, seeded from backend/seed.json (Store).
 *
 * In-JVM use (tests, runner): call BackendServer.start() before com.sydenex.sjtravelmodel.Common is first loaded;
 * it sets the common.* system properties Common reads so that every address points here. Standalone:
 * main(port) with the compile classpath (org.json from android-all).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
	/** System property holding the root URL of the running server ("http://127.0.0.1:PORT/"). */
	public static final String ROOT_PROPERTY = "backend.root";
	/** A point within this distance of a city's centre counts as being in that city. */
	static final double CITY_RANGE_KM = 100;

	private interface Endpoint {
		Object answer(Request q) throws Exception;
	}

	private final Store store;
	private final Api api;
	private final Map<String, Endpoint> routes = new HashMap<>();

	private BackendServer(Store store) {
		this.store = store;
		this.api = new Api(store);
		route();
	}

	/** Starts the server on the loopback port the build reserved (system property backend.port), else a free one. */
	public static String start() {
		return start(Integer.getInteger("backend.port", 0));
	}

	/**
	 * Starts the server on 127.0.0.1:port (0 = a free port), points the app's addresses at it through the
	 * common.* system properties and returns its root URL. A second call in the same JVM returns the root of
	 * the server already running (the check goes through a system property, so it holds across class loaders).
	 */
	public static synchronized String start(final int port) {
		String running = System.getProperty(ROOT_PROPERTY);
		if (running != null) return running;
		final HttpServer[] http = new HttpServer[1];
		final Exception[] failure = new Exception[1];
		// The server's dispatcher thread inherits daemon status from the thread that starts it: starting it on a
		// daemon thread lets a JVM that embeds the server (tests, a runner) exit when its own work is done.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					http[0] = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
					String root = "http://127.0.0.1:" + http[0].getAddress().getPort() + "/";
					final BackendServer server = new BackendServer(new Store(root));
					http[0].createContext("/", exchange -> server.handle(exchange));
					http[0].setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "backend-server");
						t.setDaemon(true);
						return t;
					}));
					http[0].start();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null || http[0] == null)
			throw new UncheckedIOException(new IOException("backend server did not start", failure[0]));
		String root = "http://127.0.0.1:" + http[0].getAddress().getPort() + "/";
		System.setProperty("common.host", root);
		System.setProperty("common.base_url", root);
		System.setProperty("common.article_url", root + "article/article.php?id=");
		System.setProperty("common.restaurant_url", root + "share/restaurant.php?id=");
		System.setProperty("common.update_url", root + "android_update.json");
		System.setProperty("common.download_url", root + "app.apk");
		System.setProperty("common.banner_url", root + "banner.json");
		System.setProperty(ROOT_PROPERTY, root);
		return root;
	}

	/** Standalone: java backend.BackendServer [port] (default 8887). */
	public static void main(String[] args) throws InterruptedException {
		String root = start(args.length > 0 ? Integer.parseInt(args[0]) : 8887);
		System.out.println("Backend server running at " + root);
		Thread.currentThread().join();
	}

	private void on(String path, Endpoint e) {
		routes.put(path, e);
	}

	private void route() {
		on("city/list.json", q -> api.cityList(q.body));
		on("city/info.json", q -> api.cityInfo(q.body));
		on("google/map/api", q -> api.geocode(q.body));
		on("banner.json", q -> api.banners(q.body));
		on("restaurant/search.json", q -> api.restaurantSearch(q.body, false));
		on("restaurant/coor/search.json", q -> api.restaurantSearch(q.body, true));
		on("restaurant/detail.json", q -> api.restaurantDetail(q.body));
		on("restaurant/image.json", q -> api.restaurantImages(q.body));
		on("comment/list.json", q -> api.commentList(q.body));
		on("user/comment/list.json", q -> api.userCommentList(q.body));
		on("user/comment/add.json", q -> api.commentAdd(q.body));
		on("comment/modify.json", q -> api.commentModify(q.body));
		on("comment/delete.json", q -> api.commentDelete(q.body));
		on("comment/good.json", q -> api.commentVote(q.body, "good"));
		on("comment/thanks.json", q -> api.commentVote(q.body, "thanks"));
		on("image/upload.json", q -> api.imageUpload(q.body, q.file("image")));
		on("user/check.json", q -> api.userCheck(q.body));
		on("user/login.json", q -> api.login(q.body));
		on("user/v2/regist.json", q -> api.registerV2(q.body));
		on("user/base/info.json", q -> api.baseInfo(q.body));
		on("user/info/modify.json", q -> api.userModify(q.body, q.file("head_image")));
		on("user/follow/add.json", q -> api.follow(q.body, true));
		on("user/follow/cancel.json", q -> api.follow(q.body, false));
		on("user/follow/list.json", q -> api.followList(q.body, false));
		on("user/fans/list.json", q -> api.followList(q.body, true));
		on("user/search.json", q -> api.userSearch(q.body));
		on("eat/wanteat/list.json", q -> api.wanteatList(q.body));
		on("eat/wanteat/sync.json", q -> api.wanteatSync(q.body));
		on("eat/wanteat/add.json", q -> api.wanteatChange(q.body, true));
		on("eat/wanteat/delete.json", q -> api.wanteatChange(q.body, false));
		on("eat/wanteat/city/list.json", q -> api.cityWanteat(q.body));
		on("coupon/list.json", q -> api.couponList(q.body));
		on("v2/user/coupon/list.json", q -> api.userCouponList(q.body));
		on("coupon/detail.json", q -> api.couponDetail(q.body));
		on("user/coupon/add.json", q -> api.couponAdd(q.body));
		on("user/coupon/delete.json", q -> api.couponDelete(q.body));
		on("article/list.json", q -> api.articleList(q.body));
		on("application/list.json", q -> api.appList(q.body));
		on("propose.json", q -> api.feedback(q.body));
		on("push/message.json", q -> api.chatMessage(q.body, q.file("image")));
		on("android_update.json", q -> api.update(q.body));
		on("article/article.php", q -> articlePage(q.body.optString("id")));
		on("share/restaurant.php", q -> restaurantPage(q.body.optString("id")));
		on("agreement.html", q -> agreementPage());
		on("app.apk", q -> downloadPage());
	}

	private void handle(HttpExchange ex) {
		try {
			Request q = new Request(ex);
			if (q.path.startsWith("img/")) {
				image(ex, q.path);
				return;
			}
			Endpoint e = routes.get(q.path);
			Object answer;
			synchronized (store) {
				answer = e == null ? null : e.answer(q);
			}
			if (answer == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof Page) send(ex, 200, "text/html; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				ex.close();
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	// ---- request bodies: multipart, JSON object, else urlencoded form; query parameters join the body ----

	private static final class Request {
		final String path;
		JSONObject body = new JSONObject();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		Request(HttpExchange ex) throws IOException, JSONException {
			path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			byte[] raw = Store.readAll(ex.getRequestBody());
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			String text = new String(raw, StandardCharsets.UTF_8).trim();
			if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) multipart(raw, boundary.group(1));
			else if (text.startsWith("{")) body = new JSONObject(text);  // JSON whatever the declared type
			else form(text);
			if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery());
		}

		/** The named file part, else the first file part, else null. */
		byte[] file(String name) {
			return files.containsKey(name) ? files.get(name) : files.isEmpty() ? null : files.values().iterator().next();
		}

		private void form(String text) throws UnsupportedEncodingException, JSONException {
			for (String pair : text.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				body.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		/** Bytes are handled as ISO-8859-1 text (one char per byte) to split parts; text fields are UTF-8. */
		private void multipart(byte[] raw, String boundary) throws JSONException {
			String all = new String(raw, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote("--" + boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0) continue;
				String head = part.substring(0, headEnd), data = part.substring(headEnd + 4);
				if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
				String name = headerValue(head, "name"), fileName = headerValue(head, "filename");
				byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
				if (name == null) continue;
				if (fileName != null) files.put(name, bytes);
				else body.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}

		private static String headerValue(String head, String key) {
			Matcher m = Pattern.compile("(?i)\\b" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}

	// ---- images: uploaded files as stored, any other image path a plain PNG; "@..." suffixes ignored ----

	private void image(HttpExchange ex, String path) throws IOException {
		int at = path.indexOf('@');
		if (at >= 0) path = path.substring(0, at);
		byte[] data;
		synchronized (store) {
			data = store.files.get(path);
		}
		if (data == null) data = placeholder(path);
		boolean png = data.length > 1 && (data[0] & 0xff) == 0x89 && data[1] == 'P';
		send(ex, 200, png ? "image/png" : "image/jpeg", data);
	}

	/** A solid 64x64 PNG; its soft colour follows the path so that different pictures look different. */
	private static byte[] placeholder(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.25f, 0.9f);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- HTML pages built from the data ----

	/** Marks an answer as an HTML page. */
	private static final class Page {
		private final StringBuilder html = new StringBuilder();

		Page(String title) {
			html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
					.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>")
					.append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
		}

		Page p(String text) {
			html.append("<p>").append(esc(text)).append("</p>");
			return this;
		}

		Page img(String url) {
			html.append("<img style=\"max-width:100%\" src=\"").append(esc(url)).append("\">");
			return this;
		}

		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		@Override
		public String toString() {
			return html + "</body></html>";
		}
	}

	private Page articlePage(String id) throws JSONException {
		JSONObject a = store.articles.get(id);
		if (a == null) return null;
		Page page = new Page(a.getString("title")).p(a.getString("user") + "  " + a.getString("datetime"))
				.img(store.url(a.getString("cover"))).p(a.getString("abstract"));
		for (String paragraph : Store.strings(a.getJSONArray("body"))) page.p(paragraph);
		return page;
	}

	private Page restaurantPage(String id) throws JSONException {
		JSONObject r = store.restaurants.get(id);
		if (r == null) return null;
		String title = r.getString("name_dst").isEmpty() ? r.getString("name") : r.getString("name_dst");
		Page page = new Page(title).p(r.getString("name")).img(store.url(r.getString("top_image")))
				.p("评分 " + store.score(r) + "  人均 " + (r.getString("price").isEmpty() ? "暂无价格" : "￥" + r.getString("price")))
				.p(r.getString("region") + " " + r.getString("locality") + "  " + r.getString("address"))
				.p("营业时间 " + r.getString("business_hours") + "  电话 " + r.getString("phone"))
				.p(r.getString("description"));
		for (JSONObject c : store.commentsOf("restaurant_id", id)) {
			JSONObject u = store.users.get(c.getString("user_id"));
			page.p((u == null ? "" : u.getString("user") + "：") + c.getString("content") + "（" + c.getString("datetime") + "）");
		}
		return page;
	}

	private Page agreementPage() throws JSONException {
		JSONObject a = store.seed.getJSONObject("agreement");
		Page page = new Page(a.getString("title"));
		for (String paragraph : Store.strings(a.getJSONArray("paragraphs"))) page.p(paragraph);
		return page;
	}

	/** No installable package exists for this replacement server; the download address answers with the version. */
	private Page downloadPage() throws JSONException {
		JSONObject u = store.seed.getJSONObject("update");
		return new Page("版本 " + u.getString("version")).p(u.getString("description"))
				.p("此测试服务器不提供安装包。");
	}
}
