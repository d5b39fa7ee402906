/*
 * Robolectric tests that drive account flows from the app's first screen: QQ, Weibo and WeChat
 * sign-in, silent login refresh, want-to-eat sync, profile edits, follows, fans lists, user
 * search, QQ binding and logout. Each test begins with AppHost.freshProcess and no sign-in
 * properties, moves between activities with next and back, waits with AppHost.idleUntil, and
 * checks screens against direct calls made through server. Several tests change server-side
 * accounts and undo the change in a finally block, because later tests expect the original names,
 * follows and fan counts.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravelmodel.Friend;
import com.sydenex.sjtravelmodel.UserInfo;
import com.sydenex.sjtravelmodel.Wanteat;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

/** Sign-in, profile and friends: one test a job, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void freshApp() {
		// A fresh app and no sign-in stand-in account.
		AppHost.freshProcess();
		// Clearing here as well as after each test means properties left by an interrupted earlier
		// run cannot pick the account.
		clearSignIn();
	}

	/**
	 * Tests set these properties before a QQ or Weibo login click and expect the signed-in id and
	 * token to follow them, as testopenid gives qq_testopenid.
	 */
	@After
	public void clearSignIn() {
		System.clearProperty("qq.openid");
		System.clearProperty("qq.token");
		System.clearProperty("weibo.uid");
		System.clearProperty("weibo.token");
	}

	// ---- host helpers ----

	/** Starts the activity the given one asked for last, as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes and returns the latest start request, so each call
		// consumes one, and the assertion fails if a different activity was asked for. Building
		// from that intent passes its extras along, and setup runs create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Android hands the finished child's result back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		// Requiring the child to be finishing first means the result delivered is the one set
		// before finish; the 200 ms idle lets the parent's result handling post and run its
		// follow-up work.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		AppHost.idleFor(200);
	}

	static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		// Reads every toast shown so far in this test; each toast view must be a ViewGroup whose
		// direct children are TextViews, or the casts throw. Empty texts are skipped.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			ViewGroup view = (ViewGroup) toast.getView();
			for (int i = 0; i < view.getChildCount(); i++) {
				CharSequence text = ((TextView) view.getChildAt(i)).getText();
				if (text != null && text.length() > 0) texts.add(text.toString());
			}
		}
		return texts;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The rows of a pull-to-refresh list (between its header and footer rows). */
	static List<View> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		// With one header, three data rows and one footer, the adapter counts 5 and i runs from 1
		// to 3. getView with no recycled view builds fresh rows, not the ones on screen.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	static ListView list(Activity activity, int id) {
		// The inner ListView's adapter includes the header and footer rows, which is why positions
		// elsewhere are shifted by one and full counts add 2.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** A call to the replacement server, as another device of the same user would make it. */
	static JSONObject server(String url, JSONObject body) {
		// Uses a plain HttpURLConnection instead of the app's AsyncHttp client, so it is
		// unaffected by the proxy the Weibo test sets on that client. Any failure, including an
		// error status that makes getInputStream throw, becomes IllegalStateException and fails
		// the test.
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject profileOf(String userId) throws Exception {
		// An empty mine_id asks without a viewer; newFansAreListedFromThePushedFansFile passes one
		// to read the follow flag.
		return server(UserInfo.USER_BASE_INFO_URL, new JSONObject().put("user_id", userId).put("mine_id", ""));
	}

	/** Signs in as the app's login does after a U2 login call: the reply's user keys and userinfo, and the password. */
	static JSONObject signIn(String userId, String password) throws Exception {
		JSONObject reply = server(UserInfo.login_url, new JSONObject().put("user_id", userId).put("password", password));
		// A wrong password fails here, before any screen is opened, so later failures point at the
		// app rather than the setup.
		assertEquals(0, reply.getInt("error_code"));
		Context context = RuntimeEnvironment.getApplication();
		DingdingData.writeUserInfo(context, reply);
		DingdingData.writeData("userinfo", reply.toString());
		DingdingData.writeData("password", password);
		return reply;
	}

	static void follow(String me, String password, String other, boolean add) throws Exception {
		// Takes a token from a new login rather than the stored one, so it works after the app has
		// refreshed its own token; the finally blocks use it to restore follow state.
		JSONObject login = server(UserInfo.login_url, new JSONObject().put("user_id", me).put("password", password));
		server(add ? Friend.USER_ADD_FOLLOW : Friend.USER_CANCEL_FOLLOW, new JSONObject().put("user_id", me)
				.put("token", login.getString("token")).put("follow_id", other));
	}

	static MainActivity mine() {
		// Idling 300 ms after the tab click lets the Mine tab build MineFragment.view, which tests
		// read as a static field.
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.mine_pager).performClick();
		AppHost.idleFor(300);
		return main;
	}

	// ---- 33..35: sign-in ----

	@Test
	public void qqLoginFromMineShowsTheProfile() {
		// The login result reaches MainActivity through back, and the Mine header updates
		// asynchronously, hence the wait on the user name.
		System.setProperty("qq.openid", "testopenid");
		System.setProperty("qq.token", "tok-qq");
		MainActivity main = mine();
		main.findViewById(R.id.login_layout).performClick();
		final LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.qq_login).performClick();
		AppHost.idleUntil(() -> login.isFinishing());
		back(main, login);
		AppHost.idleUntil(() -> text(MineFragment.view, R.id.user_name).equals("QQ测试用户"));
		assertEquals("LV2", text(MineFragment.view, R.id.rank));
		assertEquals("美食达人", text(MineFragment.view, R.id.rank_dsc));
		assertEquals(View.GONE, MineFragment.view.findViewById(R.id.login_layout).getVisibility());
		// The stored keys show the QQ path: the login type, the token from qq.token, and a user id
		// prefixed with qq_.
		assertEquals("qq", DingdingData.getData("login_type", main));
		assertEquals("tok-qq", DingdingData.getData("qq_access_token", main));
		assertEquals("qq_testopenid", DingdingData.getData("user_id", main));
	}

	@Test
	public void weiboLoginEndsAtTheFailedWeiboProfileCall() throws Exception {
		System.setProperty("weibo.uid", "1000001");
		System.setProperty("weibo.token", "tok-wb");
		MainActivity main = mine();
		main.findViewById(R.id.login_layout).performClick();
		final LoginActivity login = next(main, LoginActivity.class);
		AsyncHttpClient client = appClient();
		URI root = new URI(AppHost.ROOT);
		// The phone reaches the outside through a proxy on this machine, which has no way out.
		client.setProxy(root.getHost(), root.getPort());
		// The proxy is removed in finally because the client is a static field shared by every
		// later test.
		try {
			login.findViewById(R.id.sina_login).performClick();
			AppHost.idleUntil(() -> toasts().contains("请求失败"));
		} finally {
			client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		// Both toasts appear, yet login stays open and not logged in while the Weibo uid already
		// sits in the AccessTokenKeeper preferences, so the token is saved before the failed
		// profile call.
		assertTrue(toasts().toString(), toasts().contains("网络异常，获取个人信息失败，请重新登录"));
		assertFalse(login.isFinishing());
		assertFalse(DingdingData.isLogin(login));
		assertEquals("1000001", login.getSharedPreferences("com_weibo_sdk_android", 0).getString("uid", ""));
	}

	static AsyncHttpClient appClient() throws Exception {
		// Reads the private static field named client by reflection; renaming it in AsyncHttp
		// breaks this helper.
		Field field = AsyncHttp.class.getDeclaredField("client");
		field.setAccessible(true);
		return (AsyncHttpClient) field.get(null);
	}

	@Test
	public void weChatLoginEndsWhereTheStandInAnswers() {
		// No properties are set; the test checks only that the WeChat flow ends with the 请求失败
		// toast, LoginActivity still open and no login.
		MainActivity main = mine();
		main.findViewById(R.id.login_layout).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.wx_login).performClick();
		AppHost.idleUntil(() -> toasts().contains("请求失败"));
		assertFalse(login.isFinishing());
		assertFalse(DingdingData.isLogin(login));
	}

	// ---- 37, 38 ----

	@Test
	public void loginIsRefreshedSilentlyAfterTheHomePageLoads() throws Exception {
		signIn("u1002", "pass1002");
		// A stale token and empty userinfo make the refresh observable: the test passes only once
		// userinfo holds the profile again and the token has changed.
		DingdingData.writeData("token", "old-token");
		DingdingData.writeData("userinfo", "{}");
		MainActivity.checkBoolean = true;
		final MainActivity main = AppHost.launch();
		AppHost.idleUntil(() -> DingdingData.getData("userinfo", main).contains("旅行者阿明"));
		assertFalse(DingdingData.getData("token", main).equals("old-token"));
		assertEquals("true", DingdingData.getData("isLogin", main));
	}

	@Test
	public void loginSyncsTheWantToEatList() throws Exception {
		System.setProperty("qq.openid", "testopenid");
		System.setProperty("qq.token", "tok-qq");
		final MainActivity main = mine();
		// The Tokyo list is fetched straight from the server and mapped with Jsonarray2Hashmap,
		// giving rows with the keys DBHandler.insert expects; t06 and t07 must both be among the
		// first ten, or insert receives null.
		JSONArray tokyo = server(Wanteat.city_want_eat_list_url, new JSONObject().put("region", "东京")
				.put("nToSkip", 0).put("nToReturn", 10)).getJSONArray("list");
		HashMap<String, Object> added = null, stale = null;
		for (HashMap<String, Object> r : Wanteat.Jsonarray2Hashmap(tokyo)) {
			if (r.get("item_id").equals("t06")) added = r;
			if (r.get("item_id").equals("t07")) stale = r;
		}
		// t06 was marked while logged out; t07 was synced for an account used before on this phone.
		DBHandler.insert(main, added, 0);
		DBHandler.insert(main, stale, 1);
		AppHost.idleFor(300);
		main.findViewById(R.id.login_layout).performClick();
		final LoginActivity login = next(main, LoginActivity.class);
		login.findViewById(R.id.qq_login).performClick();
		// Waits on three conditions at once: the login screen closed, no add_ids left to upload,
		// and more than one cached item.
		AppHost.idleUntil(() -> login.isFinishing() && DBHandler.getUploadData(main).get("add_ids").length() == 0
				&& DBHandler.selectCache(main).size() > 1);
		AppHost.idleFor(300);
		HashMap<String, String> stored = DBHandler.selectCache(main);
		// After the sync, t06 was uploaded and kept, t02 came from the account on the server, and
		// t07 was dropped; the in-memory cache and the EatFragment label must agree with the
		// database.
		assertTrue(stored.toString(), stored.containsKey("t06") && stored.containsKey("t02") && !stored.containsKey("t07"));
		DataApplication app = (DataApplication) main.getApplication();
		assertEquals(stored.keySet(), app.getCacheMap().keySet());
		assertEquals("我想吃(" + stored.size() + ")", text(EatFragment.view, R.id.label1));
	}

	// ---- 39: profile ----

	@Test
	public void profileIsViewedAndEdited() throws Exception {
		// Signs in as the Weibo test account whose profile this test edits and the finally block
		// restores.
		signIn("weibo_1000001", "599c5fe1860b76dd14a582adf8e87c87");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.head_img).performClick();
		UserInfoActivity info = next(main, UserInfoActivity.class);
		assertEquals("微博测试用户", text(info, R.id.user_nickname_value));
		assertEquals("女", text(info, R.id.user_sex_value));
		assertEquals("北京", text(info, R.id.user_address_value));
		try {
			info.findViewById(R.id.user_nickname_mod).performClick();
			final UserInfoModifyActivity nick = next(info, UserInfoModifyActivity.class);
			((EditText) nick.findViewById(R.id.nickname_edit_text)).setText("微博新名字");
			nick.findViewById(R.id.user_accept).performClick();
			AppHost.idleUntil(() -> nick.isFinishing());
			back(info, nick);
			assertEquals("微博新名字", text(info, R.id.user_nickname_value));

			info.findViewById(R.id.user_sex_mod).performClick();
			Dialog sheet = ShadowDialog.getLatestDialog();
			sheet.findViewById(R.id.sex_mod_1).performClick();
			sheet.findViewById(R.id.sex_mod_1).performClick(); // a double tap before the first is handled
			AppHost.idleUntil(() -> text(info, R.id.user_sex_value).equals("男"));

			info.findViewById(R.id.user_address_mod).performClick();
			final UserInfoModifyActivity town = next(info, UserInfoModifyActivity.class);
			// The search box is opened before typing; the filter "上" must leave exactly one city,
			// which is then picked.
			town.findViewById(R.id.search_action).performClick();
			((EditText) town.findViewById(R.id.search_edit_text)).setText("上");
			ListView found = (ListView) town.findViewById(R.id.search_view);
			assertEquals(1, found.getAdapter().getCount());
			found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
			AppHost.idleUntil(() -> town.isFinishing());
			back(info, town);
			assertEquals("上海", text(info, R.id.user_address_value));

			// The server copy must show all three edits, not just the screen.
			JSONObject saved = profileOf("weibo_1000001");
			assertEquals("微博新名字", saved.getString("user"));
			assertEquals("男", saved.getString("sex"));
			assertEquals("上海", saved.getString("user_from"));
		} finally {
			// Restores the original nickname, sex and hometown with a fresh token even if an
			// assertion above failed, since other tests expect those values.
			JSONObject login = server(UserInfo.login_url, new JSONObject().put("user_id", "weibo_1000001")
					.put("password", "599c5fe1860b76dd14a582adf8e87c87"));
			server(UserInfo.user_modify, new JSONObject().put("user_id", "weibo_1000001").put("token", login.get("token"))
					.put("user_name", "微博测试用户").put("sex", "女").put("user_from", "北京"));
		}
	}

	// ---- 40..42: other users, follows ----

	@Test
	public void anotherUsersProfileShowsHeaderCountsAndTabs() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.follow_layout).performClick();
		final FriendListActivity friends = next(main, FriendListActivity.class);
		// Waits for the follow list to load before clicking position 1, the first row after the
		// header, which must be u1002.
		AppHost.idleUntil(() -> friends.follow_list.size() > 0);
		ListView follows = list(friends, R.id.follow_list);
		follows.performItemClick(null, 1, 1);
		final UserCenterActivity center = next(friends, UserCenterActivity.class);
		// Counts are checked against the server's own profile rather than fixed numbers.
		JSONObject expected = profileOf("u1002");
		AppHost.idleUntil(() -> text(center, R.id.user_name).equals("旅行者阿明"));
		assertEquals("LV3", text(center, R.id.rank));
		assertEquals("" + expected.getInt("follow_total"), text(center, R.id.follow_count));
		assertEquals("" + expected.getInt("fans_total"), text(center, R.id.fans_count));
		assertEquals("点评(" + expected.getInt("comment_total") + ")", text(center, R.id.comment_count));
		assertEquals("想吃(" + expected.getInt("wanteat_total") + ")", text(center, R.id.wanteat_count));
		LinearLayoutTexts comments = new LinearLayoutTexts(center, R.id.commentLayout);
		AppHost.idleUntil(() -> comments.get().size() > 0);
		// Switching to the want-to-eat tab hides the comments layout; the first name_dst from a
		// direct call with nToReturn 3 must appear among its rows.
		center.findViewById(R.id.wanteat_count).performClick();
		assertEquals(View.GONE, center.findViewById(R.id.commentLayout).getVisibility());
		LinearLayoutTexts wanteat = new LinearLayoutTexts(center, R.id.wanteatLayout);
		JSONObject first = server(UserInfo.USER_WANT_EAT_LIST, new JSONObject().put("user_id", "u1002")
				.put("nToSkip", 0).put("nToReturn", 3)).getJSONArray("list").getJSONObject(0);
		AppHost.idleUntil(() -> wanteat.get().contains(first.getString("name_dst")));
	}

	/** Texts shown in a layout the screen fills with rows. */
	static final class LinearLayoutTexts {
		/**
		 * Keeps only the activity and id and looks the layout up on each get, so polls inside
		 * idleUntil see rows added later.
		 */
		final Activity activity;
		final int id;

		LinearLayoutTexts(Activity activity, int id) {
			this.activity = activity;
			this.id = id;
		}

		List<String> get() {
			return AppHost.visibleTexts(activity.findViewById(id));
		}
	}

	@Test
	public void followAndUnfollowFromAProfile() throws Exception {
		signIn("u1002", "pass1002");
		MainActivity main = mine();
		// Opens the profile directly with a user_id extra rather than navigating there.
		Intent open = new Intent(main, UserCenterActivity.class).putExtra("user_id", "weibo_1000001");
		final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, open).setup().get();
		AppHost.idleUntil(() -> text(center, R.id.user_name).equals("微博测试用户"));
		final int fans = Integer.parseInt(text(center, R.id.fans_count));
		try {
			// The same add_follow button toggles: the first click follows and raises the fan count
			// by one on screen and on the server, and the second click undoes it.
			center.findViewById(R.id.add_follow).performClick();
			AppHost.idleUntil(() -> toasts().contains("关注成功"));
			assertEquals("" + (fans + 1), text(center, R.id.fans_count));
			assertEquals(fans + 1, profileOf("weibo_1000001").getInt("fans_total"));
			center.findViewById(R.id.add_follow).performClick();
			AppHost.idleUntil(() -> toasts().contains("取消关注成功"));
			assertEquals("" + fans, text(center, R.id.fans_count));
			assertEquals(fans, profileOf("weibo_1000001").getInt("fans_total"));
		} finally {
			// Ensures the follow is gone even if an assertion above failed.
			follow("u1002", "pass1002", "weibo_1000001", false);
		}
	}

	@Test
	public void followAndFansListsReloadAfterAProfileChange() throws Exception {
		signIn("u1002", "pass1002");
		MainActivity main = mine();
		// Entering through fans_layout makes the fans list the visible tab; the wait needs both
		// the follow header and the full fans list loaded.
		MineFragment.view.findViewById(R.id.fans_layout).performClick();
		final FriendListActivity friends = next(main, FriendListActivity.class);
		final JSONObject me = profileOf("u1002");
		AppHost.idleUntil(() -> text(friends, R.id.follow_count).equals("关注(" + me.getInt("follow_total") + ")")
				&& friends.fans_list.size() == me.getInt("fans_total"));
		assertEquals("粉丝(" + me.getInt("fans_total") + ")", text(friends, R.id.fans_count));
		assertEquals(View.VISIBLE, friends.findViewById(R.id.fans_list).getVisibility());
		List<String> fanRow = AppHost.visibleTexts(rows(list(friends, R.id.fans_list)).get(0));
		assertTrue(fanRow.toString(), fanRow.contains("美食家小林"));

		friends.findViewById(R.id.follow_count).performClick();
		assertEquals(View.VISIBLE, friends.findViewById(R.id.follow_list).getVisibility());
		ListView follows = list(friends, R.id.follow_list);
		int qq = -1;
		for (int i = 0; i < friends.follow_list.size(); i++) {
			if (friends.follow_list.get(i).getString("user_id").equals("qq_testopenid")) qq = i;
		}
		// follow_list indexes data only, so qq + 1 skips the header row.
		follows.performItemClick(null, qq + 1, qq + 1);
		final UserCenterActivity center = next(friends, UserCenterActivity.class);
		try {
			AppHost.idleUntil(() -> text(center, R.id.user_name).equals("QQ测试用户"));
			center.findViewById(R.id.add_follow).performClick();
			AppHost.idleUntil(() -> toasts().contains("取消关注成功"));
			center.onBackPressed();
			assertTrue(center.isFinishing());
			// The result is delivered by hand instead of through back, which would idle 200 ms;
			// the row must be touched before the list reload answers.
			shadowOf(friends).receiveResult(center.getIntent(), shadowOf(center).getResultCode(),
					shadowOf(center).getResultIntent());
			// The last row is touched before the reload answers.
			int y = follows.getChildAt(follows.getHeaderViewsCount() + me.getInt("follow_total") - 1).getTop() + 10;
			// y is 10 px below the top of the last follow row: with one header and three follows,
			// that is child 3.
			HelperJobsTest.touch(follows, MotionEvent.ACTION_DOWN, y);
			HelperJobsTest.touch(follows, MotionEvent.ACTION_UP, y);
			// After the reload the unfollowed user is gone, so both the header count and the list
			// shrink by one.
			AppHost.idleUntil(() -> text(friends, R.id.follow_count).equals("关注(" + (me.getInt("follow_total") - 1) + ")"));
			assertEquals(me.getInt("follow_total") - 1, friends.follow_list.size());
		} finally {
			// Re-follows qq_testopenid so other tests find u1002's original follow list.
			follow("u1002", "pass1002", "qq_testopenid", true);
		}
	}

	// ---- 43, 44 ----

	@Test
	public void newFansAreListedFromThePushedFansFile() throws Exception {
		signIn("weibo_1000001", "599c5fe1860b76dd14a582adf8e87c87");
		MainActivity main = mine();
		JSONObject push = new JSONObject().put("type", "fans").put("datetime", "2015-06-01 10:00:00")
				.put("user_info", new JSONObject().put("user_id", "u1001").put("user_name", "美食家小林")
						.put("receiver_id", "weibo_1000001"))
				.put("message", new JSONObject().put("content", "关注了你"));
		// Delivered as the push broadcast the app receives, with action 10001 and the JSON payload
		// as UTF-8 bytes.
		main.sendBroadcast(new Intent("com.igexin.sdk.action.sjtravel").putExtra("action", 10001)
				.putExtra("payload", push.toString().getBytes("UTF-8")));
		AppHost.idleFor(300);
		MineFragment.view.findViewById(R.id.mine_msg_layout).performClick();
		MessageCenterActivity center = next(main, MessageCenterActivity.class);
		ListView messages = (ListView) center.findViewById(R.id.message_list);
		// Opening the first message must lead to FansListActivity, which lists the fan from the
		// pushed data.
		messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
		final FansListActivity fans = next(center, FansListActivity.class);
		final ListView list = list(fans, R.id.fans_list);
		AppHost.idleUntil(() -> rows(list).size() == 1);
		View row = rows(list).get(0);
		assertEquals("美食家小林", text(row, R.id.nickname));
		assertEquals("关注", text(row, R.id.follow_text));
		try {
			row.findViewById(R.id.follow_layout).performClick();
			// The button switches to 已关注 at once, before the server confirms; the wait then polls
			// the server's follow flag for u1001 as seen by weibo_1000001.
			assertEquals("已关注", text(row, R.id.follow_text));
			AppHost.idleUntil(() -> server(UserInfo.USER_BASE_INFO_URL, new JSONObject().put("user_id", "u1001")
					.put("mine_id", "weibo_1000001")).getBoolean("follow"));
		} finally {
			follow("weibo_1000001", "599c5fe1860b76dd14a582adf8e87c87", "u1001", false);
		}
	}

	@Test
	public void newFansComeTenAtATimeAndTheRestOnPull() throws Exception {
		signIn("u1002", "pass1002");
		MainActivity main = mine();
		// Eleven fans messages alternate senders: even i come from u1001 (six) and odd i from
		// qq_testopenid (five).
		for (int i = 0; i < 11; i++) {
			MessageJobsTest.deliver(main, MessageJobsTest.fans(i % 2 == 0 ? "u1001" : "qq_testopenid", "u1002"));
		}
		FansListActivity fans = Robolectric.buildActivity(FansListActivity.class,
				new Intent(main, FansListActivity.class)).setup().get();
		final ListView list = list(fans, R.id.fans_list);
		// The first page holds ten rows plus header and footer, 12 in all; pulling up loads the
		// eleventh, for 13.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 10 + 2);
		CommentRulesTest.pullUp((PullToRefreshListView) fans.findViewById(R.id.fans_list));
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 11 + 2);
	}

	@Test
	public void usersAreFoundByNickname() throws Exception {
		signIn("u1001", "pass1001");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.add_follow).performClick();
		final UserSearchActivity search = next(main, UserSearchActivity.class);
		((EditText) search.findViewById(R.id.search_key)).setText("阿明");
		// The nickname fragment 阿明 must match exactly one user; position 1 is that row after the
		// header, and the started intent must carry its user_id.
		search.findViewById(R.id.search).performClick();
		final ListView list = list(search, R.id.user_list);
		AppHost.idleUntil(() -> rows(list).size() == 1);
		assertEquals("旅行者阿明", text(rows(list).get(0), R.id.nickname));
		list.performItemClick(null, 1, 1);
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals("u1002", profile.getStringExtra("user_id"));
	}

	// ---- 45, 46: settings ----

	@Test
	public void qqIsBoundAndUnboundInSettings() throws Exception {
		signIn("u1001", "pass1001");
		System.setProperty("qq.openid", "testopenid");
		System.setProperty("qq.token", "tok-bind");
		MainActivity main = mine();
		MineFragment.view.findViewById(R.id.mine_setting_layout).performClick();
		final SettingActivity settings = next(main, SettingActivity.class);
		assertEquals("绑定", text(settings, R.id.set_bindqq_action));
		settings.findViewById(R.id.set_bindqq_action).performClick();
		AppHost.idleUntil(() -> text(settings, R.id.set_bindqq_action).equals("解除绑定"));
		// Binding QQ stores the token but keeps the signed-in user u1001.
		assertEquals("tok-bind", DingdingData.getData("qq_access_token", settings));
		assertEquals("u1001", DingdingData.getData("user_id", settings));
		// Unbinding is checked right after the click with no wait, so it must take effect at once
		// on screen and in storage.
		settings.findViewById(R.id.set_bindqq_action).performClick();
		assertEquals("绑定", text(settings, R.id.set_bindqq_action));
		assertEquals("", DingdingData.getData("qq_access_token", settings));
	}

	@Test
	public void logoutFromSettingsShowsTheLoggedOutMine() throws Exception {
		signIn("u1001", "pass1001");
		// A bound QQ token is planted first so the test can show that logout removes it.
		DingdingData.writeData("qq_access_token", "tok-bound");
		MainActivity main = mine();
		AppHost.idleUntil(() -> text(MineFragment.view, R.id.user_name).equals("美食家小林"));
		MineFragment.view.findViewById(R.id.mine_setting_layout).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		settings.findViewById(R.id.set_logout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		String question = ((TextView) ask.findViewById(R.id.content)).getText().toString();
		// The confirmation text is checked only by its fixed start and end.
		assertTrue(question, question.startsWith("确定登出") && question.endsWith("账号吗？"));
		ask.findViewById(R.id.accept).performClick();
		AppHost.idleFor(200);
		// After logout, the settings screen hides the logout button and the binding section in
		// place.
		assertEquals(View.GONE, settings.findViewById(R.id.set_logout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.set_bind_container).getVisibility());
		// The next account to sign in on this phone does not inherit this one's QQ binding.
		assertEquals("", DingdingData.getData("qq_access_token", settings));
		settings.findViewById(R.id.back).performClick();
		back(main, settings);
		// Back on Mine, the header shows the logged-out title and the login button again.
		assertEquals("个人主页", text(MineFragment.view, R.id.user_name));
		assertEquals(View.VISIBLE, MineFragment.view.findViewById(R.id.login_layout).getVisibility());
	}
}
