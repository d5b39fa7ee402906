/*
 * Robolectric tests drive the account screens by clicks: sign-in, user center, fan and friend
 * lists, profile editing, user search and settings. They check views, toasts, stored values and,
 * where it matters, server state. Each test starts from a fresh app process with the qq system
 * properties cleared. Screens are reached through the helpers imported from AccountJobsTest, and
 * asynchronous loads are awaited with AppHost.idleUntil or idleFor. Tests that change server data
 * restore it in a finally block, because later tests expect the seeded names and lists.
 */
package com.sydenex.sjtravel;

import static com.sydenex.sjtravel.AccountJobsTest.back;
import static com.sydenex.sjtravel.AccountJobsTest.list;
import static com.sydenex.sjtravel.AccountJobsTest.mine;
import static com.sydenex.sjtravel.AccountJobsTest.next;
import static com.sydenex.sjtravel.AccountJobsTest.rows;
import static com.sydenex.sjtravel.AccountJobsTest.signIn;
import static com.sydenex.sjtravel.AccountJobsTest.text;
import static com.sydenex.sjtravel.AccountJobsTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydenex.sjtravel.util.DingdingData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules, branches and error paths of sign-in, profile and friends. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/**
	 * Runs before every test so that no test inherits app state, or a qq.openid or qq.token
	 * property, from an earlier one.
	 */
	@Before
	public void freshApp() {
		AppHost.freshProcess();
		clearSignIn();
	}

	/**
	 * Also runs after every test, so properties set during a test do not outlive it.
	 */
	@After
	public void clearSignIn() {
		System.clearProperty("qq.openid");
		System.clearProperty("qq.token");
	}

	/**
	 * Opens the Mine tab, taps its login row and returns the LoginActivity started from it; the
	 * callers here run it while nobody is signed in.
	 */
	private static LoginActivity loginScreen() {
		MainActivity main = mine();
		main.findViewById(R.id.login_layout).performClick();
		return next(main, LoginActivity.class);
	}

	/**
	 * freshApp has cleared the qq properties, so the QQ tap ends in the "请求失败" toast. The login
	 * screen must stay open, and both stored keys must still read as the empty string.
	 */
	@Test
	public void aCancelledQqSignInChangesNothing() {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.qq_login).performClick();
		AppHost.idleUntil(() -> toasts().contains("请求失败"));
		assertFalse(login.isFinishing());
		assertEquals("", DingdingData.getData("qq_access_token", login));
		assertEquals("", DingdingData.getData("login_type", login));
	}

	/**
	 * The first half runs signed out, where a follow tap on someone else's profile must open
	 * LoginActivity. The second half signs in as u1001 and taps follow on the user's own profile,
	 * which must change nothing.
	 */
	@Test
	public void followNeedsLoginAndDoesNothingOnOnesOwnProfile() throws Exception {
		MainActivity main = mine();
		Intent other = new Intent(main, UserCenterActivity.class).putExtra("user_id", "u1002");
		final UserCenterActivity loggedOut = Robolectric.buildActivity(UserCenterActivity.class, other).setup().get();
		AppHost.idleUntil(() -> text(loggedOut, R.id.user_name).equals("旅行者阿明"));
		loggedOut.findViewById(R.id.add_follow).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

		signIn("u1001", "pass1001");
		Intent own = new Intent(main, UserCenterActivity.class).putExtra("user_id", "u1001");
		final UserCenterActivity mineCenter = Robolectric.buildActivity(UserCenterActivity.class, own).setup().get();
		AppHost.idleUntil(() -> text(mineCenter, R.id.user_name).equals("美食家小林"));
		// The fan count is captured before the tap so it can be compared after the idle period.
		String fans = text(mineCenter, R.id.fans_count);
		mineCenter.findViewById(R.id.add_follow).performClick();
		// The fixed wait gives any asynchronous follow request time to finish before the test
		// asserts that nothing happened.
		AppHost.idleFor(500);
		assertEquals(fans, text(mineCenter, R.id.fans_count));
		assertNull(shadowOf(mineCenter).getNextStartedActivity());
		assertTrue(toasts().isEmpty());
	}

	@Test
	public void aProfileStillLoadingTakesNoTapsAndLoadsItsFirstPageOnce() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		Intent other = new Intent(main, UserCenterActivity.class).putExtra("user_id", "qq_testopenid");
		// Created only: the profile and the first pages are still on their way.
		final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, other).create().get();
		try {
			// Message, follow and scroll are all sent before loading completes and must all be
			// ignored.
			center.findViewById(R.id.send_message).performClick();
			center.findViewById(R.id.add_follow).performClick();
			center.findViewById(R.id.scrollView).dispatchTouchEvent(
					android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 0, 0, 0));
			final android.view.ViewGroup rows = (android.view.ViewGroup) center.findViewById(R.id.commentLayout);
			AppHost.idleUntil(() -> text(center, R.id.user_name).equals("QQ测试用户") && rows.getChildCount() > 0);
			// The extra idle lets a second page load, if one had been queued by the early scroll,
			// add rows before the count is checked.
			AppHost.idleFor(300);
			// Exactly one row proves the first comment page was added once, not once more for the
			// early scroll event.
			assertEquals(1, rows.getChildCount());
			assertNull(shadowOf(center).getNextStartedActivity());
			// Asks the server directly whether u1001 now follows the QQ user, confirming that the
			// early follow tap was not sent.
			assertFalse(AccountJobsTest.server(com.sydenex.sjtravelmodel.UserInfo.USER_BASE_INFO_URL,
					new org.json.JSONObject().put("user_id", "qq_testopenid").put("mine_id", "u1001")).getBoolean("follow"));
		} finally {
			// The unfollow runs whatever the outcome, so a leaked follow cannot break other tests
			// that read this pair.
			AccountJobsTest.follow("u1001", "pass1001", "qq_testopenid", false);
		}
	}

	@Test
	public void aProfilesWantToEatTabLoadsThreeMoreAtTheEnd() throws Exception {
		org.json.JSONObject login = AccountJobsTest.server(com.sydenex.sjtravelmodel.UserInfo.login_url,
				new org.json.JSONObject().put("user_id", "u1001").put("password", "pass1001"));
		org.json.JSONObject two = new org.json.JSONObject().put("user_id", "u1001").put("token", login.get("token"))
				.put("restaurant_ids", new org.json.JSONArray().put("t05").put("t06"));
		AccountJobsTest.server(com.sydenex.sjtravelmodel.Wanteat.add_want_eat_total_url, two);
		try {
			MainActivity main = mine();
			Intent open = new Intent(main, UserCenterActivity.class).putExtra("user_id", "u1001");
			final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, open).setup().get();
			center.findViewById(R.id.wanteat_count).performClick();
			final android.view.ViewGroup rows = (android.view.ViewGroup) center.findViewById(R.id.wanteatLayout);
			// The first page of the want-eat tab holds three rows.
			AppHost.idleUntil(() -> rows.getChildCount() == 3);
			AppHost.idleFor(300);
			android.view.MotionEvent move = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 0, 0, 0);
			android.widget.ScrollView scroll = (android.widget.ScrollView) center.findViewById(R.id.scrollView);
			// Scrolling to the content's measured height puts the view at its bottom. The
			// following move event is what this test uses to ask for the next page.
			scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
			scroll.dispatchTouchEvent(move);
			AppHost.idleUntil(() -> rows.getChildCount() == 4);
			assertEquals("想吃(4)", text(center, R.id.wanteat_count));
		} finally {
			// Removes the same two restaurants with the same request body, restoring u1001's list.
			AccountJobsTest.server(com.sydenex.sjtravelmodel.Wanteat.del_want_eat_total_url, two);
		}
	}

	@Test
	public void noNewFansShowsTheEmptyImage() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		final FansListActivity fans = Robolectric.buildActivity(FansListActivity.class,
				new Intent(main, FansListActivity.class)).setup().get();
		assertEquals(View.GONE, fans.findViewById(R.id.fans_list).getVisibility());
		assertEquals(View.VISIBLE, fans.findViewById(R.id.error).getVisibility());
		assertEquals(R.drawable.no_new_fans,
				shadowOf(((ImageView) fans.findViewById(R.id.error)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anotherUsersEmptyListsShowTheOtherImages() {
		MainActivity main = mine();
		Intent open = new Intent(main, UserCenterActivity.class).putExtra("user_id", "weibo_1000001");
		final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, open).setup().get();
		AppHost.idleUntil(() -> text(center, R.id.user_name).equals("微博测试用户"));
		center.findViewById(R.id.follow_layout).performClick();
		final FriendListActivity friends = next(center, FriendListActivity.class);
		final ImageView error = (ImageView) friends.findViewById(R.id.error);
		AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.no_follow_other, shadowOf(error.getDrawable()).getCreatedFromResId());
		friends.findViewById(R.id.fans_count).performClick();
		assertEquals(R.drawable.no_fan_other, shadowOf(error.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, friends.findViewById(R.id.fans_list).getVisibility());
	}

	@Test
	public void hometownSearchMatchesOnlyThePrefix() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		Intent open = new Intent(main, UserInfoModifyActivity.class).putExtra("action",
				com.sydenex.sjtravel.util.ActionCode.USER_ADDRESS_MODIFY).putExtra("value", "广州");
		UserInfoModifyActivity town = Robolectric.buildActivity(UserInfoModifyActivity.class, open).setup().get();
		ListView all = (ListView) town.findViewById(R.id.city_view);
		ListView found = (ListView) town.findViewById(R.id.search_view);
		town.findViewById(R.id.search_action).performClick();
		EditText key = (EditText) town.findViewById(R.id.search_edit_text);
		key.setText("海");
		assertEquals(0, found.getAdapter().getCount());
		key.setText("香");
		assertEquals(1, found.getAdapter().getCount());
		key.setText("");
		assertEquals(0, found.getAdapter().getCount());
		// Cancel must bring back the full list, with one entry for each item in the array.
		town.findViewById(R.id.cancel).performClick();
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(town.getResources().getStringArray(R.array.data).length, all.getAdapter().getCount());
	}

	@Test
	public void anEmptyNicknameIsAccepted() throws Exception {
		signIn("u1002", "pass1002");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.head_img).performClick();
		UserInfoActivity info = next(main, UserInfoActivity.class);
		info.findViewById(R.id.user_nickname_mod).performClick();
		final UserInfoModifyActivity nick = next(info, UserInfoModifyActivity.class);
		assertEquals("旅行者阿明", ((EditText) nick.findViewById(R.id.nickname_edit_text)).getText().toString());
		try {
			((EditText) nick.findViewById(R.id.nickname_edit_text)).setText("");
			nick.findViewById(R.id.user_accept).performClick();
			AppHost.idleUntil(() -> nick.isFinishing());
			// Returns to UserInfoActivity with the editor's result so the displayed nickname is
			// refreshed.
			back(info, nick);
			assertEquals("", text(info, R.id.user_nickname_value));
			assertEquals("", AccountJobsTest.profileOf("u1002").getString("user"));
		} finally {
			// Restores the nickname with a fresh token, because other tests wait for "旅行者阿明" on
			// this user's profile.
			org.json.JSONObject login = AccountJobsTest.server(com.sydenex.sjtravelmodel.UserInfo.login_url,
					new org.json.JSONObject().put("user_id", "u1002").put("password", "pass1002"));
			AccountJobsTest.server(com.sydenex.sjtravelmodel.UserInfo.user_modify, new org.json.JSONObject()
					.put("user_id", "u1002").put("token", login.get("token")).put("user_name", "旅行者阿明"));
		}
	}

	@Test
	public void userSearchSkipsAnEmptyKeyAndSaysWhenNothingMatches() {
		MainActivity main = mine();
		final UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class,
				new Intent(main, UserSearchActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.search_key)).setText("   ");
		search.findViewById(R.id.search).performClick();
		AppHost.idleFor(300);
		assertEquals(View.GONE, search.findViewById(R.id.no_result).getVisibility());
		((EditText) search.findViewById(R.id.search_key)).setText("没有这个人");
		search.findViewById(R.id.search).performClick();
		AppHost.idleUntil(() -> search.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
		assertEquals("没有找到相关用户", text(search, R.id.no_result));
		assertEquals(0, rows(list(search, R.id.user_list)).size());
	}

	@Test
	public void aFailedBindSaysSoAndLeavesTheRow() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.mine_setting_layout).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		settings.findViewById(R.id.set_bindwx_action).performClick();
		AppHost.idleUntil(() -> toasts().contains("请求失败"));
		assertEquals("绑定", text(settings, R.id.set_bindwx_action));
		assertEquals("", DingdingData.getData("wx_access_token", settings));
	}
}
