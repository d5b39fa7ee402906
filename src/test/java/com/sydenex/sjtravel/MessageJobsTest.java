/*
 * Robolectric tests for push messages, the message center, chat and the exit path. Each test
 * resets the process, then drives the app as the push service and the user would. signIn() posts
 * to the test server's login endpoint and stores the reply as the login screen does. chat(),
 * push() and fans() build payloads through payload(), and deliver() broadcasts them to the app's
 * receiver and idles the main looper so storage and notifications are done before any assertion.
 * Stored messages are read back through MessageManager, and screens are opened by building each
 * activity from the intent the previous click started.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	private Application app;
	/**
	 * Shared by every payload: each call increments it for a fresh message_id, and deliver()
	 * reuses the current value in its messageid extra; being static, ids keep growing across tests
	 * in one run.
	 */
	private static int sequence;

	@Before
	public void freshProcess() {
		// Robolectric makes a new Application for every test, so it is fetched again here.
		app = RuntimeEnvironment.getApplication();
		AppHost.freshProcess();
	}

	// ---- 47 Receive a push message ----

	@Test
	public void pushForTheSignedInUserIsStoredAndNotified() throws Exception {
		signIn(app, "u1001", "pass1001");
		AppHost.launch();
		deliver(app, chat("u1002", "u1001", "明天去筑地吗", "2026-01-01 10:00:00"));

		Notification note = onlyNotification();
		assertEquals("来自舌尖君的新消息", note.tickerText.toString());
		assertEquals("舌尖旅行", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您有一条新的消息~", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MessageCenterActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		// Index 2 follows the order the center lists: fans row, push row, then chats.
		JSONObject entry = MessageManager.MessageList(app).get(2);
		assertEquals("u1002", entry.getString("id"));
		assertTrue(entry.getBoolean("new"));
		// Index 0 of ChatMessageList is the newest stored message, the same assumption
		// lastStored() relies on.
		assertEquals("明天去筑地吗", MessageManager.ChatMessageList(app, "u1002", 0, 10).get(0)
				.getJSONObject("message").getString("content"));
	}

	@Test
	public void notifiesOnlyWhenSignedInAndAddressedToMe() throws Exception {
		deliver(app, chat("u1002", "u1001", "还没登录", "2026-01-01 10:00:00"));
		// Signed out, a chat is stored but not notified.
		assertEquals("signed out", 0, notifications().size());

		signIn(app, "u1001", "pass1001");
		// A chat whose receiver_id is another user is not notified either.
		deliver(app, chat("u1002", "qq_testopenid", "发给别人", "2026-01-01 10:01:00"));
		assertEquals("for another user", 0, notifications().size());

		deliver(app, push("舌尖君的推送"));
		// A push has an empty receiver and is notified anyway; the count is one because the two
		// earlier deliveries added none.
		assertEquals("a push needs no receiver", 1, notifications().size());
	}

	@Test
	public void closedPushHoldsWhenTheReceiverStartsTheProcess() throws Exception {
		signIn(app, "u1001", "pass1001");
		// The push setting set to close silences notifications, but the message must still be
		// stored.
		DingdingData.writeData("push", "close");
		deliver(app, chat("u1002", "u1001", "静音", "2026-01-01 10:00:00"));
		assertEquals(0, notifications().size());
		assertEquals("stored all the same", 1, MessageManager.ChatMessageList(app, "u1002", 0, 10).size());
		// Counts this process's open descriptors through /proc, then reads a hundred times; fewer
		// than fifty new descriptors shows the reads release their files.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) MessageManager.ChatMessageList(app, "u1002", 0, 10);
		assertTrue("each read closes its file", new File("/proc/self/fd").list().length < open + 50);
	}

	// ---- 48 Message center ----

	@Test
	public void messageCenterListsFansPushAndChatsAndDeletesBySwipe() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, fans("u1002", "u1001"));
		deliver(app, push("新城市上线"));
		deliver(app, chat("u1002", "u1001", "你好呀", "2026-01-01 10:00:00"));

		MessageCenterActivity center = openMessageCenter();
		ListView list = center.findViewById(R.id.message_list);
		// Three rows in a fixed order: fans, push, then the chat.
		assertEquals(3, list.getChildCount());
		assertTrue(AppHost.visibleTexts(list.getChildAt(0)).containsAll(listOf("粉丝助手", "新增粉丝", "1", "人")));
		assertTrue(AppHost.visibleTexts(list.getChildAt(1)).containsAll(listOf("舌尖旅行", "新城市上线")));
		List<String> chatRow = AppHost.visibleTexts(list.getChildAt(2));
		assertTrue(chatRow.toString(), chatRow.containsAll(listOf("u1002", "你好呀")));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.note_img).getVisibility());

		// A left swipe reveals the row's delete button; clicking it must remove the entry both
		// from the adapter and from the stored list.
		swipeLeft(list, list.getChildAt(2));
		TextView delete = findText(list.getChildAt(2), "删除");
		delete.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, MessageManager.MessageList(app).size());
	}

	@Test
	public void rowsMovedUpByADeleteShowAndOpenTheirOwnEntry() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, push("新城市上线"));
		deliver(app, chat("u1002", "u1001", "你好呀", "2026-01-01 10:00:00"));
		MessageCenterActivity center = openMessageCenter();
		ListView list = center.findViewById(R.id.message_list);
		swipeLeft(list, list.getChildAt(0));
		findText(list.getChildAt(0), "删除").performClick();
		// Deleting the first row moves the push row up, and it must show its own texts rather than
		// the deleted row's.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		List<String> pushRow = AppHost.visibleTexts(list.getChildAt(0));
		assertTrue(pushRow.toString(), pushRow.containsAll(listOf("舌尖旅行", "新城市上线")));

		View chatRow = list.getChildAt(1);
		// Taps the middle of the second row through the list's own touch handling; the started
		// intent must carry u1002's entry, so the row maps to its current item.
		int y = chatRow.getTop() + chatRow.getHeight() / 2;
		HelperJobsTest.touch(list, MotionEvent.ACTION_DOWN, y);
		HelperJobsTest.touch(list, MotionEvent.ACTION_UP, y);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent opened = shadowOf(center).getNextStartedActivity();
		assertEquals("u1002", new JSONObject(opened.getStringExtra("info")).getString("id"));
	}

	@Test
	public void signedOutCenterShowsOnlyThePushRowWhichOpensThePushes() throws Exception {
		deliver(app, push("欢迎使用"));
		MessageCenterActivity center = openMessageCenter();
		ListView list = center.findViewById(R.id.message_list);
		// Signed out, only the push row is listed.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(AppHost.visibleTexts(list.getChildAt(0)).containsAll(listOf("舌尖旅行", "欢迎使用")));

		View row = list.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A tap on the push row opens ChatActivity titled with the push sender's name and listing
		// the pushes.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		ChatActivity pushes = Robolectric.buildActivity(ChatActivity.class, shadowOf(center).getNextStartedActivity())
				.setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("舌尖旅行", ((TextView) pushes.findViewById(R.id.Title)).getText().toString());
		assertTrue(AppHost.visibleTexts(pushes.findViewById(R.id.message_listview)).contains("欢迎使用"));
	}

	// ---- 49 Chat ----

	@Test
	public void chatOpensFromTheCenterAndSendsText() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, chat("u1002", "u1001", "在吗", "2026-01-01 10:00:00"));
		ChatActivity chat = openChatFromCenter();
		assertTrue(AppHost.visibleTexts(chat.findViewById(R.id.message_listview)).contains("在吗"));
		assertEquals("u1002", ((TextView) chat.findViewById(R.id.Title)).getText().toString());

		((EditText) chat.findViewById(R.id.input_edit)).setText("在的，一起吃寿司");
		chat.findViewById(R.id.send).performClick();
		final ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) chat
				.findViewById(R.id.message_listview)).getRefreshableView();
		// Sending finishes asynchronously; the test waits until the newest stored message is
		// marked send=success.
		AppHost.idleUntil(() -> lastStored(app, "u1002").optString("send").equals("success"));
		assertTrue(AppHost.visibleTexts(rows).contains("在的，一起吃寿司"));
		// The newest data row sits just before the footer row, hence count minus two; its
		// send-error marker must stay hidden.
		View mine = rows.getChildAt(rows.getChildCount() - 2);
		assertEquals(View.GONE, mine.findViewById(R.id.content_send_error).getVisibility());
	}

	@Test
	public void whitespaceOnlyTextIsDropped() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, chat("u1002", "u1001", "在吗", "2026-01-01 10:00:00"));
		ChatActivity chat = openChatFromCenter();
		EditText input = chat.findViewById(R.id.input_edit);
		input.setText("   ");
		chat.findViewById(R.id.send).performClick();
		ShadowLooper.idleMainLooper();
		// Whitespace-only text is cleared from the box and not stored, so the single received
		// message remains.
		assertEquals("", input.getText().toString());
		assertEquals(1, MessageManager.ChatMessageList(app, "u1002", 0, 10).size());
	}

	@Test
	public void chatShowsTenNewestAndOlderOnPull() throws Exception {
		signIn(app, "u1001", "pass1001");
		// Twelve messages two minutes apart; only the ten newest show at first, adapter count
		// minus header and footer.
		for (int i = 1; i <= 12; i++) {
			deliver(app, chat("u1002", "u1001", "第" + i + "条", String.format("2026-01-01 10:%02d:00", i * 2)));
		}
		ChatActivity chat = openChatFromCenter();
		ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) chat
				.findViewById(R.id.message_listview)).getRefreshableView();
		assertEquals(10, rows.getAdapter().getCount() - 2);
		((EditText) chat.findViewById(R.id.input_edit)).setText("稍等");
		chat.findViewById(R.id.send).performClick();
		// Scrolls down until the last data row is visible, at most a hundred steps, so the sent
		// row is drawn.
		for (int i = 0; i < 100 && rows.getLastVisiblePosition() < rows.getCount() - 2; i++) {
			rows.scrollListBy(200); // the new row comes into view and its send goes out
		}
		// Back to the top, so the pull-down gesture reaches the refresh header.
		for (int i = 0; i < 100 && (rows.getFirstVisiblePosition() > 0 || rows.getChildAt(0).getTop() < 0); i++) {
			rows.scrollListBy(-200);
		}
		pullDown(chat.findViewById(R.id.message_listview));
		// The pull loads the two older messages: twelve received plus the one sent makes thirteen.
		assertEquals(13, rows.getAdapter().getCount() - 2);
		AppHost.idleUntil(() -> lastStored(app, "u1002").optString("send").equals("success"));
		List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
		for (int i = 1; i <= 13; i++) {
			expected.add(i < 13 ? "第" + i + "条" : "稍等");
			// Adapter positions 1 to 13 skip the header; the oldest comes first and the sent
			// message last.
			shown.add(((JSONObject) rows.getAdapter().getItem(i)).getJSONObject("message").getString("content"));
		}
		assertEquals("the send's answer overwrote no other row", expected, shown);
		// Jumps to the very top so the oldest row must be drawn and visible.
		rows.scrollListBy(-100000);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(AppHost.visibleTexts(rows).toString(), AppHost.visibleTexts(rows).contains("第1条"));
	}

	@Test
	public void pushForTheOpenChatAppearsInIt() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, chat("u1002", "u1001", "在吗", "2026-01-01 10:00:00"));
		ChatActivity chat = openChatFromCenter();
		deliver(app, chat("u1002", "u1001", "我到店门口了", "2026-01-01 10:05:00"));
		deliver(app, chat("qq_testopenid", "u1001", "别的会话", "2026-01-01 10:06:00"));
		ShadowLooper.idleMainLooper();
		List<String> texts = AppHost.visibleTexts(chat.findViewById(R.id.message_listview));
		assertTrue(texts.toString(), texts.contains("我到店门口了"));
		assertFalse(texts.contains("别的会话"));
	}

	@Test
	public void imageFromTheCameraIsUploadedWithItsProgress() throws Exception {
		signIn(app, "u1001", "pass1001");
		for (int i = 1; i <= 6; i++) {
			deliver(app, chat("u1002", "u1001", "发张照片" + i, "2026-01-01 10:0" + i + ":00"));
		}
		ChatActivity chat = openChatFromCenter();
		chat.findViewById(R.id.chat_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(CameraFilmActivity.class.getName(), camera.getComponent().getClassName());

		File photo = new File(app.getCacheDir(), "photo.jpg");
		OutputStream out = new FileOutputStream(photo);
		// A real 40 by 30 JPEG is written so the chat can load the returned file.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returns the photo's path in the path extra under result code 1001, the result the chat
		// handles here.
		shadowOf(chat).receiveResult(camera, 1001, new Intent().putExtra("path", photo.getAbsolutePath()));
		ShadowLooper.idleMainLooper();
		ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) chat
				.findViewById(R.id.message_listview)).getRefreshableView();
		// The new image row is the last data row, just before the footer.
		int image = rows.getCount() - 2;
		for (int pass = 0; pass < 3; pass++) { // the row shows and starts its upload, leaves the screen, and is drawn anew meanwhile
			// Passes 0 and 2 scroll down while the row is not yet visible; pass 1 scrolls up while
			// it still is.
			for (int i = 0; i < 100 && (pass == 1) == (rows.getLastVisiblePosition() >= image); i++) {
				rows.scrollListBy(pass == 1 ? -200 : 200);
			}
		}
		rows.setSelection(image); // later layouts keep it on screen
		AppHost.idleUntil(() -> lastStored(app, "u1002").optString("send").equals("success"));
		assertEquals("image", lastStored(app, "u1002").getJSONObject("message").getString("type"));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Child index is the adapter position minus the first visible position.
		View mine = rows.getChildAt(image - rows.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.image_message).getVisibility());
		assertEquals("upload finished", View.GONE, mine.findViewById(R.id.process).getVisibility());
	}

	// ---- 50 Badges and clearing notifications ----

	@Test
	public void mineTabBadgeShowsNewMessagesAndExitClearsNotifications() throws Exception {
		signIn(app, "u1001", "pass1001");
		deliver(app, chat("u1002", "u1001", "新消息", "2026-01-01 10:00:00"));
		assertEquals(1, notifications().size());
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.index_pager).performClick();
		TextView mineTab = main.findViewById(R.id.mine_pager);
		assertEquals(R.drawable.mine_note, shadowOf(mineTab.getCompoundDrawables()[1]).getCreatedFromResId());
		mineTab.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.message_note).getVisibility());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows the exit prompt; the notification stays.
		assertEquals("[再按一次返回键退出]", ShadowPhoneToast.latest());
		assertEquals(1, notifications().size());
		SecurityManager before = System.getSecurityManager();
		// Allows every permission but refuses exit, so the app's System.exit throws here instead
		// of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException exited) {
			// The app leaves through System.exit.
		} finally {
			// Restored in finally so later tests run under the old security manager.
			System.setSecurityManager(before);
		}
		// Notifications were cleared before the exit call threw.
		assertEquals(0, notifications().size());
		assertTrue(main.isFinishing());
	}

	// ---- helpers ----

	/** Signs in on the server as the login screen does and stores what it stores. */
	static JSONObject signIn(Context context, String user, String password) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(AppHost.ROOT + "user/login.json").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		OutputStream out = http.getOutputStream();
		out.write(new JSONObject().put("user_id", user).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = http.getInputStream();
		// The \A delimiter makes the whole stream one token, so next() returns the entire reply
		// body.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		JSONObject reply = new JSONObject(body);
		// The reply is stored both as user info and as the raw userinfo setting.
		DingdingData.writeUserInfo(context, reply);
		DingdingData.writeData("userinfo", body);
		return reply;
	}

	static JSONObject chat(String from, String to, String text, String datetime) throws Exception {
		return payload("message", from, to, datetime).put("message",
				new JSONObject().put("type", "content").put("content", text).put("title", "").put("image", ""));
	}

	static JSONObject push(String text) throws Exception {
		JSONObject push = payload("push", "sjtravel", "", "2026-01-01 09:00:00");
		push.getJSONObject("user_info").put("user_name", "舌尖旅行");
		return push.put("message",
				new JSONObject().put("type", "content").put("content", text).put("title", "").put("image", ""));
	}

	static JSONObject fans(String from, String to) throws Exception {
		return payload("fans", from, to, "2026-01-01 09:30:00").put("message",
				new JSONObject().put("type", "content").put("content", "关注了你").put("title", "").put("image", ""));
	}

	/**
	 * Common envelope: type, a fresh message_id, the time, unread flags, and sender and receiver
	 * inside user_info; chat(), push() and fans() each add the message body.
	 */
	private static JSONObject payload(String type, String from, String to, String datetime) throws Exception {
		return new JSONObject().put("type", type).put("message_id", "p" + (++sequence)).put("datetime", datetime)
				.put("mine", false).put("look_over", false).put("user_info", new JSONObject().put("user_id", from)
						.put("user_name", from).put("head_image", "").put("receiver_id", to));
	}

	/** The push service hands a payload to the app's receiver (JSON text, non-ASCII escaped). */
	static void deliver(Context context, JSONObject payload) {
		StringBuilder ascii = new StringBuilder();
		for (char c : payload.toString().toCharArray()) {
			ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		// The same action, task and message extras go with every delivery; setPackage keeps the
		// broadcast inside the app.
		context.sendBroadcast(new Intent("com.igexin.sdk.action.sjtravel").setPackage(context.getPackageName())
				.putExtra("action", 10001).putExtra("taskid", "task").putExtra("messageid", "m" + sequence)
				.putExtra("payload", ascii.toString().getBytes(StandardCharsets.US_ASCII)));
		// Idles so the receiver's work has finished before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	private static Notification onlyNotification() {
		List<Notification> all = notifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static JSONObject lastStored(Context context, String peer) {
		ArrayList<JSONObject> stored = MessageManager.ChatMessageList(context, peer, 0, 1);
		// With nothing stored it returns an empty object, so optString("send") gives an empty
		// string and polling keeps waiting instead of throwing.
		return stored.isEmpty() ? new JSONObject() : stored.get(0);
	}

	/** Home → Mine tab → the message row, as the user goes. */
	private MessageCenterActivity openMessageCenter() {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.mine_pager).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.mine_msg_layout).performClick();
		// The message row starts the center for a result; Robolectric does not start it, so the
		// test builds it from that intent.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return center;
	}

	private ChatActivity openChatFromCenter() {
		MessageCenterActivity center = openMessageCenter();
		ListView list = center.findViewById(R.id.message_list);
		// The last row is the chat, after the fans and push rows.
		int row = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getChildAt(row), row, row);
		Intent intent = shadowOf(center).getNextStartedActivity();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return chat;
	}

	private static void swipeLeft(ListView list, View row) {
		// Drags from near the right edge leftwards in 40-pixel steps at the row's mid height,
		// ending 10 pixels from the left.
		int y = row.getTop() + row.getHeight() / 2;
		int right = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
		for (int x = right - 40; x > 10; x -= 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void pullDown(View pull) {
		long t = SystemClock.uptimeMillis();
		int x = pull.getWidth() / 2;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		// Drags from y=20 to 420 in 40-pixel steps, the distance this test relies on to make the
		// pull-to-refresh header load older messages.
		for (int y = 60; y <= 420; y += 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 420, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly; returns null if
	 * none matches.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> listOf(String... items) {
		return java.util.Arrays.asList(items);
	}
}
