/*
 * Robolectric tests walk the app's first screens as a user would: the four tabs, a city's home
 * page, the banner, search, the Eat and Mine tabs, city choice by hand and by location, tips, the
 * more pages and the subway map. Each test launches through home(), which idles until the pager
 * shows a given attraction, then clicks views. The started intents are followed with started() and
 * open(), and each next activity is built from its recorded intent. Results of activities started
 * for result are handed back by hand with receiveResult. Accounts come from an HTTP call to the
 * test server at AppHost.ROOT, and the reply is stored the way the app stores a login.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qozix.tileview.TileView;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.view.LocationService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–11: start and tabs, home page, banner, search, Eat and Mine tabs, city, tips, more, city map. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Coordinates in Osaka, used as a GPS fix so that the device appears to be in a city other
	 * than the saved one.
	 */
	static final double OSAKA_LAT = 34.6937, OSAKA_LNG = 135.5023;

	@Before
	public void setUp() {
		AppHost.freshProcess();
	}

	/** Launches the app and waits for the home page of the saved (or default) city. */
	static MainActivity home(final String attraction) {
		final MainActivity activity = AppHost.launch();
		AppHost.idleUntil(() -> texts(activity.findViewById(R.id.pager)).contains(attraction));
		return activity;
	}

	static List<String> texts(View view) {
		return AppHost.visibleTexts(view);
	}

	static String toast() {
		// Flattens the latest toast's visible texts into one string, used both for contains checks
		// and as the failure message.
		return texts(ShadowToast.getLatestToast().getView()).toString();
	}

	static View page(MainActivity activity, int index) {
		return ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(index);
	}

	static Intent started(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, Class<T> type) {
		// The cast matches because buildActivity receives type itself, and started() has already
		// checked the intent's target class.
		return (T) Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** The open message dialog's texts. */
	static List<String> dialog() {
		// DingdingDialog keeps the message dialog in a static field. It must exist and be showing
		// before its texts are read.
		Dialog dialog = DingdingDialog.popWaitDialogWithBg;
		assertTrue(dialog != null && dialog.isShowing());
		return texts(dialog.getWindow().getDecorView());
	}

	/** Signs in as the app's login does (Login.userLogin): the U2 reply is stored with writeUserInfo and as "userinfo". */
	static JSONObject signIn(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.ROOT + "user/login.json").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("user_id", user).put("password", password).toString()
				.getBytes(StandardCharsets.UTF_8));
		// getInputStream throws IOException when the server answers with an error status, which
		// fails the calling test.
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		DingdingData.writeUserInfo(RuntimeEnvironment.getApplication(), new JSONObject(body));
		DingdingData.writeData("userinfo", body);
		return new JSONObject(body);
	}

	@Test
	public void job01_tabsSwitchAndBackAsksForASecondPress() {
		MainActivity activity = home("东京塔");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Tabs are clicked in this order to select pages 1, 2, 3 and 0. Each selected tab label
		// must take the active colour, and idleFor(200) lets each switch settle first.
		int[] tabs = { R.id.search_pager, R.id.eat_pager, R.id.mine_pager, R.id.index_pager };
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			AppHost.idleFor(200);
			assertEquals(pages[i], pager.getCurrentItem());
			assertEquals(Color.rgb(235, 83, 41), ((TextView) activity.findViewById(tabs[i])).getCurrentTextColor());
		}
		// One back press only shows the press-again toast, and the activity must still be running
		// afterwards.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(toast(), toast().contains("再按一次返回键退出"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void job02_homeShowsTheCityAndADishOpensItsRestaurants() {
		MainActivity activity = home("东京塔");
		List<String> shown = texts(page(activity, 0));
		// The default city's home page must show its name, weather, four dishes, an attraction and
		// the map entry.
		for (String text : new String[] { "东京", "晴 22℃", "寿司", "拉面", "天妇罗", "和牛", "东京塔", "地铁" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		// The second dish opens the restaurant list with that dish's label as search_label.
		activity.findViewById(R.id.food_img2).performClick();
		Intent intent = started(activity, MerchantListActivity.class);
		assertEquals("拉面", intent.getStringExtra("search_label"));
	}

	@Test
	public void job03_bannerTapOpensItsPage() {
		MainActivity activity = home("东京塔");
		final View banner = activity.findViewById(R.id.ad_view);
		// The banner stays hidden until its data loads. Clicking its first of two pages opens that
		// article's URL in AgreementActivity.
		AppHost.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		ViewPager pages = (ViewPager) ((ViewGroup) banner).getChildAt(0);
		assertEquals(2, pages.getAdapter().getCount());
		pages.getChildAt(0).performClick();
		Intent intent = started(activity, AgreementActivity.class);
		assertEquals(AppHost.ROOT + "article/article.php?id=a1", intent.getStringExtra("url"));
	}

	@Test
	public void job04_searchByKeywordOpensTheListTitledWithIt() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.search_pager).performClick();
		View search = page(activity, 1);
		List<String> shown = texts(search.findViewById(R.id.suggest_scroll));
		assertTrue(shown.toString(), shown.contains("天妇罗") && shown.contains("银座") && shown.contains("新宿"));
		search.findViewById(R.id.search).performClick();
		// Tapping search puts the fragment into its search state, which it tracks in a static
		// flag.
		assertTrue(SearchFragment.inSearchView);
		EditText box = (EditText) search.findViewById(R.id.search_edit_text);
		box.setText("拉面");
		// The IME search action starts the list for result with the keyword as search_key. The
		// keyword is also added to the visible search history.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("拉面", intent.getStringExtra("search_key"));
		MerchantListActivity list = Robolectric.buildActivity(MerchantListActivity.class, intent).setup().get();
		assertEquals("拉面", ((TextView) list.findViewById(R.id.mTitle)).getText().toString());
		assertTrue(texts(search.findViewById(R.id.history_container)).contains("拉面"));
	}

	@Test
	public void job05_eatTabShowsMineAndTheCitysLists() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.eat_pager).performClick();
		View eat = page(activity, 2);
		// EatFragment keeps its city list in static fields, so polling their size avoids reading
		// them before the load ends.
		AppHost.idleUntil(() -> EatFragment.arrayList2.size() > 0);
		assertEquals("我想吃(0)", ((TextView) eat.findViewById(R.id.label1)).getText().toString());
		// The home city supplies eight restaurants, and their rows show a count of people who want
		// to eat there.
		assertEquals(8, EatFragment.arrayList2.size());
		List<String> rows = texts(EatFragment.listView2);
		assertTrue(rows.toString(), rows.toString().contains("人想吃"));
	}
	@Test
	public void job06_mineTabShowsTheSignedInAccount() throws Exception {
		// Signing in before launch stores the account, so the Mine tab can show it on first
		// display.
		JSONObject me = signIn("u1001", "pass1001");
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.mine_pager).performClick();
		final View mine = page(activity, 3);
		AppHost.idleUntil(() -> texts(mine).contains("美食专家"));
		List<String> shown = texts(mine);
		assertTrue(shown.toString(), shown.contains("美食家小林") && shown.contains("LV5") && shown.contains("美食专家"));
		// Follow and fan counts must match the numbers in the sign-in reply.
		assertEquals(String.valueOf(me.getInt("follow_total")), ((TextView) mine.findViewById(R.id.follow_count)).getText().toString());
		assertEquals(String.valueOf(me.getInt("fans_total")), ((TextView) mine.findViewById(R.id.fans_count)).getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.login_layout).getVisibility());
		mine.findViewById(R.id.mine_comment_layout).performClick();
		assertEquals("user", started(activity, CommentListActivity.class).getStringExtra("type"));
	}

	@Test
	public void job07_choosingACityReloadsTheHomePage() {
		final MainActivity activity = home("东京塔");
		activity.findViewById(R.id.city_current).performClick();
		// peek leaves the intent queued, so open() can still take it and build the chooser.
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		CityChooseActivity choose = open(activity, CityChooseActivity.class);
		final ViewGroup grid = (ViewGroup) choose.findViewById(R.id.container2);
		// The chooser fills its grid only after the city list loads. It must hold exactly the two
		// cities the server offers.
		AppHost.idleUntil(() -> grid.getChildCount() == 2);
		assertEquals("[东京, 大阪]", texts(grid).toString());
		grid.getChildAt(1).performClick();
		assertTrue(choose.isFinishing());
		assertEquals(ActionCode.ACTION_CHOOSE_CITY, shadowOf(choose).getResultCode());
		// The chooser's result code is delivered to home by hand with no data, and home then
		// reloads for the chosen city.
		shadowOf(activity).receiveResult(request, ActionCode.ACTION_CHOOSE_CITY, null);
		AppHost.idleUntil(() -> texts(page(activity, 0)).contains("大阪城"));
		List<String> shown = texts(page(activity, 0));
		assertTrue(shown.toString(), shown.contains("大阪") && shown.contains("多云 24℃") && shown.contains("地图"));
	}

	@Test
	public void job08_offersTheCityTheDeviceIsIn() {
		// The saved city and the two city-name mappings are written before launch. The app
		// therefore starts in Tokyo while the fix places the device in Osaka.
		new DingdingData(RuntimeEnvironment.getApplication());
		DingdingData.writeData("city", "东京");
		DingdingData.writeData("东京", "tokyo");
		DingdingData.writeData("大阪", "osaka");
		// The phone already knows where it is: the app's location service has had its fix (the home
		// page waits only ~4 s for it, less than a launch takes here).
		Robolectric.buildService(LocationService.class).create();
		AppHost.gpsFix(OSAKA_LAT, OSAKA_LNG);
		// The launch waits until the location service reports its request as done, so the fix is
		// ready when the home page asks for it.
		AppHost.idleUntil(() -> LocationService.request_status);
		final MainActivity activity = AppHost.launch();
		AppHost.idleUntil(() -> DingdingDialog.popWaitDialogWithBg != null && DingdingDialog.popWaitDialogWithBg.isShowing());
		assertTrue(dialog().toString(), dialog().contains("检测到你当前位于大阪，是否切换到该城市？"));
		// Accepting the offer switches MainActivity's city and reloads the home page with Osaka's
		// attractions.
		DingdingDialog.popWaitDialogWithBg.findViewById(R.id.accept).performClick();
		AppHost.idleUntil(() -> texts(page(activity, 0)).contains("大阪城"));
		assertEquals("大阪", MainActivity.city);
	}

	@Test
	public void job09_tipsListTheCitysTips() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.city_tip).performClick();
		TipsActivity tips = open(activity, TipsActivity.class);
		List<String> shown = texts(tips.findViewById(R.id.tips_container));
		// Every text in the tips container counts, so eight visible texts are expected.
		assertEquals(8, shown.size());
		assertTrue(shown.toString(), shown.contains("电源") && shown.contains("日本没有给小费的习惯"));
	}

	@Test
	public void job10_moreDishesAndAttractionsOpenRestaurants() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.food_more2).performClick();
		TsMoreActivity more = open(activity, TsMoreActivity.class);
		assertEquals("当地必吃美食", ((TextView) more.findViewById(R.id.tTitle)).getText().toString());
		ViewGroup rows = (ViewGroup) more.findViewById(R.id.lineView);
		// The more page lists one row per dish in the application's city data, and the third row
		// opens that dish's restaurants.
		assertEquals(IndexFragment.application.getCityDish().length(), rows.getChildCount());
		rows.getChildAt(2).performClick();
		assertEquals("天妇罗", started(more, MerchantListActivity.class).getStringExtra("search_label"));
		// The attractions more page opens restaurants with the attraction passed as jd_str instead
		// of a search label.
		activity.findViewById(R.id.jd_more1).performClick();
		more = open(activity, TsMoreActivity.class);
		assertEquals("当地热门景点", ((TextView) more.findViewById(R.id.tTitle)).getText().toString());
		((ViewGroup) more.findViewById(R.id.lineView)).getChildAt(0).performClick();
		assertEquals("东京塔", started(more, MerchantListActivity.class).getStringExtra("jd_str"));
	}

	static TileView map(Activity map) {
		// Returns the first TileView among the layout's direct children and fails the test when
		// there is none.
		ViewGroup layout = (ViewGroup) map.findViewById(R.id.citymap_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TileView) {
				return (TileView) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no map");
	}

	/** The lines drawn on the map (the map view keeps them to itself). */
	static int paths(TileView map) throws Exception {
		// TileView keeps its drawn lines in a private field named paths, so the field is read by
		// reflection to count them.
		java.lang.reflect.Field paths = TileView.class.getDeclaredField("paths");
		paths.setAccessible(true);
		return ((List<?>) paths.get(map)).size();
	}

	@Test
	public void job11_subwayMapShowsLinesNearestStationAndAttractions() throws Exception {
		MainActivity activity = home("东京塔");
		// With a Tokyo fix the map marks the station nearest the device, shown at 0m.
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		activity.findViewById(R.id.city_path).performClick();
		CityMapMainActivity map = open(activity, CityMapMainActivity.class);
		assertEquals("地铁", ((TextView) map.findViewById(R.id.title)).getText().toString());
		map.findViewById(R.id.info).performClick();
		ListView lines = (ListView) map.findViewById(R.id.lines_listview);
		List<String> legend = new java.util.ArrayList<String>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			legend.addAll(texts(lines.getAdapter().getView(i, null, lines)));
		}
		assertEquals("[JY, Yamanote Line, G, Ginza Line, M, Marunouchi Line]", legend.toString());
		TileView tiles = map(map);
		assertTrue(texts(tiles).toString(), texts(tiles).containsAll(java.util.Arrays.asList("离我最近", "东京", "0m")));
		for (int i = 0; i < tiles.getChildCount(); i++) {
			View marker = tiles.getChildAt(i);
			if (Integer.valueOf(6).equals(marker.getTag())) { // 银座
				marker.performClick();
			}
		}
		assertTrue(texts(tiles).toString(), texts(tiles).contains("银座"));
		map.findViewById(R.id.zoom_out).performClick();
		// One zoom-out step leaves the tile view at scale 1.8.
		assertEquals(1.8, tiles.getScale(), 0.001);
		map.findViewById(R.id.attraction_list_img).performClick();
		Intent request = shadowOf(map).peekNextStartedActivityForResult().intent;
		AttractionListActivity list = open(map, AttractionListActivity.class);
		((ViewGroup) list.findViewById(R.id.attraction_container)).getChildAt(0).performClick();
		// Choosing the first attraction marks it on the map, along with a station and the distance
		// 2190m, and draws one route.
		shadowOf(map).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		List<String> shown = texts(tiles);
		assertTrue(shown.toString(), shown.contains("东京塔") && shown.contains("赤坂见附站") && shown.contains("2190m"));
		assertEquals(1, paths(tiles));
		map.findViewById(R.id.attraction_list_img).performClick();
		request = shadowOf(map).peekNextStartedActivityForResult().intent;
		list = open(map, AttractionListActivity.class);
		((ViewGroup) list.findViewById(R.id.attraction_container)).getChildAt(1).performClick();
		// A second choice replaces the first. The earlier attraction disappears and the path count
		// stays at one.
		shadowOf(map).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(texts(tiles).contains("明治神宫") && !texts(tiles).contains("东京塔"));
		assertEquals(1, paths(tiles));
		map.findViewById(R.id.back).performClick();
	}
}
