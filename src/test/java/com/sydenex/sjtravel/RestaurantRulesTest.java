/*
 * Checks the rules and branches behind the restaurant flows: filters that match nothing, a
 * cancelled panel, a failed pull-up, region, dish and distance chips, a missing location fix,
 * want-to-eat sync at sign-in, map bridge calls, detail and map failures, and the photo grid's
 * end. Tests reuse RestaurantJobsTest's flow helpers and its recording WebView shadow, plus pullUp
 * and requestsFail from CommentRulesTest. pick clicks a labelled choice in a panel, then waits for
 * the reload, and wanted reads item ids from the local want-to-eat table.
 */
package com.sydenex.sjtravel;

import static com.sydenex.sjtravel.CommentRulesTest.pullUp;
import static com.sydenex.sjtravel.RestaurantJobsTest.follow;
import static com.sydenex.sjtravel.RestaurantJobsTest.home;
import static com.sydenex.sjtravel.RestaurantJobsTest.homeInTokyo;
import static com.sydenex.sjtravel.RestaurantJobsTest.ids;
import static com.sydenex.sjtravel.RestaurantJobsTest.list;
import static com.sydenex.sjtravel.RestaurantJobsTest.row;
import static com.sydenex.sjtravel.RestaurantJobsTest.texts;
import static com.sydenex.sjtravel.RestaurantJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravelmodel.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules, branches and checks the restaurant jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RestaurantJobsTest.ScriptedWebView.class })
public class RestaurantRulesTest {

	@Before
	public void freshStart() {
		// Reuses the other class's reset, so both start from a new process with an empty list of
		// WebView loads.
		new RestaurantJobsTest().freshStart();
	}

