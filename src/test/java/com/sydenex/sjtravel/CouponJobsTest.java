/*
 * Robolectric tests drive the app's coupon screens against the local server whose root
 * AppHost.ROOT gives. Each test starts from the home activity, then opens later screens by taking
 * their intents off the shadow of the activity that started them and building them by hand;
 * results are passed back the same way. Signing in posts to the server's login and writes the
 * answer into DingdingData's stored values, as the app's own login does. Tests that claim or
 * delete coupons on the server undo it in finally blocks with the opposite call, so every test
 * sees the same seeded coupons. Waiting is done by polling conditions with AppHost.idleUntil.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravelmodel.Coupon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Coupons (jobs 29–32): the city's coupons, my coupons, a coupon's detail, the coupon screen. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

	/** The server starts, and the app's addresses point at it, before any app class is loaded. */
	private static final String ROOT = AppHost.ROOT;

	@Before
	public void fresh() {
		// Runs before every test; listNeedsLogin... expects no stored login at its start, so no
		// sign-in may carry over from an earlier test.
		AppHost.freshProcess();
	}

	// ---- jobs ----

	/** Job 29: home "coupon" lists the city's coupons, restaurant block with distance, expired greyed. */
	@Test
	public void cityCouponsListRestaurantAndGeneralCouponsAndGreyExpiredOnes() throws Exception {
		MainActivity main = home();
		// The fix is set before the list opens, so the restaurant row can show its distance ("2km"
		// below).
		AppHost.gpsFix(AppHost.TOKYO_LAT, AppHost.TOKYO_LNG);
		CouponListActivity list = cityCoupons(main);
		List<String> texts = AppHost.visibleTexts(list.findViewById(R.id.coupon_listview));
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
				"午餐套餐九折", "银座遥寿司", "寿司", "日本料理", "海鲜", "交通卡押金减免", "东京交通卡优惠", "交通", "优惠", "饮品免费一杯")));
		// The expired coupon is listed after the valid general one.
		assertTrue(texts.toString(), texts.indexOf("饮品免费一杯") > texts.indexOf("交通卡押金减免"));
		assertTrue(texts.toString(), texts.contains("2km"));
		// Coupons of another city must not appear in Tokyo's list.
		assertTrue(texts.toString(), !texts.contains("大阪") && !texts.contains("章鱼烧多送两个"));
		// Grey #b2b2b2 marks an expired coupon's label; a valid coupon's label has another colour.
		assertEquals(Color.parseColor("#b2b2b2"), label(list, "饮品免费一杯").getCurrentTextColor());
		assertTrue(Color.parseColor("#b2b2b2") != label(list, "午餐套餐九折").getCurrentTextColor());
	}

	/** Job 30: Mine → my coupons, dates per row; a coupon deleted in its detail is gone on return. */
	@Test
	public void myCouponsShowValidityAndLoseACouponDeletedInItsDetail() throws Exception {
		JSONObject user = signIn("u1001", "pass1001");
		MainActivity main = home();
		main.findViewById(R.id.mine_pager).performClick();
		main.findViewById(R.id.mine_coupon_layout).performClick();
		CouponListActivity list = started(main, CouponListActivity.class);
		// u1001 owns two seeded coupons, one valid and one expired.
		waitRows(list, 2);
		List<String> texts = AppHost.visibleTexts(list.findViewById(R.id.coupon_listview));
		assertTrue(texts.toString(), texts.contains("有效期：2015-01-01~2030-12-31"));
		assertTrue(texts.toString(), texts.contains("已过期"));
		try {
			final CouponDetail detail = openRow(list, "午餐套餐九折");
			// The signed-in user already owns k1, so the button reads "查看" and delete is shown.
			assertEquals("查看", text(detail, R.id.get_text));
			assertEquals(View.VISIBLE, detail.findViewById(R.id.delete).getVisibility());
			detail.findViewById(R.id.delete).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否确定删除", shadowOf(ask).getTitle().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After the server confirms the delete, the button goes back to the claim text.
			AppHost.idleUntil(() -> "免费领取".equals(text(detail, R.id.get_text)));
			returnTo(list, detail);
			texts = AppHost.visibleTexts(list.findViewById(R.id.coupon_listview));
			assertTrue(texts.toString(), !texts.contains("午餐套餐九折") && texts.contains("饮品免费一杯"));
			// Checks the server side too: "k1" must be gone from the raw list answer.
			assertTrue(server("v2/user/coupon/list.json", user).toString().indexOf("\"k1\"") < 0);
		} finally {
			// Gives k1 back to u1001 even when an assertion failed, so other tests see the seeded
			// list.
			server("user/coupon/add.json", user.put("coupon_id", "k1").put("restaurant_id", "t01"));
		}
	}

	/** Job 31: a coupon row opens its detail; "免费领取" claims it, then "查看" shows the coupon. */
	@Test
	public void couponDetailClaimsThenShowsTheCoupon() throws Exception {
		// u1002 has not claimed k1, so the detail offers "免费领取" and hides delete.
		JSONObject user = signIn("u1002", "pass1002");
		CouponListActivity list = cityCoupons(home());
		try {
			final CouponDetail detail = openRow(list, "午餐套餐九折");
			List<String> texts = AppHost.visibleTexts(detail.findViewById(R.id.coupon_info_layout));
			assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("银座遥寿司", "4.5分",
					"東京都中央区銀座4-1-1", "寿司", "有效期: 2015-01-01~2030-12-31", "午餐套餐九折", "每桌限用一张，需提前预约并出示本券。")));
			assertEquals("免费领取", text(detail, R.id.get_text));
			assertEquals(View.GONE, detail.findViewById(R.id.delete).getVisibility());
			detail.findViewById(R.id.rest_base_info).performClick();
			// Tapping the restaurant block opens the merchant detail for restaurant t01.
			assertEquals("t01", startedIntent(detail, MerchantDetailActivity.class).getStringExtra("_id"));
			detail.findViewById(R.id.get).performClick();
			// the note shows with "查看" and is gone a second later
			AppHost.idleUntil(() -> detail.findViewById(R.id.note_dialog).getVisibility() == View.VISIBLE
					&& "查看".equals(text(detail, R.id.get_text)));
			// The note is gone again about a second later without any tap.
			AppHost.idleUntil(() -> detail.findViewById(R.id.note_dialog).getVisibility() == View.GONE);
			assertTrue(server("v2/user/coupon/list.json", user).toString().contains("\"k1\""));
			// Now the button reads "查看", so a second tap shows the coupon image in place of the
			// main layout.
			detail.findViewById(R.id.get).performClick();
			assertEquals(View.VISIBLE, detail.findViewById(R.id.coupon_image_layout).getVisibility());
			assertEquals(View.GONE, detail.findViewById(R.id.layout_main).getVisibility());
			final ImageView image = (ImageView) detail.findViewById(R.id.coupon_imageview);
			AppHost.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
			int screen = detail.getResources().getDisplayMetrics().widthPixels;
			// The loaded coupon image is scaled to the full screen width.
			assertEquals(screen, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		} finally {
			// Takes k1 away from u1002 again so later tests can claim it.
			server("user/coupon/delete.json", user.put("coupon_id", "k1").put("restaurant_id", "t01"));
		}
	}

	/** Job 32: the coupon screen shows the extras it is started with. */
	@Test
	public void couponScreenShowsItsExtras() {
		// "code" is passed as an int and must appear as the text "2046".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class)
				.putExtra("desc", "午餐套餐九折").putExtra("code", 2046).putExtra("other", "每桌限用一张");
		CouponActivity screen = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		assertEquals("午餐套餐九折", text(screen, R.id.coupon_desc));
		assertEquals("2046", text(screen, R.id.coupon_code));
		assertEquals("每桌限用一张", text(screen, R.id.coupon_other));
	}

	// ---- rules these jobs rest on ----

	/** Claiming without a login opens the login; after signing in there the claim goes on. */
	@Test
	public void claimWithoutLoginGoesOnAfterLogin() throws Exception {
		// setProperty returns the previous value, kept so the finally block can put it back or
		// clear it.
		String openid = System.setProperty("qq.openid", "testopenid");
		String token = System.setProperty("qq.token", "qq-test-token");
		CouponListActivity list = cityCoupons(home());
		final CouponDetail detail = openRow(list, "交通卡押金减免");
		try {
			detail.findViewById(R.id.get).performClick();
			// With no login the claim starts the login screen for a result instead of posting.
			ShadowActivity.IntentForResult toLogin = shadowOf(detail).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
			final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
			login.findViewById(R.id.qq_login).performClick();
			AppHost.idleUntil(login::isFinishing);
			assertEquals(ActionCode.USER_IS_LOGIN, shadowOf(login).getResultCode());
			// Robolectric does not pass results between hand-built activities, so the login's
			// result code is handed to the detail here.
			shadowOf(detail).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);
			AppHost.idleUntil(() -> "查看".equals(text(detail, R.id.get_text)));
		} finally {
			restore("qq.openid", openid);
			restore("qq.token", token);
			// The user comes from the stored values, since the login screen signed in, not signIn;
			// k3 is a general coupon, so its restaurant_id is empty.
			server("user/coupon/delete.json", prefsUser(detail).put("coupon_id", "k3").put("restaurant_id", ""));
		}
	}

	/** A claim the server answers "您已领取该优惠券" counts as claimed; any other refusal shows "领取失败". */
	@Test
	public void alreadyClaimedCountsAsSuccessOtherRefusalsFail() throws Exception {
		JSONObject user = signIn("u1002", "pass1002");
		CouponListActivity list = cityCoupons(home());
		final CouponDetail detail = openRow(list, "交通卡押金减免");
		try {
			// A copy of user is used so the pre-claim's extra keys do not change user itself.
			server("user/coupon/add.json", new JSONObject(user.toString()).put("coupon_id", "k3").put("restaurant_id", ""));
			detail.findViewById(R.id.get).performClick();
			AppHost.idleUntil(() -> "查看".equals(text(detail, R.id.get_text)));
			// "Already claimed" is taken as success: the button turns to "查看" and no note appears.
			assertNull(note());
		} finally {
			server("user/coupon/delete.json", user.put("coupon_id", "k3").put("restaurant_id", ""));
		}
		// A stale token makes the server refuse for a reason other than "already claimed".
		DingdingData.writeData("token", "stale");
		final CouponDetail again = openRow(list, "交通卡押金减免");
		again.findViewById(R.id.get).performClick();
		AppHost.idleUntil(() -> note() != null);
		assertEquals("领取失败", note());
		assertEquals("免费领取", text(again, R.id.get_text));
	}

	/** An expired coupon's button reads "已过期" and claims nothing. */
	@Test
	public void expiredCouponCannotBeClaimed() throws Exception {
		signIn("u1002", "pass1002");
		CouponListActivity list = cityCoupons(home());
		final CouponDetail detail = openRow(list, "饮品免费一杯");
		assertEquals("已过期", text(detail, R.id.get_text));
		detail.findViewById(R.id.get).performClick();
		// Gives any claim request a second to run before checking that nothing changed.
		AppHost.idleFor(1000);
		assertNull(note());
		assertEquals("已过期", text(detail, R.id.get_text));
	}

	/** A detail answer that is not JSON shows the network error, as a failed request does. */
	@Test
	public void detailAnswerThatIsNotJsonShowsTheNetworkError() {
		CouponListActivity list = cityCoupons(home());
		String detailUrl = Coupon.coupon_detail_interface_url;
		// The URL is a static field, so it is swapped here and restored in finally; a page that is
		// not JSON must fail parsing.
		Coupon.coupon_detail_interface_url = ROOT + "agreement.html"; // a page, not JSON
		try {
			ListView view = rows(list);
			View row = row(list, "午餐套餐九折");
			// openRow is not used because it waits for the info layout, which never shows here.
			view.performItemClick(row, view.getPositionForView(row), 0);
			final CouponDetail detail = started(list, CouponDetail.class);
			AppHost.idleUntil(() -> detail.findViewById(R.id.net_error).getVisibility() == View.VISIBLE);
			// The info layout stays invisible behind the error view.
			assertEquals(View.INVISIBLE, detail.findViewById(R.id.coupon_info_layout).getVisibility());
		} finally {
			Coupon.coupon_detail_interface_url = detailUrl;
		}
	}

	/**
	 * My coupons need a login; an empty first page shows the no-data view; without a network the
	 * list shows the network error.
	 */
	@Test
	public void listNeedsLoginForMineShowsNoDataWhenEmptyAndNetErrorWithoutNetwork() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.mine_pager).performClick();
		main.findViewById(R.id.mine_coupon_layout).performClick();
		// Without a login the tap starts LoginActivity; startedIntent fails the test if it did
		// not.
		startedIntent(main, LoginActivity.class);
		signIn("u1002", "pass1002");
		main.findViewById(R.id.mine_coupon_layout).performClick();
		final CouponListActivity mine = started(main, CouponListActivity.class);
		// u1002 owns no coupons, so the first page is empty.
		AppHost.idleUntil(() -> mine.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mine.findViewById(R.id.coupon_listview).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(main, CouponListActivity.class).putExtra("type", "all");
		CouponListActivity offline = Robolectric.buildActivity(CouponListActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.net_error).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.coupon_listview).getVisibility());
	}

	// ---- helpers ----

	private static MainActivity home() {
		final MainActivity main = AppHost.launch();
		// The home screen counts as loaded once its pager shows "东京塔".
		AppHost.idleUntil(() -> AppHost.visibleTexts(main.findViewById(R.id.pager)).contains("东京塔"));
		return main;
	}

	private static CouponListActivity cityCoupons(MainActivity main) {
		main.findViewById(R.id.coupon).performClick();
		CouponListActivity list = started(main, CouponListActivity.class);
		// The city list shows three coupons in the asserts above.
		waitRows(list, 3);
		return list;
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		// The activity is built from the started intent and taken through setup before it is
		// returned.
		return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
	}

	/** The last intent that started an activity of this type. */
	private static Intent startedIntent(Activity from, Class<?> type) {
		Intent found = null;
		// Drains every started intent queued on the shadow and keeps the last match, so a later
		// call sees only intents started after this one.
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				found = next;
			}
		}
		assertTrue("not started: " + type.getSimpleName(), found != null);
		return found;
	}

	private static ListView rows(CouponListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.coupon_listview)).getRefreshableView();
	}

	private static void waitRows(CouponListActivity list, final int count) {
		final ListView view = rows(list);
		// Example: count 3 waits until the adapter holds at least 4 items and more than 3 child
		// views are attached, so the wanted rows are laid out.
		AppHost.idleUntil(() -> view.getAdapter().getCount() >= count + 1 && view.getChildCount() > count);
	}

	private static View row(CouponListActivity list, String label) {
		ListView view = rows(list);
		// Only attached children are searched, so the label must be on a row currently laid out.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (AppHost.visibleTexts(view.getChildAt(i)).contains(label)) {
				return view.getChildAt(i);
			}
		}
		// Fails the test when no laid-out row shows the label.
		throw new AssertionError("no row " + label);
	}

	private static TextView label(CouponListActivity list, String label) {
		return (TextView) row(list, label).findViewById(R.id.coupon_label);
	}

	/** Taps the row as a user does and starts the detail it asks for. */
	private static CouponDetail openRow(CouponListActivity list, String label) {
		ListView view = rows(list);
		View row = row(list, label);
		int position = view.getPositionForView(row);
		// The click carries the adapter's item id, as a real tap would.
		view.performItemClick(row, position, view.getItemIdAtPosition(position));
		ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		// The list starts the detail for a result with COUPON_LIST, which is how it learns of a
		// delete.
		assertEquals(ActionCode.COUPON_LIST, next.requestCode);
		final CouponDetail detail = Robolectric.buildActivity(CouponDetail.class, next.intent).setup().get();
		// The detail counts as loaded once its info layout is visible.
		AppHost.idleUntil(() -> detail.findViewById(R.id.coupon_info_layout).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** Back from the detail, and the list gets the result as Android hands it over. */
	private static void returnTo(CouponListActivity list, CouponDetail detail) {
		// The detail's back button sets its result and finishes.
		detail.findViewById(R.id.back).performClick();
		ShadowActivity shadow = shadowOf(detail);
		// The list gets the detail's result code and data by hand, since the activities are not
		// linked.
		shadowOf(list).receiveResult(detail.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		// Runs the work the list posts on receiving the result, such as its refresh, before the
		// caller reads the rows.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Text of the app's note dialog on screen, or null. */
	private static String note() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog without an R.id.title view, such as the delete alert, is not the note and gives
		// null.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title) == null) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
	}

	/** Signs in as the app's login does after the server's login answer. */
	private static JSONObject signIn(String userId, String password) throws Exception {
		String body = post(ROOT + "user/login.json", new JSONObject().put("user_id", userId).put("password", password));
		JSONObject answer = new JSONObject(body);
		// The same stores the app's login fills, so the app sees this user as signed in.
		DingdingData.writeUserInfo(RuntimeEnvironment.getApplication(), answer);
		DingdingData.writeData("userinfo", body);
		DingdingData.writeData("password", password);
		// Returns only user_id and token, the body the coupon calls of the server take; callers
		// add coupon_id and restaurant_id to it.
		return new JSONObject().put("user_id", userId).put("token", answer.getString("token"));
	}

	private static JSONObject prefsUser(Activity activity) throws Exception {
		// Reads the user the app stored itself, for sign-ins that went through the login screen.
		return new JSONObject().put("user_id", DingdingData.getData("user_id", activity))
				.put("token", DingdingData.getData("token", activity));
	}

	private static void restore(String key, String value) {
		// A null previous value means the property was unset before the test.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private static JSONObject server(String path, JSONObject body) throws Exception {
		return new JSONObject(post(ROOT + path, body));
	}

	private static String post(String url, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = http.getOutputStream()) {
			// The JSON body is sent as UTF-8, matching the Content-Type set above.
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status, so a refused call fails the test.
		try (InputStream in = http.getInputStream()) {
			in.transferTo(bytes);
		}
		// Reads the whole answer as UTF-8, so the Chinese texts in it survive.
		return bytes.toString("UTF-8");
	}
}
