/*
 * Drives the restaurant flows end to end under Robolectric by clicking real views and following
 * the intents they start, from the main screen to lists, details, maps and photo viewers. The flow
 * helpers chain together: home or homeInTokyo yields a main screen whose pager is filled, list
 * opens a tile's list and waits out its progress HUD, and detail clicks a row and waits until the
 * content or the error view shows. Tests read static state of app classes (restaurantList,
 * eatAdapter, EatFragment.view) directly. ScriptedWebView keeps every loaded address in order,
 * cleared before each test, and server posts JSON straight to the server to see what it holds.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.view.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.view.LocationService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Restaurant jobs (12–21), each from the app's own start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RestaurantJobsTest.ScriptedWebView.class })
public class RestaurantJobsTest {

	/**
	 * The phone's WebView: a page loads and finishes; a javascript: address runs in the page (no
	 * JavaScript under Robolectric) and loads nothing. Every address the app loads is remembered.
	 */
	@Implements(WebView.class)
	public static class ScriptedWebView extends ShadowWebView {
		/**
		 * Static so tests can read it without reaching a shadow instance; it survives between
		 * tests, so freshStart clears it, and tests index it by position (get(0), get(1), last),
		 * so load order matters.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Recorded before the callbacks run, so an address loaded from inside those callbacks
			// lands after the page that caused it; this gives the page at index 0 and the first
			// javascript: call at index 1.
			loaded.add(url);
			// A javascript: address fires no page-started or page-finished callbacks, while any
			// other address fires both at once, synchronously, inside this call.
			if (url.startsWith("javascript:")) {
				performNoPageLoadClientCallbacks();
			} else {
				performSuccessfulPageLoadClientCallbacks();
			}
			// The base shadow still keeps its own record of the address.
			super.loadUrl(url);
		}
	}

	@Before
	public void freshStart() {
		// Each test starts from a new app process, and the static list of loads is emptied because
		// it would otherwise carry over from the previous test.
		AppHost.freshProcess();
		ScriptedWebView.loaded.clear();
	}

	// ---- the app's way in ----

	static MainActivity home() {
		final MainActivity main = AppHost.launch();
		// Waits until the pager shows "东京塔", so the home data has arrived and the tiles callers
		// click are filled.
		AppHost.idleUntil(() -> AppHost.visibleTexts(main.findViewById(R.id.pager)).contains("东京塔"));
		return main;
	}

	/** The phone is in Tokyo and the app has been opened there (the city page then knows it). */
	static MainActivity homeInTokyo() {
		// The first launch only exists to get a location: the fix is given after launch, and the
		// wait lasts until LocationService.city becomes "东京"; home() then launches again so the
		// main screen is built with the city already known.
		AppHost.launch();
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		AppHost.idleUntil(() -> "东京".equals(LocationService.city));
		return home();
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Drains the started intents in order, skipping those aimed at other classes, so an
		// earlier unrelated start does not hide the wanted one; the found intent is then used to
		// build and set up a new activity of that type.
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static MerchantListActivity list(MainActivity main, int tile) {
		main.findViewById(tile).performClick();
		MerchantListActivity list = follow(main, MerchantListActivity.class);
		// The list loads asynchronously behind mProgressHUD; returning only once it is hidden
		// means restaurantList already holds the answer.
		AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
		return list;
	}

	static ListView rows(Activity list) {
		// The pull-to-refresh widget wraps a plain ListView; item clicks and header counts must go
		// to that inner list.
		return ((PullToRefreshListView) list.findViewById(R.id.list_items1)).getRefreshableView();
	}

	/** The row the list shows for this entry of its data. */
	static View row(int index) {
		// Builds a fresh, unattached row from the static adapter with no view to reuse, so each
		// call reflects the current data; index 0 is the first entry of restaurantList, which can
		// be a header rather than a restaurant.
		return MerchantListActivity.eatAdapter.getView(index, null, null);
	}

	static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		// Entries without item_id, such as the dish header or the reminder row, are skipped, so
		// positions here can differ from positions in restaurantList.
		for (HashMap<String, Object> row : MerchantListActivity.restaurantList)
			if (row.containsKey("item_id")) ids.add(row.get("item_id").toString());
		return ids;
	}

	static MerchantDetailActivity detail(MerchantListActivity list, String id) {
		// Assumes any entries without an id come first, so the offset is the count of such
		// entries; for [header, t01, t07], "t07" gives indexOf 1 plus offset 3 - 2 = 1, so index
		// 2.
		int index = ids().indexOf(id) + (MerchantListActivity.restaurantList.size() - ids().size());
		ListView rows = rows(list);
		// The position passed to the ListView must also skip its header views, while the id
		// argument stays the data index.
		rows.performItemClick(null, index + rows.getHeaderViewsCount(), index);
		MerchantDetailActivity detail = follow(list, MerchantDetailActivity.class);
		// Returns on either outcome, so a failed load also comes back and callers check which view
		// shows.
		AppHost.idleUntil(() -> detail.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE
				|| detail.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** Home → 寿司 tile → 银座遥寿司. */
	static MerchantDetailActivity sushiDetail() {
		return detail(list(home(), R.id.food_img1), "t01");
	}

	static List<String> texts(Activity activity) {
		return AppHost.visibleTexts(activity.getWindow().getDecorView());
	}

	static List<String> texts(Dialog dialog) {
		return AppHost.visibleTexts(dialog.getWindow().getDecorView());
	}

	static String toast() {
		// The toast's texts come back as a list's toString, for example "[text]"; the save test
		// strips those brackets to get the path.
		return AppHost.visibleTexts(ShadowToast.getLatestToast().getView()).toString();
	}

	static JSONObject server(String url, JSONObject body) throws Exception {
		// setDoOutput makes HttpURLConnection send the request as POST, so the JSON body goes in
		// the request.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// With the "\\A" delimiter, next() returns the whole response as one token, which is
			// then parsed as a single JSON object.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	// ---- 12: browse with filters ----

	@Test
	public void dishTileListsItsRestaurantsAndTheFilterPanelNarrowsThem() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		// Row 0 of a dish list is the dish header, and the restaurants follow from row 1.
		List<String> header = AppHost.visibleTexts(row(0));
		assertTrue(header.toString(), header.contains("寿司"));
		assertEquals("[t01, t07]", ids().toString());
		List<String> first = AppHost.visibleTexts(row(1));
		assertTrue(first.toString(), first.containsAll(java.util.Arrays.asList("银座遥寿司", "￥800", "银座", "日本料理"))
				&& first.stream().anyMatch(text -> text.matches("\\d+人想吃")));

		// Opening the panel swaps the title to "筛选"; confirming reloads the list and hides the
		// panel, while the dish header stays on row 0.
		list.findViewById(R.id.m_filter).performClick();
		assertEquals("筛选", ((TextView) list.findViewById(R.id.mTitle)).getText().toString());
		list.findViewById(R.id.price4).performClick(); // ≤500
		list.findViewById(R.id.price_asc).performClick();
		list.findViewById(R.id.confirm).performClick();
		AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
		assertEquals("[t07]", ids().toString());
		assertEquals("寿司", AppHost.visibleTexts(row(0)).get(0));
		assertEquals(View.GONE, list.findViewById(R.id.include_filter).getVisibility());
	}

	// ---- 13: nearby ----

	@Test
	public void nearbyListsTheClosestRestaurantsWithTheirDistance() {
		MerchantListActivity list = list(homeInTokyo(), R.id.city_nearby);
		assertEquals("附近美食", ((TextView) list.findViewById(R.id.mTitle)).getText().toString());
		// Unlike a dish list, the nearby list starts directly with a restaurant, so row 0 is t03
		// and shows its area joined with the distance.
		assertEquals("t03", ids().get(0));
		List<String> first = AppHost.visibleTexts(row(0));
		assertTrue(first.toString(), first.contains("丸之内，105米"));
	}

	// ---- 14: want to eat ----

	@Test
	public void heartMarksAndUnmarksAndTheServerFollowsWhenLoggedIn() throws Exception {
		MainActivity main = home();
		Context app = RuntimeEnvironment.getApplication();
		// Stored credentials plus updateLogin sign the user in; the wait lasts until a token is
		// stored, and that token with the user id forms the body for the server queries.
		DingdingData.writeData("user_id", "u1002");
		DingdingData.writeData("password", "pass1002");
		DingdingData.writeData("isLogin", "true");
		LoginActivity.updateLogin(main);
		AppHost.idleUntil(() -> !DingdingData.getData("token", app).isEmpty());
		JSONObject me = new JSONObject().put("user_id", "u1002").put("token", DingdingData.getData("token", app));

		MerchantDetailActivity detail = detail(list(main, R.id.food_img1), "t07");
		// A single tap updates the count, the heart image, the want label on the eat tab and the
		// local database at once, while the server is only polled because it catches up later.
		detail.findViewById(R.id.wanteat).performClick();
		assertEquals("1", ((TextView) detail.findViewById(R.id.wanteatcount)).getText().toString());
		assertEquals(R.drawable.rest_detail_weat_activate_icon,
				shadowOf(((ImageView) detail.findViewById(R.id.wanteat)).getDrawable()).getCreatedFromResId());
		assertEquals("我想吃(1)", ((TextView) EatFragment.view.findViewById(R.id.label1)).getText().toString());
		assertEquals("t07", DBHandler.select(app).get(0).get("item_id"));
		AppHost.idleUntil(() -> server(com.sydenex.sjtravelmodel.UserInfo.USER_WANT_EAT_LIST, me).toString().contains("\"t07\""));

		// A second tap reverses each of the same four places.
		detail.findViewById(R.id.wanteat).performClick();
		assertEquals("我想吃(0)", ((TextView) EatFragment.view.findViewById(R.id.label1)).getText().toString());
		assertTrue(DBHandler.select(app).isEmpty());
		AppHost.idleUntil(() -> !server(com.sydenex.sjtravelmodel.UserInfo.USER_WANT_EAT_LIST, me).toString().contains("\"t07\""));
	}

	// ---- 15: the list on a map ----

	@Test
	public void mapButtonShowsTheRowsAsMarkersAndCardsAndACardOpensTheDetail() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		list.findViewById(R.id.map).performClick();
		NearByActivity map = follow(list, NearByActivity.class);
		// The map page loads first, then one insertMaker per row with latitude, longitude and a
		// 1-based number; the first carries the same coordinates as t01's initialize call in the
		// map test.
		assertEquals("file:///android_asset/map2.html", ScriptedWebView.loaded.get(0));
		assertTrue(ScriptedWebView.loaded.toString(), ScriptedWebView.loaded.contains("javascript:insertMaker(35.6712,139.7645,1)"));
		assertTrue(ScriptedWebView.loaded.toString(), ScriptedWebView.loaded.contains("javascript:insertMaker(35.6655,139.7707,2)"));

		ViewPager pager = (ViewPager) map.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Moving the pager to card 1 leaves replaceMarker(1) as the newest load.
		pager.setCurrentItem(1);
		assertEquals("javascript:replaceMarker(1)", ScriptedWebView.loaded.get(ScriptedWebView.loaded.size() - 1));
		// The pager's first child holds t01's card, as the started intent's "_id" shows.
		View card = pager.getChildAt(0).findViewById(R.id.click_detail);
		assertTrue(AppHost.visibleTexts(pager).toString(), AppHost.visibleTexts(pager).contains("银座遥寿司"));
		card.performClick();
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals("t01", open.getStringExtra("_id"));
	}

	// ---- 16: detail ----

	@Test
	public void rowOpensTheDetailWithWhatTheServerKnows() {
		MerchantDetailActivity detail = sushiDetail();
		List<String> texts = texts(detail);
		// Each value must appear as a whole text of some view, not just as part of one.
		for (String shown : new String[] { "银座遥寿司", "鮨 銀座はるか", "16000日元", "银座", "寿司", "03-0000-0101",
				"東京都中央区銀座4-1-1", "金枪鱼大腹", "可刷卡", "支付:" })
			assertTrue(shown + " in " + texts, texts.contains(shown));
		assertEquals(View.GONE, detail.findViewById(R.id.net_error).getVisibility());
	}

	// ---- 17: call ----

	@Test
	public void phoneRowAsksFirstThenOpensTheDialer() {
		MerchantDetailActivity detail = sushiDetail();
		detail.findViewById(R.id.rest_phone_layout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask).toString(), texts(ask).contains("是否继续呼叫:03-0000-0101"));
		ask.findViewById(R.id.accept).performClick();
		// Idles the looper for 100 ms before looking for the dial intent.
		AppHost.idleFor(100);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:03-0000-0101", dial.getDataString());
	}

	// ---- 18: full description ----

	@Test
	public void descriptionRowShowsTheWholeTextIndented() {
		MerchantDetailActivity detail = sushiDetail();
		detail.findViewById(R.id.rest_desc_layout).performClick();
		RestDescDetailActivity desc = follow(detail, RestDescDetailActivity.class);
		// The full description is shown with two leading tab characters.
		assertEquals("\t\t只有十个吧台座位的江户前寿司店，师傅按当天渔获捏制套餐。",
				((TextView) desc.findViewById(R.id.desc)).getText().toString());
	}

	// ---- 19: the restaurant on a map ----

	@Test
	public void mapShowsTheRestaurantAndTurnsTheHeadingWithTheCompass() {
		MainActivity main = homeInTokyo();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the map screen is created, so a default orientation sensor already exists
		// when that screen starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		MerchantDetailActivity detail = detail(list(main, R.id.food_img1), "t01");
		detail.findViewById(R.id.rest_address_layout).performClick();
		MapActivity map = follow(detail, MapActivity.class);
		List<String> texts = texts(map);
		assertTrue(texts.toString(), texts.contains("東京都中央区銀座4-1-1"));
		assertTrue(texts.toString(), texts.contains("银座站A7出口步行3分钟"));
		assertEquals("file:///android_asset/map.html", ScriptedWebView.loaded.get(0));
		String init = ScriptedWebView.loaded.get(1);
		// The second load is initialize with the restaurant's coordinates, name and address,
		// followed by a value starting 35.68 from the Tokyo fix.
		assertTrue(init, init.startsWith("javascript:initialize(35.6712,139.7645,'鮨 銀座はるか','東京都中央区銀座4-1-1',35.68"));

		// An orientation event with azimuth 91 makes the map issue reMaker with the position and a
		// heading image; only the image name is checked.
		SensorEvent east = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				new float[] { 91f, 0f, 0f }).build();
		shadowOf(sensors).sendSensorEventToListeners(east);
		AppHost.idleFor(100);
		String turn = ScriptedWebView.loaded.get(ScriptedWebView.loaded.size() - 1);
		assertTrue(turn, turn.startsWith("javascript:reMaker(35.68") && turn.contains("'directionImg_9.png'"));
	}

	// ---- 20: photos ----

	@Test
	public void stripImageOpensTheViewerWhichPagesOnAndSaves() throws Exception {
		MerchantDetailActivity detail = sushiDetail();
		LinearLayout strip = (LinearLayout) detail.findViewById(R.id.rest_images_views);
		// The strip holds 5 thumbnails while the restaurant has 7 images, so the fifth thumbnail
		// (child 4) opens the viewer at "5/7".
		assertEquals(5, strip.getChildCount());
		strip.getChildAt(4).performClick();
		PictureWallShowActivity viewer = follow(detail, PictureWallShowActivity.class);
		assertEquals("5/7", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		pager.setCurrentItem(3);
		// The viewer only reaches all 7 urls once paging has gone on, so the wait comes after
		// moving to page 3.
		AppHost.idleUntil(() -> viewer.urls.size() == 7);
		for (int page = 4; page <= 6; page++) {
			pager.setCurrentItem(page);
		}
		assertEquals("7/7", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		// Paging one step at a time up to page 6 leaves only 2 page views attached, so earlier
		// pages were removed.
		assertEquals("pages left behind are removed", 2, pager.getChildCount());
		assertEquals("招牌菜拼盘", viewer.descs.get(6));

		// One-element array because the lambda can only capture an effectively final variable; the
		// loop waits until some attached page shows its save button.
		final View[] save = new View[1];
		AppHost.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).findViewById(R.id.save).getVisibility() == View.VISIBLE)
					save[0] = pager.getChildAt(i).findViewById(R.id.save);
			return save[0] != null;
		});
		save[0].performClick();
		assertTrue(toast(), toast().contains("/Sjtravel/SJLXDownLoad/"));
		// Strips the list brackets from the toast's text, leaving the saved file's path, which
		// must exist on disk.
		File saved = new File(toast().substring(1, toast().length() - 1));
		assertTrue(saved.toString(), saved.isFile());
	}

	@Test
	public void moreShowsTheGridWhoseCellsOpenTheViewer() {
		MerchantDetailActivity detail = sushiDetail();
		detail.findViewById(R.id.images_more_text).performClick();
		RestImageListActivity grid = follow(detail, RestImageListActivity.class);
		// Waiting for all 7 urls makes the grid complete before rows are counted.
		AppHost.idleUntil(() -> grid.urls.size() == 7);
		ListView rows = ((PullToRefreshListView) grid.findViewById(R.id.listView)).getRefreshableView();
		// 7 images fill 3 rows, so the third row holds the last image, which is why its first cell
		// opens the viewer at "7/7".
		assertEquals(3, grid.adapter.getCount());
		View third = grid.adapter.getView(2, null, rows);
		assertTrue(AppHost.visibleTexts(third).toString(), AppHost.visibleTexts(third).contains("招牌菜拼盘"));
		((LinearLayout) third.findViewById(R.id.item_imgViews)).getChildAt(0).performClick();
		PictureWallShowActivity viewer = follow(grid, PictureWallShowActivity.class);
		assertEquals("7/7", ((TextView) viewer.findViewById(R.id.title)).getText().toString());

		// OpenPictureWall takes a 0-based index: 1 opens the viewer at "2/7".
		grid.OpenPictureWall(1);
		PictureWallShowActivity second = follow(grid, PictureWallShowActivity.class);
		assertEquals("2/7", ((TextView) second.findViewById(R.id.title)).getText().toString());
	}

	// ---- 21: share ----

	@Test
	public void shareOpensTheSheetOfTargetsAndAStandInClosesIt() {
		MerchantDetailActivity detail = sushiDetail();
		detail.findViewById(R.id.rest_share_layout).performClick();
		// The share sheet is a dialog; tapping one target closes it, which the test waits for.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertNotNull(sheet.findViewById(R.id.share_qq));
		sheet.findViewById(R.id.wx_friends).performClick();
		AppHost.idleUntil(() -> !sheet.isShowing());
	}
}
