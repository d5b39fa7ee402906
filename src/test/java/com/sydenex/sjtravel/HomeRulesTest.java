/*
 * Robolectric tests for the home screen's rules and error paths. They cover offline and failing
 * starts that fall back to saved city, banner and list files, and the search overlay with its
 * history. They also cover the city chooser, the eat tab's paging, the mine tab's sign-in gate,
 * the city map and the articles list. Each test starts from AppHost.freshProcess(), and relaunch()
 * makes a second start that resets statics but keeps files and settings, so a first home() call
 * fills the cache that later starts read. Tests that point the static City or Common URLs at
 * missing or non-JSON pages put the originals back in finally so later tests see the real ones.
 */
package com.sydenex.sjtravel;

import static com.sydenex.sjtravel.HomeJobsTest.home;
import static com.sydenex.sjtravel.HomeJobsTest.open;
import static com.sydenex.sjtravel.HomeJobsTest.page;
import static com.sydenex.sjtravel.HomeJobsTest.started;
import static com.sydenex.sjtravel.HomeJobsTest.texts;
import static com.sydenex.sjtravel.HomeJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.City;
import com.sydenex.sjtravelmodel.Common;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths under jobs 1–11. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

	/**
	 * Runs before every test so statics, dialogs and toasts left by an earlier test cannot leak
	 * into the next.
	 */
	@Before
	public void setUp() {
		AppHost.freshProcess();
	}

	/**
	 * With false, the shadowed ConnectivityManager reports no active network, which the app's next
	 * start reads as being offline.
	 */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** A second start of the app: its statics fresh, its saved files and settings kept. */
	static MainActivity relaunch(String attraction) {
		// Statics are reset first, so the new start must rebuild its state from what the previous
		// start wrote to disk and settings.
		AppHost.freshProcess();
		return home(attraction);
	}

	/** A file the app saved for use without a network. */
	static File saved(String name) {
		// Resolves inside the app's own cache directory under Sjtravel/DataCache/, where the
		// offline copies such as city_list.data and city_detail.data are written.
		return new File(StorageUtils.getOwnCacheDirectory(RuntimeEnvironment.getApplication(), "Sjtravel/DataCache/"), name);
	}

	/** Whether this screen's loading spinner shows. */
	static boolean spinning(Activity screen) {
		// Scans every dialog Robolectric has seen; a ProgressHUD counts only while it still shows
		// and its context wraps this very activity, so a spinner on another screen is ignored.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof ProgressHUD && shown.isShowing() && ((ContextWrapper) shown.getContext()).getBaseContext() == screen)
				return true;
		return false;
	}

	/**
	 * Waits for the banner to become visible, then checks that its first child, a ViewPager, holds
	 * two pages, whether they came from the server or the saved copy.
	 */
	static void bannerShown(final MainActivity activity) {
		final View banner = activity.findViewById(R.id.ad_view);
		AppHost.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals(2, ((android.support.v4.view.ViewPager) ((ViewGroup) banner).getChildAt(0)).getAdapter().getCount());
	}

	/**
	 * Warms the cache online, then restarts without a network: the no-connection toast shows while
	 * weather and banner still come from saved files.
	 */
	@Test
	public void offlineStartShowsTheSavedCityAndBanner() throws Exception {
		bannerShown(home("东京塔"));
		network(false);
		MainActivity offline = relaunch("东京塔");
		assertTrue(toast(), toast().contains("无法连接至网络"));
		assertTrue(texts(page(offline, 0)).contains("晴 22℃"));
		bannerShown(offline);
	}

	@Test
	public void failedRequestsShowTheSavedCityAndBanner() throws Exception {
		bannerShown(home("东京塔"));
		// Both URLs are static fields, so the originals are kept here and restored in finally.
		String detail = City.CITY_DETAIL_URL, banner = Common.BANNER_URL;
		City.CITY_DETAIL_URL = AppHost.ROOT + "no/city/info.json";
		Common.BANNER_URL = AppHost.ROOT + "no/banner.json";
		try {
			MainActivity failed = relaunch("东京塔");
			// The failure toast comes only after the requests fail off the main thread, so the
			// test polls for it instead of checking at once.
			AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertTrue(toast(), toast().contains("网络连接失败"));
			bannerShown(failed);
		} finally {
			City.CITY_DETAIL_URL = detail;
			Common.BANNER_URL = banner;
		}
	}

	@Test
	public void unreadableRepliesShowTheSavedCityAndListAndAreNotSavedOverThem() throws Exception {
		home("东京塔");
		String list = City.CITY_LIST_URL, detail = City.CITY_DETAIL_URL;
		// Both URLs now return an HTML page, so parsing fails; the files saved by the first start
		// must not be overwritten.
		City.CITY_LIST_URL = City.CITY_DETAIL_URL = AppHost.ROOT + "agreement.html"; // a page, not JSON
		try {
			chooser(relaunch("东京塔"));
		} finally {
			City.CITY_LIST_URL = list;
			City.CITY_DETAIL_URL = detail;
		}
		network(false);
		// Offline now, so the chooser can fill its grid only from the saved copies; had the HTML
		// reply replaced them, the wait in chooser() would time out.
		chooser(relaunch("东京塔")); // both saved copies are still good
	}

	@Test
	public void unreadableCityListEndsTheSpinnersAndIsNotSaved() throws Exception {
		String list = City.CITY_LIST_URL;
		City.CITY_LIST_URL = AppHost.ROOT + "agreement.html";
		try {
			final MainActivity activity = AppHost.launch();
			// The spinner must stop even when the list reply cannot be parsed, and no
			// city_list.data file may be written from it.
			AppHost.idleUntil(() -> !spinning(activity));
			assertFalse(saved("city_list.data").exists());
		} finally {
			City.CITY_LIST_URL = list;
		}
		// Plants a corrupt saved list to check that reading it offline leaves no spinner on home
		// or in the chooser either.
		Files.write(saved("city_list.data").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
		network(false);
		AppHost.freshProcess();
		MainActivity offline = AppHost.launch();
		assertFalse(spinning(offline));
		offline.findViewById(R.id.city_current).performClick();
		assertFalse(spinning(open(offline, CityChooseActivity.class)));
	}

	@Test
	public void savedCityWithAnUnknownWeatherAndNoImageShowsAndEndsTheSpinner() throws Exception {
		home("东京塔");
		network(false);
		AppHost.freshProcess(); // the first start's late second load of the city ends
		File detail = saved("city_detail.data");
		JSONObject city = new JSONObject(new String(Files.readAllBytes(detail.toPath()), StandardCharsets.UTF_8));
		// Writes a weather word the screen must still show as given, and points the only image at
		// a file the server does not have.
		city.getJSONObject("weather").put("wather", "霾");
		city.put("images", new JSONArray().put(AppHost.ROOT + "no/city.jpg"));
		Files.write(detail.toPath(), city.toString().getBytes(StandardCharsets.UTF_8));
		final MainActivity offline = relaunch("东京塔");
		assertTrue(texts(page(offline, 0)).contains("霾 22℃"));
		AppHost.idleUntil(() -> !spinning(offline)); // the image is given up after ten seconds
		// A corrupt detail file must likewise let the next start finish without a spinner.
		Files.write(detail.toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
		AppHost.freshProcess();
		assertFalse(spinning(AppHost.launch()));
	}

	/**
	 * Opens the overlay, types the key and fires the keyboard's search action, as a user would;
	 * the tab then starts its result list for a result.
	 */
	static void search(View tab, String key) {
		tab.findViewById(R.id.search).performClick();
		EditText box = (EditText) tab.findViewById(R.id.search_edit_text);
		box.setText(key);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void backOnSearchClosesTheOverlayThenCountsTowardsExit() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.search_pager).performClick();
		View tab = page(activity, 1);
		tab.findViewById(R.id.search).performClick();
		// The first back press only hides the overlay, so no exit toast may appear yet.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, tab.findViewById(R.id.search_container).getVisibility());
		assertNull(ShadowToast.getLatestToast());
		search(tab, "拉面");
		// Finishing the result list must leave the overlay closed, so the next back press is the
		// first step towards exit and shows its prompt.
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(list, 0, null);
		assertEquals(View.GONE, tab.findViewById(R.id.search_container).getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowToast.getLatestToast() != null && toast().contains("再按一次返回键退出"));
	}

	@Test
	public void searchHistoryIsSavedWithoutDuplicatesAndClearedForGood() throws Exception {
		MainActivity activity = home("东京塔");
		View tab = page(activity, 1);
		search(tab, "拉面");
		search(tab, "寿司");
		// Searching 拉面 again adds no duplicate; after relaunch the history holds two entries in
		// the order asserted below.
		search(tab, "拉面");
		activity = relaunch("东京塔");
		tab = page(activity, 1);
		tab.findViewById(R.id.search).performClick();
		assertEquals("[拉面, 寿司]", texts(tab.findViewById(R.id.history_container)).toString());
		TextView clear = (TextView) tab.findViewById(R.id.clear_history);
		assertEquals("清空历史搜索记录", clear.getText().toString());
		// Clearing must persist: after another relaunch the history is empty and the button shows
		// the empty-history text.
		clear.performClick();
		activity = relaunch("东京塔");
		tab = page(activity, 1);
		tab.findViewById(R.id.search).performClick();
		assertEquals("暂无搜索记录", ((TextView) tab.findViewById(R.id.clear_history)).getText().toString());
		assertEquals(0, ((ViewGroup) tab.findViewById(R.id.history_container)).getChildCount());
	}

	/** Picks a city the way the user does: the home city name, then a grid tile or a search suggestion. */
	static CityChooseActivity chooser(MainActivity activity) {
		activity.findViewById(R.id.city_current).performClick();
		CityChooseActivity choose = HomeJobsTest.open(activity, CityChooseActivity.class);
		final ViewGroup grid = (ViewGroup) choose.findViewById(R.id.container2);
		// Two tiles in the grid mean the chooser has finished loading its list, from the server or
		// from the saved file.
		AppHost.idleUntil(() -> grid.getChildCount() == 2);
		return choose;
	}

	@Test
	public void eatTabFollowsTheChosenCity() {
		final MainActivity activity = home("东京塔");
		activity.findViewById(R.id.eat_pager).performClick();
		// The first city's eat list has eight rows; waiting on the static list means the load has
		// ended.
		AppHost.idleUntil(() -> EatFragment.arrayList2.size() == 8);
		CityChooseActivity choose = chooser(activity);
		((ViewGroup) choose.findViewById(R.id.container2)).getChildAt(1).performClick();
		// Hands home the chooser's result code, which is how home learns the city changed and
		// reloads.
		shadowOf(activity).receiveResult(new Intent(activity, CityChooseActivity.class), ActionCode.ACTION_CHOOSE_CITY, null);
		AppHost.idleUntil(() -> texts(page(activity, 0)).contains("大阪城"));
		activity.findViewById(R.id.eat_pager).performClick();
		// After the switch the eat tab reloads, and every one of the six rows must name 大阪 as
		// region.
		AppHost.idleUntil(() -> EatFragment.arrayList2.size() == 6);
		List<String> regions = new ArrayList<String>();
		for (java.util.HashMap<String, Object> row : EatFragment.arrayList2) {
			regions.add(row.get("region").toString());
		}
		assertEquals("[大阪, 大阪, 大阪, 大阪, 大阪, 大阪]", regions.toString());
	}

	@Test
	public void eatTabPullUpLoadsTheNextPage() {
		// page_total is a static page size; three forces a second page on pull-up, and finally
		// restores ten for other tests.
		EatFragment.page_total = 3;
		try {
			MainActivity activity = home("东京塔");
			activity.findViewById(R.id.eat_pager).performClick();
			AppHost.idleUntil(() -> EatFragment.arrayList2.size() == 3);
			CommentRulesTest.pullUp(EatFragment.mPullRefreshListView2);
			AppHost.idleUntil(() -> EatFragment.arrayList2.size() > 3);
			Set<Object> ids = new HashSet<Object>();
			for (java.util.HashMap<String, Object> row : EatFragment.arrayList2) {
				ids.add(row.get("item_id"));
			}
			// Six distinct item ids show the pull-up appended three new rows rather than repeating
			// the first page.
			assertEquals(6, ids.size());
		} finally {
			EatFragment.page_total = 10;
		}
	}

	@Test
	public void cityChooserSuggestsByPrefixAndKeepsHistory() {
		MainActivity activity = home("东京塔");
		CityChooseActivity choose = chooser(activity);
		choose.findViewById(R.id.search_city).performClick();
		assertEquals("暂无搜索记录", ((TextView) choose.findViewById(R.id.clear_history)).getText().toString());
		((EditText) choose.findViewById(R.id.search_edit_text)).setText("大");
		ViewGroup tint = (ViewGroup) choose.findViewById(R.id.tint_container);
		assertEquals("[大阪]", texts(tint).toString());
		tint.getChildAt(0).findViewById(R.id.city).performClick();
		// Picking a suggestion sets ACTION_CHOOSE_CITY as the result and saves the city setting
		// that home reads.
		assertEquals(ActionCode.ACTION_CHOOSE_CITY, shadowOf(choose).getResultCode());
		assertEquals("大阪", DingdingData.getData("city", activity));
		choose = chooser(activity);
		choose.findViewById(R.id.search_city).performClick();
		assertEquals("[大阪]", texts(choose.findViewById(R.id.history_container)).toString());
		// Clearing the chooser's history persists into the next chooser, which shows the
		// empty-history text.
		choose.findViewById(R.id.clear_history).performClick();
		choose = chooser(activity);
		choose.findViewById(R.id.search_city).performClick();
		assertEquals("暂无搜索记录", ((TextView) choose.findViewById(R.id.clear_history)).getText().toString());
	}

	@Test
	public void cityChooserAsksForACityBeforeLeavingWhenNoneIsSaved() {
		network(false);
		MainActivity activity = AppHost.launch();
		// No network and no saved city: after a short wait the no-connection toast must have
		// shown.
		AppHost.idleFor(500);
		assertTrue(toast(), toast().contains("无法连接至网络"));
		activity.findViewById(R.id.city_current).performClick();
		CityChooseActivity choose = open(activity, CityChooseActivity.class);
		// Leaving the chooser with no city saved shows a dialog asking for one instead of
		// finishing.
		choose.findViewById(R.id.back).performClick();
		assertTrue(HomeJobsTest.dialog().contains("请选择感兴趣的城市"));
		assertFalse(choose.isFinishing());
		// With the dialog dismissed, the hardware back key is refused too and the chooser still
		// stays open.
		DingdingDialog.popWaitDialogWithBg.dismiss();
		assertFalse(choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(choose.isFinishing());
	}

	@Test
	public void mineTabSignedOutSendsTheUserToSignIn() {
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.mine_pager).performClick();
		View mine = page(activity, 3);
		assertTrue(texts(mine).contains("个人主页"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.login_layout).getVisibility());
		// Each of these needs a signed-in user; signed out, each click starts LoginActivity for a
		// result with request code 3.
		int[] needLogin = { R.id.mine_comment_layout, R.id.mine_coupon_layout, R.id.head_img, R.id.login_layout };
		for (int id : needLogin) {
			mine.findViewById(id).performClick();
			assertEquals(3, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
			started(activity, LoginActivity.class);
		}
	}
	@Test
	public void pathCityMapShowsOnlyTheImage() {
		new DingdingData(RuntimeEnvironment.getApplication());
		// Settings are written before launch so home starts in 大阪, whose id is stored under the
		// city name.
		DingdingData.writeData("city", "大阪");
		DingdingData.writeData("大阪", "osaka");
		MainActivity activity = home("大阪城");
		assertEquals("地图", ((TextView) activity.findViewById(R.id.city_path)).getText().toString());
		activity.findViewById(R.id.city_path).performClick();
		CityMapMainActivity map = open(activity, CityMapMainActivity.class);
		assertEquals("地图", ((TextView) map.findViewById(R.id.title)).getText().toString());
		// For this city the map shows only its image: every control is hidden, no markers are
		// added and the scale stays at 1.
		for (int id : new int[] { R.id.reset, R.id.info, R.id.attraction_list_img, R.id.my_location, R.id.zoom_in, R.id.zoom_out }) {
			assertEquals(View.GONE, map.findViewById(id).getVisibility());
		}
		assertEquals(0, HomeJobsTest.map(map).getChildCount());
		assertEquals(1.0, HomeJobsTest.map(map).getScale(), 0.001);
	}

	/**
	 * Returns threads absent from old whose stack has any frame from a class whose name starts
	 * with type; the prefix also matches inner and anonymous classes, and break adds each thread
	 * once.
	 */
	static List<Thread> threadsOf(String type, Set<Thread> old) {
		List<Thread> found = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (!old.contains(t.getKey()) && frame.getClassName().startsWith(type)) {
					found.add(t.getKey());
					break;
				}
			}
		}
		return found;
	}

	@Test
	public void subwayMapWithoutLocationUsesTheDefaultStationAndStopsBlinkingWhenClosed() throws Exception {
		MainActivity activity = home("东京塔");
		// Snapshot of live threads taken before the map opens, so only threads the map starts are
		// counted later.
		Set<Thread> old = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		activity.findViewById(R.id.city_path).performClick();
		CityMapMainActivity map = open(activity, CityMapMainActivity.class);
		List<String> shown = texts(HomeJobsTest.map(map));
		// Without a location the nearest-station box shows the default station 东京 with distance
		// --.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("离我最近", "东京", "--")));
		map.findViewById(R.id.reset).performClick();
		// Reset without a fix must leave the box as it was.
		assertEquals(shown, texts(HomeJobsTest.map(map)));
		AppHost.gpsFix(35.6717, 139.764); // a fix comes at 银座 station; my location now finds it
		map.findViewById(R.id.my_location).performClick();
		shown = texts(HomeJobsTest.map(map));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("离我最近", "银座", "0m")));
		// Gives the map time to start its blinking thread; exactly one new thread must be running
		// map code.
		AppHost.idleFor(400);
		List<Thread> blink = threadsOf(CityMapMainActivity.class.getName(), old);
		assertEquals(1, blink.size());
		map.findViewById(R.id.back).performClick();
		assertTrue(map.isFinishing());
		// Closing the map must end that thread within two seconds.
		blink.get(0).join(2000);
		assertFalse(blink.get(0).isAlive());
	}

	@Test
	public void articlesButtonListsTheCitysArticlesAndARowOpensItsPage() {
		// The home page keeps its articles section hidden; its button still starts the list.
		MainActivity activity = home("东京塔");
		activity.findViewById(R.id.raiders_more).performClick();
		final RaidersListActivity raiders = open(activity, RaidersListActivity.class);
		final android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
				raiders.findViewById(R.id.raiders_list)).getRefreshableView();
		// Rows show the covers of 东京's two articles (大阪's is not listed), between the header and footer rows.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 4);
		// Position 1 is the first article row, right after the header.
		list.performItemClick(null, 1, 0);
		ArticleDetailActivity article = open(raiders, ArticleDetailActivity.class);
		assertEquals("[新宿深夜食堂路线]", texts(article.getWindow().getDecorView()).toString()); // the newest first
		// The article page loads the article URL with its id appended.
		assertEquals(Common.ARTICLE_URL + "a2",
				shadowOf((android.webkit.WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