	static void pick(MerchantListActivity list, View panel, String text) {
		// The panel must be a LinearLayout whose direct children are the choices; any other view
		// fails the cast.
		LinearLayout items = (LinearLayout) panel;
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			// A choice matches when its visible texts contain the label or when it is itself a
			// TextView with exactly that text; the first match is clicked, and the wait covers the
			// reload.
			if (AppHost.visibleTexts(item).contains(text) || (item instanceof TextView && ((TextView) item).getText().toString().equals(text))) {
				item.performClick();
				AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
				return;
			}
		}
		// Fails the test when no child carries the label.
		throw new AssertionError(text + " not offered");
	}

	static List<String> wanted(Context app) {
		List<String> ids = new ArrayList<String>();
		// Ids in the order the local table returns them; every row must carry item_id.
		for (java.util.HashMap<String, Object> row : DBHandler.select(app))
			ids.add(row.get("item_id").toString());
		return ids;
	}

	// ---- 12: the list's filters and checks ----

	@Test
	public void filterMatchingNothingShowsNoResultAndTheMapRefuses() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		list.findViewById(R.id.m_filter).performClick();
		// The ≤100 chip matches none of the dish's restaurants, so the list is empty and no_result
		// shows.
		list.findViewById(R.id.price2).performClick(); // ≤100
		list.findViewById(R.id.confirm).performClick();
		AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
		assertTrue(ids().isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_result).getVisibility());
		// With no rows the map button only toasts and starts nothing.
		list.findViewById(R.id.map).performClick();
		assertEquals("[没有找到你想要的结果哦~]", toast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void backCancelsTheFilterPanelWithoutNewChoices() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		list.findViewById(R.id.m_filter).performClick();
		list.findViewById(R.id.price2).performClick();
		list.findViewById(R.id.price_desc).performClick();
		// Back hides the panel, puts the title back to "全部美食" and keeps the rows unchanged.
		list.findViewById(R.id.back).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.include_filter).getVisibility());
		assertEquals("全部美食", ((TextView) list.findViewById(R.id.mTitle)).getText().toString());
		assertEquals("[t01, t07]", ids().toString());
		// the next confirm sends the restored chips: all prices again, default order
		list.findViewById(R.id.m_filter).performClick();
		// Confirming without picking anything again returns both restaurants, so back had also
		// reset the price and order chips.
		list.findViewById(R.id.confirm).performClick();
		AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
		assertEquals("[t01, t07]", ids().toString());
		// Back closed only the panel, not the screen.
		assertFalse(list.isFinishing());
	}

	@Test
	public void failedPullUpEndsItsRefreshSoTheNextPullLoadsAgain() throws Exception {
		MerchantListActivity list = list(home(), R.id.food_img1);
		com.handmark.pulltorefresh.library.PullToRefreshListView pull =
				(com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.list_items1);
		// Requests fail only inside this block; closing the resource lets them through again.
		try (AutoCloseable offline = CommentRulesTest.requestsFail()) {
			pullUp(pull);
			AppHost.idleUntil(() -> list.findViewById(R.id.no_net).getVisibility() == View.VISIBLE);
		}
		// The second pull must load again and hide no_net, so the failed pull had ended its
		// refresh.
		pullUp(pull);
		AppHost.idleUntil(() -> list.findViewById(R.id.no_net).getVisibility() == View.GONE);
		assertEquals("[t01, t07]", ids().toString());
	}

	@Test
	public void areaPanelNarrowsByRegionAndTheAllLabelDropsTheDish() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		// Choosing "银座" in the area panel leaves t01, keeps the dish header and relabels the area
		// chip.
		list.findViewById(R.id.filter_nearby).performClick();
		pick(list, list.findViewById(R.id.nearby_qy), "银座");
		assertEquals("[t01]", ids().toString());
		assertEquals("寿司", AppHost.visibleTexts(row(0)).get(0)); // the dish stays
		assertEquals("银座", ((TextView) ((LinearLayout) list.findViewById(R.id.filter_nearby)).getChildAt(0)).getText().toString());

		list.findViewById(R.id.m_sort).performClick();
		// Picking "全部美食" in the dish panel drops the header row: the 2 entries are both
		// restaurants, t01 and t05.
		pick(list, list.findViewById(R.id.include_sort).findViewById(R.id.label_container), "全部美食");
		assertEquals(2, MerchantListActivity.restaurantList.size()); // no dish header any more
		assertTrue(ids().toString(), ids().containsAll(java.util.Arrays.asList("t01", "t05")));
	}

	@Test
	public void anotherDishThenARegionKeepsThatDishAsTheHeader() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		list.findViewById(R.id.m_sort).performClick();
		// A dish picked in the panel stays in the header and the dish chip after a region is
		// picked.
		pick(list, list.findViewById(R.id.include_sort).findViewById(R.id.label_container), "天妇罗");
		list.findViewById(R.id.filter_nearby).performClick();
		pick(list, list.findViewById(R.id.nearby_qy), "银座");
		assertEquals("天妇罗", AppHost.visibleTexts(row(0)).get(0));
		assertEquals("天妇罗", ((TextView) ((LinearLayout) list.findViewById(R.id.m_sort)).getChildAt(0)).getText().toString());
	}

	@Test
	public void attractionTileListsTheRestaurantsAroundItNearestFirst() {
		// An attraction tile heads the list with the attraction's name, puts it on the area chip,
		// and orders restaurants nearest first.
		MerchantListActivity list = list(home(), R.id.jd_img1);
		assertEquals("东京塔", AppHost.visibleTexts(row(0)).get(0));
		assertEquals("东京塔", ((TextView) ((LinearLayout) list.findViewById(R.id.filter_nearby)).getChildAt(0)).getText().toString());
		assertEquals("t05", ids().get(0));
		// Row 1 is the first restaurant, shown with its area and a distance in kilometres.
		assertTrue(AppHost.visibleTexts(row(1)).toString(), AppHost.visibleTexts(row(1)).contains("银座，3.0公里"));
	}

	// ---- 13: nearby ----

	@Test
	public void distanceChipKeepsOnlyWhatIsThatClose() {
		MerchantListActivity list = list(homeInTokyo(), R.id.city_nearby);
		list.findViewById(R.id.filter_nearby).performClick();
		((LinearLayout) list.findViewById(R.id.nearby_filter)).getChildAt(1).performClick();
		pick(list, list.findViewById(R.id.nearby_fj), "1000m");
		assertEquals("[t03]", ids().toString());
		assertEquals("附近", ((TextView) ((LinearLayout) list.findViewById(R.id.filter_nearby)).getChildAt(0)).getText().toString());
		list.findViewById(R.id.m_filter).performClick();
		list.findViewById(R.id.confirm).performClick(); // the first row, a restaurant, is not kept above the new answer
		AppHost.idleUntil(() -> !list.mProgressHUD.isShowing());
		assertEquals("[t03]", ids().toString());
	}

	@Test
	public void nearbyWithoutAFixSaysSoAndRecommendsTheCity() {
		// Without homeInTokyo there is no fix: the title stays "全部美食", row 0 is the reminder line,
		// 8 restaurants follow and the distance tab is hidden.
		MerchantListActivity list = list(home(), R.id.city_nearby);
		assertEquals("全部美食", ((TextView) list.findViewById(R.id.mTitle)).getText().toString());
		assertEquals("[你当前不在东京，以下为推荐美食]", AppHost.visibleTexts(row(0)).toString());
		assertEquals(8, ids().size());
		assertEquals(View.GONE, ((LinearLayout) list.findViewById(R.id.nearby_filter)).getChildAt(1).getVisibility());
	}

	// ---- 14: want to eat from the list, and the sync at sign-in ----

	@Test
	public void rowButtonTogglesAndAReAddSurvivesTheSyncAtSignIn() throws Exception {
		MainActivity main = home();
		Context app = RuntimeEnvironment.getApplication();
		MerchantListActivity list = list(main, R.id.food_img1);
		// The last entry is t07; three taps leave it marked, since each tap flips the mark.
		int index = MerchantListActivity.restaurantList.size() - 1; // t07
		for (int i = 0; i < 3; i++)
			row(index).findViewById(R.id.click_sc).performClick();
		assertEquals("[t07]", wanted(app).toString());

		// Both properties are cleared in finally so no later test sees them.
		System.setProperty("qq.openid", "testopenid");
		System.setProperty("qq.token", "testtoken");
		try {
			main.findViewById(R.id.mine_pager).performClick();
			main.findViewById(R.id.login_layout).performClick();
			LoginActivity login = follow(main, LoginActivity.class);
			login.findViewById(R.id.qq_login).performClick();
			// The wait ends once the account's list, which holds t02, comes back into the local
			// table; t07 must still be there after the merge.
			AppHost.idleUntil(() -> wanted(app).contains("t02")); // the account's list came back
		} finally {
			System.clearProperty("qq.openid");
			System.clearProperty("qq.token");
		}
		assertTrue(wanted(app).toString(), wanted(app).contains("t07"));

		// signed in, unmarking goes straight to the account (and leaves the seed as it was)
		row(index).findViewById(R.id.click_sc).performClick();
		// The account id is the QQ openid with "qq_" in front.
		JSONObject account = new JSONObject().put("user_id", "qq_testopenid");
		AppHost.idleUntil(() -> !RestaurantJobsTest.server(UserInfo.USER_WANT_EAT_LIST, account).toString().contains("\"t07\""));
	}

	@Test
	public void eatTabCityListMarksAndTheWantListShowsIt() {
		MainActivity main = home();
		main.findViewById(R.id.eat_pager).performClick();
		// The city list on the eat tab loads asynchronously; its first entry is t04.
		AppHost.idleUntil(() -> EatFragment.arrayList2.size() > 0);
		assertEquals("t04", EatFragment.arrayList2.get(0).get("item_id")); // most wanted first
		TextView mine = (TextView) EatFragment.view.findViewById(R.id.label1);
		assertEquals("我想吃(0)", mine.getText().toString());
		// Marking from the city list raises the count in label1; tapping label1 loads the want
		// list with that one entry.
		EatFragment.eatAdapter2.getView(0, null, null).findViewById(R.id.click_sc).performClick();
		assertEquals("我想吃(1)", mine.getText().toString());
		mine.performClick();
		AppHost.idleUntil(() -> EatFragment.arrayList1.size() == 1);
		assertEquals("t04", EatFragment.arrayList1.get(0).get("item_id"));

		// Unmarking lowers the count and empties the want list.
		EatFragment.eatAdapter2.getView(0, null, null).findViewById(R.id.click_sc).performClick();
		assertEquals("我想吃(0)", mine.getText().toString());
		AppHost.idleUntil(() -> EatFragment.arrayList1.isEmpty());
	}

	// ---- 15: a marker tapped on the map ----

	@Test
	public void markerOfTheCurrentCardOpensItsDetailBelowTheReminderRow() throws Exception {
		MerchantListActivity list = list(home(), R.id.city_nearby);
		// Entry 0 is the reminder row, as there is no fix, so entry 1 is the first restaurant.
		String first = MerchantListActivity.restaurantList.get(1).get("item_id").toString();
		list.findViewById(R.id.map).performClick();
		NearByActivity map = follow(list, NearByActivity.class);
		assertTrue(RestaurantJobsTest.ScriptedWebView.loaded.toString(),
				RestaurantJobsTest.ScriptedWebView.loaded.get(1).startsWith("javascript:initialize("));
		// Calls the JavaScript bridge directly by reflection, as the page would; marker 1 belongs
		// to the current card, so it opens that card's detail.
		Object control = shadowOf((WebView) map.findViewById(R.id.webview)).getJavascriptInterface("control");
		java.lang.reflect.Method toast = control.getClass().getMethod("toastMessage", int.class);
		toast.invoke(control, 1);
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals(first, open.getStringExtra("_id"));
		// Marker 3 is called from a background thread, as the page's own call would be; the pager
		// moves to card 2 only after the main looper runs.
		java.util.concurrent.FutureTask<Object> bridge = new java.util.concurrent.FutureTask<>(() -> toast.invoke(control, 3));
		new Thread(bridge).start(); // the page calls in on its own thread
		bridge.get();
		ViewPager pager = (ViewPager) map.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem()); // that thread leaves the pager to the UI thread
		AppHost.idleFor(100);
		assertEquals(2, pager.getCurrentItem());
	}

	// ---- 16: detail failures ----

	@Test
	public void detailOfAnUnknownRestaurantShowsTheNetworkError() {
		home();
		// An id the server does not know ends in the network error with the content hidden.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantDetailActivity.class).putExtra("_id", "x99");
		MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, intent).setup().get();
		AppHost.idleUntil(() -> detail.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.scroll_view).getVisibility());
	}

	@Test
	public void detailOfflineWithoutACacheShowsTheNetworkError() {
		MerchantListActivity list = list(home(), R.id.food_img1);
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the app see no connection, so an uncached detail shows
		// the network error.
		shadowOf(net).setActiveNetworkInfo(null);
		MerchantDetailActivity detail = RestaurantJobsTest.detail(list, "t01");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.net_error).getVisibility());
	}

	// ---- 19: the map without a network ----

	@Test
	public void mapOpenedAfterTheNetworkDroppedShowsTheAddressWithoutASpinner() {
		MerchantDetailActivity detail = RestaurantJobsTest.sushiDetail();
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network drops after the detail has loaded; the map then shows the address from the
		// detail, loads nothing into the WebView and shows no spinner of its own.
		shadowOf(net).setActiveNetworkInfo(null);
		detail.findViewById(R.id.goto_map_layout).performClick();
		MapActivity map = follow(detail, MapActivity.class);
		assertTrue(texts(map).toString(), texts(map).contains("東京都中央区銀座4-1-1"));
		assertTrue(RestaurantJobsTest.ScriptedWebView.loaded.isEmpty());
		for (Dialog shown : ShadowDialog.getShownDialogs()) // the home page's own spinner may come up meanwhile
			assertFalse(shown.isShowing() && ((ContextWrapper) shown.getContext()).getBaseContext() == map);
	}

	// ---- 20: the grid's end ----

	@Test
	public void gridImageWithoutADescriptionKeepsTheDescriptionsInStep() throws Exception {
		MerchantDetailActivity detail = RestaurantJobsTest.sushiDetail();
		detail.findViewById(R.id.images_more_icon).performClick();
		RestImageListActivity grid = follow(detail, RestImageListActivity.class);
		AppHost.idleUntil(() -> grid.urls.size() == 7);
		// An entry with a url and no description still grows descs to 8, so descriptions stay
		// aligned with urls and the third row keeps its caption.
		grid.AddImage(new org.json.JSONArray().put(new JSONObject().put("url", grid.urls.get(0)))); // as the server answers it
		assertEquals(8, grid.descs.size());
		List<String> last = AppHost.visibleTexts(grid.adapter.getView(2, null, grid.listView.getRefreshableView()));
		assertTrue(last.toString(), last.contains("招牌菜拼盘"));
	}

	@Test
	public void pullingUpTheFullGridOnlyShowsTheReminder() {
		MerchantDetailActivity detail = RestaurantJobsTest.sushiDetail();
		detail.findViewById(R.id.images_more_icon).performClick();
		RestImageListActivity grid = follow(detail, RestImageListActivity.class);
		AppHost.idleUntil(() -> grid.urls.size() == 7);
		// With all 7 images loaded, pulling up only shows the reminder and adds no urls.
		pullUp(grid.listView);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.reminder_layout).getVisibility());
		assertEquals(7, grid.urls.size());
	}
}
