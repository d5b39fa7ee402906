/*
 * Drives each comment and photo screen the way the app itself opens it, with each test starting
 * from reset statics. A test signs in by posting straight to the server, launches the app, and
 * then builds each next screen from the intent the previous screen recorded (next).
 * AppHost.idleUntil waits on worker-thread replies. Expected counts and marks are read from, and
 * later restored on, the server through plain JSON posts (server). PhoneMedia plays the phone's
 * media store for the photo picker. The helpers are package-visible static methods so that
 * CommentRulesTest can share them.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ImageUpload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 22-28: comments and photos, each from the app's own start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

	@Before
	public void freshApp() {
		// Robolectric keeps one class loader for every test, so the app's statics from the last
		// test would otherwise carry over into this one.
		AppHost.freshProcess();
	}

	@Test
	public void restaurantCommentsOpenFromTheDetail() throws Exception {
		AppHost.launch();
		// Both totals are read from the server before any screen opens, so the expected numbers
		// follow whatever the server now holds rather than fixed seed values.
		JSONObject m2 = serverComment("t01", "m2"), m1 = serverComment("t01", "m1");
		// openDetail returns only once the detail shows its view-all label with the server's
		// current count, which means the detail's comment request has answered.
		MerchantDetailActivity detail = openDetail("t01", "查看全部评论 (" + serverComments("t01").length() + ")");
		detail.findViewById(R.id.comment_more_layout).performClick();
		// The list loads on a worker thread after setup, so nothing can be checked until its
		// arraylist has items.
		final CommentListActivity list = next(detail, CommentListActivity.class);
		AppHost.idleUntil(() -> !list.arraylist.isEmpty());
		// Rows are found by their visible text rather than by position; the expected list follows
		// layout order: writer, time, text, then the like and flower labels, each followed by its
		// total in brackets.
		assertEquals(Arrays.asList("旅行者阿明", "2015-05-20 13:05", "午餐套餐性价比不错，需要提前预约。", "有用", "(" + m2.getInt("good_total") + ")",
				"感谢", "(" + m2.getInt("thanks_total") + ")"), AppHost.visibleTexts(row(list, "旅行者阿明")));
		assertEquals(Arrays.asList("美食家小林", "2015-05-03 21:10", "每一贯都恰到好处，金枪鱼大腹入口即化，值得专程来吃。", "有用", "(" + m1.getInt("good_total") + ")",
				"感谢", "(" + m1.getInt("thanks_total") + ")"), AppHost.visibleTexts(row(list, "美食家小林")));
		View first = row(list, "美食家小林");
		// The first row is m1's, and every one of its five stars shows the active drawable.
		assertEquals(Arrays.asList(R.drawable.star_avtive, R.drawable.star_avtive, R.drawable.star_avtive, R.drawable.star_avtive,
				R.drawable.star_avtive), stars(first));
		// m1 has pictures, so its image strip shows; m2 has none, so its strip is gone.
		assertEquals(View.VISIBLE, first.findViewById(R.id.comment_images_layout).getVisibility());
		assertEquals(View.GONE, row(list, "旅行者阿明").findViewById(R.id.comment_images_layout).getVisibility());
		// The error view stays hidden once data has arrived.
		assertEquals(View.GONE, list.findViewById(R.id.error).getVisibility());
	}

	@Test
	public void aReusedRowShowsOnlyItsOwnPictures() throws Exception {
		// The sign-in runs before launch, so the app starts already holding this user's stored
		// login.
		JSONObject me = signIn("u1002", "pass1002");
		AppHost.launch();
		// An 8x8 bitmap is uploaded the way the app uploads one, and the string it returns is
		// attached as the new comment's only image.
		String image = ImageUpload.UpLoad("dish.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), app(), "image_upload0");
		// addComment returns the server's id for the new comment; the finally block below uses it
		// to take the comment away again.
		String id = addComment(me, "t01", "三文鱼握寿司也很新鲜。", image);
		try {
			CommentListActivity list = restaurantList("t01");
			ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.comment_listview)).getRefreshableView();
			// after the header: mine (one picture), m2 (none), m1 (two); the list hands a row it scrolled away back in
			View row = rows.getAdapter().getView(3, null, rows);
			// Position 0 is the list header, and the new comment comes first after it. The view
			// first bound for position 3 (m1, two pictures) is rebound here, so image2 must lose
			// m1's picture.
			rows.getAdapter().getView(1, row, rows);
			assertTrue(AppHost.visibleTexts(row).contains("三文鱼握寿司也很新鲜。"));
			assertNull(((ImageView) row.findViewById(R.id.comment_image2)).getDrawable());
			// Position 2 is m2, which has no pictures, so the same reused view must hide its whole
			// image strip.
			rows.getAdapter().getView(2, row, rows);
			assertEquals(View.GONE, row.findViewById(R.id.comment_images_layout).getVisibility());
			// Binding m1 again must show the strip again, so the adapter sets visibility both ways
			// on every bind.
			rows.getAdapter().getView(3, row, rows);
			assertEquals(View.VISIBLE, row.findViewById(R.id.comment_images_layout).getVisibility());
		} finally {
			// Runs even when an assertion fails, so t01 goes back to the comments the other tests
			// expect.
			deleteComment(me, id);
		}
	}

	@Test
	public void oneCommentShowsInFullWithItsStoredMarks() throws Exception {
		AppHost.launch();
		// Totals are read before any tap; nobody is signed in, since preferences start new for
		// each test.
		JSONObject m3 = serverComment("t02", "m3");
		final CommentListActivity list = restaurantList("t02");
		// The flower mark is stored after the list has loaded but before the detail opens, so the
		// detail's flower icon can only come from this stored mark.
		DingdingData.writeData("m3_thanks", "Yes");
		// Tapping the row by its text starts CommentDetailActivity, which next then builds.
		row(list, "汤头很浓，排了二十分钟，面条选了硬的。").performClick();
		CommentDetailActivity one = next(list, CommentDetailActivity.class);
		View shown = one.findViewById(R.id.com_detail_layout);
		assertEquals(Arrays.asList("旅行者阿明", "2015-05-08 12:40", "汤头很浓，排了二十分钟，面条选了硬的。", "有用", "(" + m3.getInt("good_total") + ")", "感谢",
				"(" + m3.getInt("thanks_total") + ")"), AppHost.visibleTexts(shown));
		// m3 shows four active stars and a gray fifth.
		assertEquals(Arrays.asList(R.drawable.star_avtive, R.drawable.star_avtive, R.drawable.star_avtive, R.drawable.star_avtive,
				R.drawable.star_gray), stars(shown));
		// The flower shows the active drawable because of the stored mark; the like stays plain
		// because no m3_good mark was written.
		assertEquals(R.drawable.flower_actice, shadowOf(((ImageView) shown.findViewById(R.id.thanks_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.like, shadowOf(((ImageView) shown.findViewById(R.id.good_image)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.comment_image1).getVisibility());
		// The one picture fills image1 while image2 stays empty.
		assertNull(((ImageView) shown.findViewById(R.id.comment_image2)).getDrawable());
		// With nobody signed in, the comment is not the viewer's own, so delete and modify stay
		// hidden.
		assertEquals(View.GONE, one.findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, one.findViewById(R.id.modify).getVisibility());
	}

	@Test
	public void likeAndFlowerCountAtOnceOnTheServerAndUndo() throws Exception {
		AppHost.launch();
		final CommentListActivity list = restaurantList("t01");
		View m2 = row(list, "旅行者阿明");
		// Both totals are taken in one go before the taps; the lambdas below capture them, so they
		// must not change afterwards.
		int good = serverComment("t01", "m2").getInt("good_total"), thanks = serverComment("t01", "m2").getInt("thanks_total");
		// Both taps land before either request answers; the counts and the "Yes" marks change at
		// once, without waiting on the server.
		m2.findViewById(R.id.good_container).performClick();
		m2.findViewById(R.id.thanks_container).performClick();
		assertEquals("(" + (good + 1) + ")", text(m2, R.id.good_count));
		assertEquals("(" + (thanks + 1) + ")", text(m2, R.id.thanks_count));
		assertEquals("Yes", DingdingData.getData("m2_good", list));
		assertEquals("Yes", DingdingData.getData("m2_thanks", list));
		// Passes only once both requests from the same row have reached the server.
		AppHost.idleUntil(() -> serverComment("t01", "m2").getInt("good_total") == good + 1
				&& serverComment("t01", "m2").getInt("thanks_total") == thanks + 1);

		// A second tap on each takes the mark back: the count drops to the start value and the
		// stored mark becomes an empty string.
		m2.findViewById(R.id.good_container).performClick();
		m2.findViewById(R.id.thanks_container).performClick();
		assertEquals("(" + good + ")", text(m2, R.id.good_count));
		assertEquals("", DingdingData.getData("m2_good", list));
		assertEquals("", DingdingData.getData("m2_thanks", list));
		// Waiting until the server is back at the start totals also leaves t01 as the other tests
		// expect to find it.
		AppHost.idleUntil(() -> serverComment("t01", "m2").getInt("good_total") == good
				&& serverComment("t01", "m2").getInt("thanks_total") == thanks);
	}

	@Test
	public void writeACommentWithAPhoto() throws Exception {
		JSONObject me = signIn("u1002", "pass1002");
		AppHost.launch();
		// Waits until the detail shows the restaurant's name, which means its load has finished.
		MerchantDetailActivity detail = openDetail("t05", "银座小町文字烧");
		// Taken before the add, so the detail's view-all label can be checked for one more
		// comment.
		int before = serverComments("t05").length();
		detail.findViewById(R.id.add_comment_layout).performClick();
		// peek leaves the intent in place for next() to take; it is kept so that the editor's
		// result can be handed back to the detail later.
		Intent start = shadowOf(detail).peekNextStartedActivityForResult().intent;
		AddCommentActivity add = next(detail, AddCommentActivity.class);

		// The first photo slot starts CameraFilmActivity for a result; the test answers as the
		// picker does, with code 1002 and a "path" extra naming a PNG on the phone's storage.
		add.findViewById(R.id.photo1).performClick();
		Intent film = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CameraFilmActivity.class.getName(), film.getComponent().getClassName());
		shadowOf(add).receiveResult(film, 1002, new Intent().putExtra("path", picture("DCIM/Camera/dish.png", 40, 30).getPath()));
		// Once a picture is picked, the next slot becomes visible.
		assertEquals(View.VISIBLE, add.findViewById(R.id.photo2).getVisibility());
		((EditText) add.findViewById(R.id.comment_edit)).setText("文字烧很香，老板很热情。");
		// Four stars here is the score of 4.0 checked on the server below.
		add.findViewById(R.id.star4).performClick();
		add.findViewById(R.id.complete).performClick();
		// The app reports the result in its own dialog, held in
		// DingdingDialog.popWaitDialogWithBg, and dialogTitle reads its title.
		AppHost.idleUntil(() -> dialogTitle().equals("发表评论成功"));
		// Closing the dialog finishes the editor with result code 1001; idleFor lets that finish
		// run on the main looper.
		DingdingDialog.popWaitDialogWithBg.findViewById(R.id.cancel).performClick();
		AppHost.idleFor(100);
		assertTrue(add.isFinishing());
		assertEquals(1001, shadowOf(add).getResultCode());

		// Android would pass the editor's result to the detail; the detail then shows the new
		// comment and a count one higher.
		shadowOf(detail).receiveResult(start, 1001, shadowOf(add).getResultIntent());
		List<String> texts = AppHost.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("文字烧很香，老板很热情。"));
		assertTrue(texts.toString(), texts.contains("查看全部评论 (" + (before + 1) + ")"));
		// The server lists its newest comment first, so index 0 is the comment just written.
		JSONObject mine = serverComments("t05").getJSONObject(0);
		assertEquals("文字烧很香，老板很热情。", mine.getString("content"));
		assertEquals(4.0, mine.getDouble("score"), 0);
		assertEquals(1, mine.getJSONObject("images").getInt("count"));
		deleteComment(me, mine.getString("id"));
	}

	@Test
	public void editAndDeleteMyComment() throws Exception {
		JSONObject me = signIn("u1002", "pass1002");
		// The comment is written on the server before launch, so the user's own list loads it.
		String id = addComment(me, "t06", "可丽饼有点甜。");
		MainActivity main = AppHost.launch();
		// myComments returns once the list has rows or its error image is showing.
		CommentListActivity mine = myComments(main);
		CommentDetailActivity one = openMine(mine, "可丽饼有点甜。");
		// The comment belongs to the signed-in user, so modify is shown.
		assertEquals(View.VISIBLE, one.findViewById(R.id.modify).getVisibility());

		one.findViewById(R.id.modify).performClick();
		// Kept so the editor's result can go back to the detail, as with the add intent above.
		Intent editing = shadowOf(one).peekNextStartedActivityForResult().intent;
		AddCommentActivity edit = next(one, AddCommentActivity.class);
		EditText box = (EditText) edit.findViewById(R.id.comment_edit);
		// The editor opens filled with the comment's current text.
		assertEquals("可丽饼有点甜。", box.getText().toString());
		box.setText("可丽饼有点甜，奶油很新鲜。");
		edit.findViewById(R.id.complete).performClick();
		AppHost.idleUntil(() -> dialogTitle().equals("修改评论成功"));
		DingdingDialog.popWaitDialogWithBg.findViewById(R.id.cancel).performClick();
		AppHost.idleFor(100);
		assertTrue(edit.isFinishing());
		// The edit's result goes to the detail, and returnTo then hands the detail's result to the
		// list, which reloads from the server.
		shadowOf(one).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		returnTo(mine, one);
		// The reload is done once the list's items hold the new text.
		AppHost.idleUntil(() -> mine.arraylist.toString().contains("可丽饼有点甜，奶油很新鲜。"));
		assertNotNull(row(mine.findViewById(R.id.comment_listview), "可丽饼有点甜，奶油很新鲜。"));

		one = openMine(mine, "可丽饼有点甜，奶油很新鲜。");
		// Delete first asks in the app's dialog; its own delete button confirms the request.
		one.findViewById(R.id.delete).performClick();
		DingdingDialog.popWaitDialogWithBg.findViewById(R.id.delete).performClick();
		final CommentDetailActivity deleting = one;
		// The detail finishes only after the server has answered the delete.
		AppHost.idleUntil(() -> deleting.isFinishing());
		returnTo(mine, one);
		AppHost.idleUntil(() -> !mine.arraylist.isEmpty());
		// The deleted id must be gone both from the reloaded list and from the server.
		assertFalse(mine.arraylist.toString().contains(id));
		assertFalse(serverComments("t06").toString().contains(id));
	}

	@Test
	public void myCommentsFromTheMineTab() {
		// u1001 is signed in; the texts checked below are that user's comment on t04.
		signIn("u1001", "pass1001");
		MainActivity main = AppHost.launch();
		final CommentListActivity mine = myComments(main);
		List<String> texts = AppHost.visibleTexts(mine.findViewById(R.id.comment_listview));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("涩谷炎和牛烧肉", "2015-06-10 20:45", "和牛拼盘油花漂亮，牛舌也很好吃，价格偏高。")));
		View m6 = row(mine.findViewById(R.id.comment_listview), "涩谷炎和牛烧肉");
		// The row's viewDetail button starts MerchantDetailActivity with the restaurant's id in
		// "_id"; only the intent is checked, and the activity is not built.
		m6.findViewById(R.id.viewDetail).performClick();
		Intent shop = shadowOf(mine).getNextStartedActivity();
		assertEquals(MerchantDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("t04", shop.getStringExtra("_id"));

		// m6's row (three pictures) scrolled away and handed back for m4 (one picture)
		ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) mine.findViewById(R.id.comment_listview)).getRefreshableView();
		// Position 1, right after the header, binds m6 with three pictures; the wait holds until
		// image3 has left the placeholder, that is, until its picture has loaded.
		View row = rows.getAdapter().getView(1, null, rows);
		final ImageView third = (ImageView) row.findViewById(R.id.comment_image3);
		AppHost.idleUntil(() -> shadowOf(third.getDrawable()).getCreatedFromResId() != R.drawable.placeholder1);
		// The same view rebound for m4, which has one picture, must put image3 back to the
		// placeholder.
		rows.getAdapter().getView(2, row, rows);
		assertEquals(R.drawable.placeholder1, shadowOf(third.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pickAPhotoFromTheCameraAlbum() throws Exception {
		// The media store lists the menu first and the dish last; the grid below holds the camera
		// tile plus the single picture from the Camera folder.
		String dish = picture("DCIM/Camera/dish.png", 40, 30).getPath();
		String menu = picture("Pictures/Download/menu.png", 30, 30).getPath();
		phonePictures(menu, dish);
		// The editor is built straight from its intent; this test makes no server call.
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class,
				new Intent().putExtra("type", "add").putExtra("restaurant_id", "t05")).setup().get();
		add.findViewById(R.id.photo1).performClick();
		final CameraFilmActivity film = next(add, CameraFilmActivity.class);
		// The picker reads the media store off the main thread, so the grid is filled only after a
		// wait.
		AppHost.idleUntil(() -> ((GridView) film.findViewById(R.id.photo_wall)).getChildCount() == 2);
		assertEquals("Camera", text(film, R.id.mTitle));
		GridView grid = (GridView) film.findViewById(R.id.photo_wall);
		assertEquals(R.drawable.photo_add, shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.c_photo)).getDrawable()).getCreatedFromResId());
		// Picking a picture finishes the picker with code 1002 and that picture's path in "path".
		grid.getChildAt(1).findViewById(R.id.c_photo).performClick();
		AppHost.idleFor(50);
		assertTrue(film.isFinishing());
		assertEquals(1002, shadowOf(film).getResultCode());
		assertEquals(dish, shadowOf(film).getResultIntent().getStringExtra("path"));
	}

	// ---- helpers (the host's part and shortcuts to screens the app opens) ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The restaurant detail as a restaurant row opens it, loaded from the server. */
	static MerchantDetailActivity openDetail(String id, final String shows) {
		// The title extra is empty, so the name shown comes from the server's answer.
		Intent open = new Intent(app(), MerchantDetailActivity.class).putExtra("_id", id).putExtra("_title", "");
		final MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, open).setup().get();
		AppHost.idleUntil(() -> AppHost.visibleTexts(detail.getWindow().getDecorView()).contains(shows));
		return detail;
	}

	/** The restaurant's comment list, started with the intent the detail's "查看全部评论" builds. */
	static CommentListActivity restaurantList(String id) {
		// Opened with the same extras as the detail's view-all intent.
		Intent open = new Intent(app(), CommentListActivity.class).putExtra("restaurant_id", id).putExtra("type", "restaurant");
		final CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, open).setup().get();
		// arraylist holds the rows that the activity has loaded.
		AppHost.idleUntil(() -> !list.arraylist.isEmpty());
		return list;
	}

	/** Mine tab, then "我的点评". */
	static CommentListActivity myComments(MainActivity main) {
		// Switches to the mine tab first; the comment entry lives on that page.
		main.findViewById(R.id.mine_pager).performClick();
		main.findViewById(R.id.mine_comment_layout).performClick();
		final CommentListActivity mine = next(main, CommentListActivity.class);
		// The error view also counts, because a user with no comments gets an image there instead
		// of rows.
		AppHost.idleUntil(() -> !mine.arraylist.isEmpty() || mine.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		return mine;
	}

	/** Taps the row of my comment with this text in the "user" list. */
	static CommentDetailActivity openMine(CommentListActivity mine, String text) {
		// The pull-to-refresh widget wraps the real ListView, and that ListView owns the positions
		// and the item click listener.
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) mine.findViewById(R.id.comment_listview)).getRefreshableView();
		View row = row(mine.findViewById(R.id.comment_listview), text);
		// The position is taken from the view itself, so the header row is counted as the list
		// counts it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return next(mine, CommentDetailActivity.class);
	}

	/** Android hands the finished screen's result to the one that started it. */
	static void returnTo(Activity caller, Activity finished) {
		// The finished activity was built from the intent its caller started, so that intent
		// serves as the request for the result.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Builds the activity the app started last from this one, with the app's own intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// built only once; the class check makes a wrong screen fail with a clear message.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the screen through create, start and resume, as a real start would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static View row(Activity list, String text) {
		return row(list.findViewById(R.id.comment_listview), text);
	}

	/**
	 * Only rows that are laid out are searched, so the wanted row must be on screen; the error
	 * lists every text the list shows.
	 */
	static View row(View pull, String text) {
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) pull).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text + ": " + AppHost.visibleTexts(list));
	}

	static List<Integer> stars(View row) {
		// Each star's drawable is traced back to the resource it was made from, so its state can
		// be compared by resource id.
		Integer[] ids = new Integer[5];
		int[] views = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
		for (int i = 0; i < 5; i++) {
			ids[i] = shadowOf(((ImageView) row.findViewById(views[i])).getDrawable()).getCreatedFromResId();
		}
		return Arrays.asList(ids);
	}

	static String text(Object in, int id) {
		// Works on an activity or on a view subtree such as a list row.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String dialogTitle() {
		Dialog d = DingdingDialog.popWaitDialogWithBg;
		// Returns "" while no app dialog is showing, so idleUntil keeps waiting instead of failing
		// on null.
		return d != null && d.isShowing() && d.findViewById(R.id.title) != null ? ((TextView) d.findViewById(R.id.title)).getText().toString() : "";
	}

	static String alertTitle() {
		// Reads the newest AlertDialog the app built, through its shadow.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** A picture on the phone's storage. */
	static File picture(String path, int width, int height) throws Exception {
		// Writes an all-black PNG of the given size under the app's external files directory,
		// making parent folders first.
		File file = new File(app().getExternalFilesDir(null), path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The phone's media store lists these pictures (oldest first), as its image provider would. */
	static void phonePictures(String... paths) {
		// Set before the provider is registered; query reads it on every call.
		PhoneMedia.pictures = paths;
		// Registered under MediaStore.AUTHORITY, so the app's media queries reach PhoneMedia.
		Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
	}

	/** The phone's media provider: its pictures, and a file scan that finds nothing new. */
	public static class PhoneMedia extends ContentProvider {
		/**
		 * Empty by default, so a picker opened without phonePictures finds no pictures.
		 */
		static String[] pictures = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns only the DATA column, one file path per row in the order given, and ignores
			// the projection, selection and sort order.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : pictures) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// An empty answer to any call.
			return new Bundle();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Signs in on the server (U2) and stores what the app's login stores. */
	static JSONObject signIn(String id, String password) {
		try {
			// Logs in with a plain post and writes the answer where the app's login writes it: the
			// user info plus the raw body under "userinfo".
			String body = server("user/login.json", new JSONObject().put("user_id", id).put("password", password)).toString();
			DingdingData.writeUserInfo(app(), new JSONObject(body));
			DingdingData.writeData("userinfo", body);
			// Parsed again so the caller gets its own object; its user_id and token feed
			// addComment and deleteComment.
			return new JSONObject(body);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String addComment(JSONObject user, String restaurant, String text, String... images) throws Exception {
		// Every comment added here gets score 2; images may be empty, which sends an empty JSON
		// array.
		JSONObject answer = server("user/comment/add.json", new JSONObject().put("user_id", user.getString("user_id"))
				.put("token", user.getString("token")).put("restaurant_id", restaurant).put("content", text).put("score", 2)
				.put("images", new JSONArray(Arrays.asList(images))));
		// The server's answer wraps the new comment; only its id is needed for the later delete.
		return answer.getJSONObject("comment").getString("id");
	}

	static void deleteComment(JSONObject user, String id) throws Exception {
		// The server takes a list of ids; this sends exactly one.
		server("comment/delete.json", new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"))
				.put("comment_ids", new JSONArray().put(id)));
	}

	static JSONArray serverComments(String restaurant) throws Exception {
		// Asks for up to 100 comments from the start; the tests read index 0 as the newest.
		return server("comment/list.json", new JSONObject().put("restaurant_id", restaurant).put("nToSkip", 0).put("nToReturn", 100))
				.getJSONArray("list");
	}

	static JSONObject serverComment(String restaurant, String id) throws Exception {
		JSONArray list = serverComments(restaurant);
		// A linear search through that page; an id that is not there fails the test rather than
		// returning null.
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError("no comment " + id);
	}

	static JSONObject server(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.ROOT + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// getInputStream throws on an error status, so a refused request fails the test here.
			in.transferTo(answer);
		}
		// The whole body is read before parsing, and both sides use UTF-8 for the Chinese texts.
		return new JSONObject(answer.toString("UTF-8"));
	}
}
