/*
 * Covers the branches under the comment and photo jobs: failed and paged loads, stored marks, the
 * editor's checks and retries, photo slot shifting, and the picker's albums, camera path and
 * reused cells. The helpers come from CommentJobsTest through a static import. Failures are caused
 * by swapping the app's HTTP client, or the JVM's default proxy selector, for one that points at a
 * closed loopback port. Each swap is an AutoCloseable used in try-with-resources, so the working
 * setting returns even when an assertion fails. Finger drags on the list are replayed as raw
 * MotionEvents.
 */
package com.sydenex.sjtravel;

import static com.sydenex.sjtravel.CommentJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the comment and photo jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest {

	@Before
	public void freshApp() {
		// Resets the app's statics, which would otherwise stay in the shared class loader from the
		// previous test.
		AppHost.freshProcess();
	}

	// ---- comment lists ----

	@Test
	public void listWithoutNetworkShowsNetErrorAndStopsTheSpinner() throws Exception {
		// Every request made inside this block fails fast, because the swapped client has no
		// retries and a 100 ms timeout.
		try (AutoCloseable offline = requestsFail()) {
			Intent open = new Intent(app(), CommentListActivity.class).putExtra("restaurant_id", "t01").putExtra("type", "restaurant");
			final CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, open).setup().get();
			AppHost.idleUntil(() -> list.findViewById(R.id.error).getVisibility() == View.VISIBLE);
			// A failed load shows the network-error image in the error view.
			assertEquals(R.drawable.net_error, shadowOf(((ImageView) list.findViewById(R.id.error)).getDrawable()).getCreatedFromResId());
			// The latest dialog is the loading spinner the list opened; a failed load must dismiss
			// it.
			assertFalse("spinner still up", ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void pullingUpLoadsTheNextPageOfTen() throws Exception {
		AppHost.launch();
		JSONObject writer = signIn("u1001", "pass1001");
		List<String> ids = new ArrayList<String>();
		try {
			// Twelve comments make two pages: the first load holds ten, newest first, so the last
			// one added leads the list.
			for (int i = 1; i <= 12; i++) {
				ids.add(addComment(writer, "t08", "串烧第" + i + "次"));
			}
			final CommentListActivity list = restaurantList("t08");
			assertEquals(10, list.arraylist.size());
			assertTrue(list.arraylist.get(0).toString().contains("串烧第12次"));
			PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.comment_listview);
			// A pull-up while offline shows the error view, and the ten loaded rows stay.
			try (AutoCloseable offline = requestsFail()) {
				pullUp(pull);
				AppHost.idleUntil(() -> list.findViewById(R.id.error).getVisibility() == View.VISIBLE);
			}
			// The same pull once back online fetches the remaining two; the first comment added
			// ends up last, at index 11.
			pullUp(pull);
			AppHost.idleUntil(() -> list.arraylist.size() == 12);
			assertTrue(list.arraylist.get(11).toString().contains("串烧第1次"));
			// There is nothing more to fetch, so no state change can be waited on; idleFor just
			// gives a stray request time to show up before the size is checked.
			pullUp(pull);
			AppHost.idleFor(300);
			assertEquals(12, list.arraylist.size());
		} finally {
			// Runs even on failure, so t08 is left with no test comments.
			for (String id : ids) {
				deleteComment(writer, id);
			}
		}
	}

	@Test
	public void noCommentsOfMineShowsTheEmptyImage() throws Exception {
		// Signs in as an account the test expects to have no comments, storing the answer as
		// signIn does.
		JSONObject weibo = server("user/login.json", new JSONObject().put("user_id", "weibo_1000001").put("password", "599c5fe1860b76dd14a582adf8e87c87"));
		DingdingData.writeUserInfo(app(), weibo);
		DingdingData.writeData("userinfo", weibo.toString());
		CommentListActivity mine = myComments(AppHost.launch());
		// With no rows, the list is hidden and the error view shows the empty-comments image
		// instead of the network one.
		assertEquals(View.GONE, mine.findViewById(R.id.comment_listview).getVisibility());
		assertEquals(R.drawable.no_y_comm, shadowOf(((ImageView) mine.findViewById(R.id.error)).getDrawable()).getCreatedFromResId());
	}

	// ---- like and flower marks ----

	@Test
	public void tappingAStoredLikeInTheDetailTakesItBack() throws Exception {
		AppHost.launch();
		// One like is added on the server first, so undoing the stored like brings the total back
		// to where it began.
		server("comment/good.json", new JSONObject().put("comment_id", "m2").put("code", 1));
		final int liked = serverComment("t01", "m2").getInt("good_total");
		CommentListActivity list = restaurantList("t01");
		// The mark is stored after the list loaded, so only the detail reads it.
		DingdingData.writeData("m2_good", "Yes");
		row(list, "旅行者阿明").performClick();
		CommentDetailActivity one = next(list, CommentDetailActivity.class);
		View shown = one.findViewById(R.id.com_detail_layout);
		// The detail shows the active like drawable because the stored mark says "Yes".
		assertEquals(R.drawable.like_actice, shadowOf(((ImageView) shown.findViewById(R.id.good_image)).getDrawable()).getCreatedFromResId());
		shown.findViewById(R.id.good_container).performClick();
		// Tapping a stored like takes it back: the count drops by one and the mark is cleared.
		assertEquals("(" + (liked - 1) + ")", text(shown, R.id.good_count));
		assertEquals("", DingdingData.getData("m2_good", one));
		AppHost.idleUntil(() -> serverComment("t01", "m2").getInt("good_total") == liked - 1);
	}

	@Test
	public void aLikeGivenInTheDetailShowsInTheListOnReturn() throws Exception {
		AppHost.launch();
		// Taken before the like, so both the rise and the undo can be checked.
		final int good = serverComment("t01", "m2").getInt("good_total");
		CommentListActivity list = restaurantList("t01");
		row(list, "旅行者阿明").performClick();
		CommentDetailActivity one = next(list, CommentDetailActivity.class);
		one.findViewById(R.id.com_detail_layout).findViewById(R.id.good_container).performClick();
		one.findViewById(R.id.back).performClick();
		// Going back from a detail whose like changed returns result code 1002.
		assertEquals(1002, shadowOf(one).getResultCode());
		returnTo(list, one);
		ShadowLooper.idleMainLooper();
		// After the result is handed over, the list row shows the new total without reloading from
		// the server.
		View m2 = row(list, "旅行者阿明");
		assertEquals("(" + (good + 1) + ")", text(m2, R.id.good_count));
		// Tapping in the list then takes back the like given in the detail, and the server returns
		// to the start value.
		m2.findViewById(R.id.good_container).performClick();
		assertEquals("(" + good + ")", text(m2, R.id.good_count));
		AppHost.idleUntil(() -> serverComment("t01", "m2").getInt("good_total") == good);
	}

	// ---- writing ----

	@Test
	public void theEditorChecksTextAndAsksBeforeLeavingChanges() {
		AddCommentActivity add = editor();
		// Completing with empty text only raises an alert; the editor stays open.
		add.findViewById(R.id.complete).performClick();
		assertEquals("请输入评论内容", alertTitle());
		assertFalse(add.isFinishing());

		EditText box = (EditText) add.findViewById(R.id.comment_edit);
		char[] full = new char[400];
		Arrays.fill(full, '好');
		box.setText(new String(full));
		// The text is already 400 characters, so inserting one more at the end must be refused and
		// the length stays 400.
		box.setSelection(400);
		box.getText().insert(400, "吃");
		assertEquals(400, box.getText().length());

		// Leaving with unsaved text asks for confirmation first.
		add.findViewById(R.id.back).performClick();
		assertEquals("确定离开点评编辑页", alertTitle());
		assertFalse(add.isFinishing());
		// The positive button confirms; the finish runs once the main looper has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(add.isFinishing());

		// An editor with no changes finishes at once, without asking.
		AddCommentActivity untouched = editor();
		untouched.findViewById(R.id.back).performClick();
		assertTrue(untouched.isFinishing());
	}

	@Test
	public void aRefusedCommentSaysItFailed() {
		signIn("u1002", "pass1002");
		// Overwrites the stored token after sign-in, so the server refuses the post.
		DingdingData.writeData("token", "expired");
		AddCommentActivity add = editor();
		((EditText) add.findViewById(R.id.comment_edit)).setText("好吃");
		add.findViewById(R.id.complete).performClick();
		// A refusal brings up the failure dialog; closing it finishes the editor with
		// RESULT_CANCELED.
		AppHost.idleUntil(() -> dialogTitle().equals("发表评论失败"));
		DingdingDialog.popWaitDialogWithBg.findViewById(R.id.cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
	}

	@Test
	public void aCommentThatCouldNotBeSentCanBeSentAgain() throws Exception {
		JSONObject me = signIn("u1002", "pass1002");
		AddCommentActivity add = editor();
		// Puts a photo in the first slot, so sending starts with the upload.
		pick(add, R.id.photo1, picture("DCIM/Camera/a.png", 40, 30).getPath());
		((EditText) add.findViewById(R.id.comment_edit)).setText("好吃");
		// The first try fails at the upload step: plain connections go to the dead proxy as well.
		try (AutoCloseable offline = requestsFail(); AutoCloseable noUpload = uploadsFail()) {
			add.findViewById(R.id.complete).performClick();
			AppHost.idleUntil(() -> ShadowToast.shownToastCount() == 1);
		}
		// The second try can upload but cannot post the comment; each failure shows one toast.
		try (AutoCloseable offline = requestsFail()) {
			add.findViewById(R.id.complete).performClick();
			AppHost.idleUntil(() -> ShadowToast.shownToastCount() == 2);
		}
		// The spinner must be down, or the third try could not be made.
		assertEquals("[发表评论失败]", ShadowPhoneToast.latest());
		assertFalse("spinner still up", ShadowDialog.getLatestDialog().isShowing());
		// The third try, with everything online, must succeed from the same editor.
		add.findViewById(R.id.complete).performClick();
		AppHost.idleUntil(() -> dialogTitle().equals("发表评论成功"));
		JSONObject mine = serverComments("t05").getJSONObject(0);
		// Deleted before the assertions below, so a failing check still leaves t05 clean.
		deleteComment(me, mine.getString("id"));
		assertEquals("好吃", mine.getString("content"));
		assertEquals(1, mine.getJSONObject("images").getInt("count"));
	}

	@Test
	public void deletingAPhotoShiftsTheLaterOnesWithTheirFiles() throws Exception {
		AppHost.launch();
		AddCommentActivity add = editor();
		String a = picture("DCIM/Camera/a.png", 40, 30).getPath(), b = picture("DCIM/Camera/b.png", 30, 40).getPath();
		// Fills all four slots with a, b, a, b.
		pick(add, R.id.photo1, a);
		pick(add, R.id.photo2, b);
		pick(add, R.id.photo3, a);
		pick(add, R.id.photo4, b);
		// photo2's bitmap is kept so the shift can be checked for the very same object.
		Bitmap second = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.photo2)).getDrawable()).getBitmap();
		// Tapping a filled slot opens its large preview with a delete button.
		add.findViewById(R.id.photo1).performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.show_image).getVisibility());
		// Deleting slot 1 closes the preview and moves every later photo up one slot.
		add.findViewById(R.id.image_delete).performClick();
		assertEquals(View.GONE, add.findViewById(R.id.show_image).getVisibility());
		// Slot 1 now holds slot 2's own Bitmap, so the shift moves the loaded images instead of
		// decoding them again.
		assertSame(second, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.photo1)).getDrawable()).getBitmap());
		// The freed last slot goes back to the add image.
		assertEquals(R.drawable.photo_add, shadowOf(((ImageView) add.findViewById(R.id.photo4)).getDrawable()).getCreatedFromResId());
		add.findViewById(R.id.photo1).performClick();
		// The large preview of slot 1 now loads b.png, so file paths moved along with the bitmaps.
		String shown = ImageLoader.getInstance().getLoadingUriForView((ImageView) add.findViewById(R.id.big_image));
		assertTrue(shown, shown.contains("b.png"));
	}

	// ---- the photo picker ----

	@Test
	public void aPhoneWithoutPicturesOpensTheCamera() {
		// An empty media store.
		phonePictures();
		AddCommentActivity add = editor();
		add.findViewById(R.id.photo1).performClick();
		final CameraFilmActivity film = next(add, CameraFilmActivity.class);
		// Finding no pictures, the picker starts the camera for a result on its own.
		AppHost.idleUntil(() -> shadowOf(film).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(film).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers OK with no data; the picker then finishes with code 1001 and the file
		// path it chose, matching eight digits, underscore, six digits, .jpg.
		shadowOf(film).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(film.isFinishing());
		assertEquals(1001, shadowOf(film).getResultCode());
		assertTrue(shadowOf(film).getResultIntent().getStringExtra("path").matches(".*/\\d{8}_\\d{6}\\.jpg"));
	}

	@Test
	public void theAlbumListSwitchesTheGrid() throws Exception {
		// Two pictures sit in Camera and one in Download; the grid opens on Camera, so it shows
		// the camera tile and two photos.
		phonePictures(picture("DCIM/Camera/a.png", 10, 10).getPath(), picture("DCIM/Camera/b.png", 10, 10).getPath(),
				picture("Pictures/Download/c.png", 10, 10).getPath());
		final CameraFilmActivity film = Robolectric.buildActivity(CameraFilmActivity.class, new Intent(app(), CameraFilmActivity.class)).setup().get();
		final GridView grid = (GridView) film.findViewById(R.id.photo_wall);
		AppHost.idleUntil(() -> grid.getChildCount() == 3);
		// Tapping the title shows the album list, one row per folder, named by the folder.
		film.findViewById(R.id.mTitle).performClick();
		ListView albums = (ListView) film.findViewById(R.id.photo_file);
		assertEquals(View.VISIBLE, albums.getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Camera", "Download"), AppHost.visibleTexts(albums));
		// Picking Download refills the grid with the tile and its one photo, renames the title and
		// hides the list.
		albums.getChildAt(1).performClick();
		AppHost.idleUntil(() -> grid.getChildCount() == 2);
		assertEquals("Download", text(film, R.id.mTitle));
		assertEquals(View.GONE, albums.getVisibility());
	}

	@Test
	public void aScrolledAlbumListShowsAndOpensEachRowsOwnAlbum() throws Exception {
		// Twelve folders with one picture each make more album rows than fit on screen.
		String[] paths = new String[12];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = picture("Pictures/album" + i + "/p.png", 10, 10).getPath();
		}
		phonePictures(paths);
		final CameraFilmActivity film = Robolectric.buildActivity(CameraFilmActivity.class, new Intent(app(), CameraFilmActivity.class)).setup().get();
		final GridView grid = (GridView) film.findViewById(R.id.photo_wall);
		AppHost.idleUntil(() -> grid.getChildCount() == 2);
		film.findViewById(R.id.mTitle).performClick();
		ListView albums = (ListView) film.findViewById(R.id.photo_file);
		ShadowLooper.idleMainLooper();
		// Scrolls the album list to its end, giving up after 20 steps.
		for (int i = 0; i < 20 && albums.getLastVisiblePosition() < paths.length - 1; i++) {
			albums.scrollListBy(200);
			ShadowLooper.idleMainLooper();
		}
		// Every row on screen, including rows the list has reused, must name the album at its own
		// position.
		for (int i = 0; i < albums.getChildCount(); i++) {
			assertEquals(Arrays.asList("album" + (albums.getFirstVisiblePosition() + i)), AppHost.visibleTexts(albums.getChildAt(i)));
		}
		// Tapping the last row opens album11.
		albums.getChildAt(albums.getChildCount() - 1).performClick();
		assertEquals("album11", text(film, R.id.mTitle));
	}

	@Test
	public void chatModeKeepsOnePickUntilSend() throws Exception {
		String a = picture("DCIM/Camera/a.png", 10, 10).getPath(), b = picture("DCIM/Camera/b.png", 10, 10).getPath();
		phonePictures(a, b);
		final CameraFilmActivity film = Robolectric.buildActivity(CameraFilmActivity.class,
				new Intent(app(), CameraFilmActivity.class).putExtra("type", "chat")).setup().get();
		final GridView grid = (GridView) film.findViewById(R.id.photo_wall);
		// Chat mode shows the camera tile and both photos; child 1 holds a.
		AppHost.idleUntil(() -> grid.getChildCount() == 3);
		// A second pick moves the selection, so only one photo stays picked, and the picker does
		// not finish on a pick.
		grid.getChildAt(1).findViewById(R.id.c_photo).performClick();
		grid.getChildAt(2).findViewById(R.id.c_photo).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.Selected).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.Selected).getVisibility());
		assertFalse(film.isFinishing());
		// Tapping the picked photo again unpicks it and hides send.
		grid.getChildAt(2).findViewById(R.id.c_photo).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, film.findViewById(R.id.send).getVisibility());
		grid.getChildAt(1).findViewById(R.id.c_photo).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, film.findViewById(R.id.send).getVisibility());
		// Send returns code 1002 with the one picked path.
		film.findViewById(R.id.send).performClick();
		assertEquals(1002, shadowOf(film).getResultCode());
		assertEquals(a, shadowOf(film).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void aReusedCellShowsOnlyItsOwnPhotoAndPick() throws Exception {
		AppHost.launch(); // the grid sizes its cells from the screen width the home page measured
		// Fifteen photos make the grid longer than the screen, so the last cell is not laid out.
		String[] photos = new String[15];
		for (int i = 0; i < photos.length; i++)
			photos[i] = picture("DCIM/Camera/p" + i + ".png", 10, 10).getPath();
		phonePictures(photos);
		final CameraFilmActivity film = Robolectric.buildActivity(CameraFilmActivity.class,
				new Intent(app(), CameraFilmActivity.class).putExtra("type", "chat")).setup().get();
		final GridView grid = (GridView) film.findViewById(R.id.photo_wall);
		AppHost.idleUntil(() -> grid.getChildCount() > 1);
		View cell = grid.getChildAt(1);
		// Picks the first photo; its cell is then reused below.
		cell.findViewById(R.id.c_photo).performClick();
		int last = grid.getCount() - 1; // not laid out, so its photo is not decoded yet
		assertTrue(grid.getLastVisiblePosition() < last);
		// the picked cell scrolls away to the last photo, and back to the camera tile before that photo is decoded
		grid.getAdapter().getView(last, cell, grid);
		// Bound to the last photo, the reused cell must not keep the pick mark.
		assertEquals(View.GONE, cell.findViewById(R.id.Selected).getVisibility());
		grid.getAdapter().getView(0, cell, grid);
		// An empty task on the serial executor ends only after every task queued before it, so any
		// decode started for the last photo has run by then.
		FutureTask<Void> decoded = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(decoded);
		decoded.get();
		// Lets the decode's result reach the main thread before the check.
		ShadowLooper.idleMainLooper();
		// The cell now shows the camera tile, so the late decode must not draw the last photo over
		// it.
		assertEquals(R.drawable.photo_add, shadowOf(((ImageView) cell.findViewById(R.id.c_photo)).getDrawable()).getCreatedFromResId());
	}

	// ---- helpers ----

	/** The editor as the restaurant detail's "写点评" opens it. */
	static AddCommentActivity editor() {
		// No server call is needed to build it.
		Intent open = new Intent(app(), AddCommentActivity.class).putExtra("type", "add").putExtra("restaurant_id", "t05");
		return Robolectric.buildActivity(AddCommentActivity.class, open).setup().get();
	}

	/** Taps an empty photo slot and picks this file in the picker. */
	static void pick(AddCommentActivity add, int slot, String path) {
		add.findViewById(slot).performClick();
		// The picker is not built; the test answers its request directly with code 1002 and the
		// path.
		Intent film = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(film, 1002, new Intent().putExtra("path", path));
	}

	/** The app's requests find no server until closed. */
	static AutoCloseable requestsFail() throws Exception {
		// Reaches the private static client of AsyncHttp by reflection and keeps the working one,
		// so close can put it back.
		final Field field = AsyncHttp.class.getDeclaredField("client");
		field.setAccessible(true);
		final Object online = field.get(null);
		AsyncHttpClient dead = new AsyncHttpClient();
		// Every request goes through a proxy on a port where nothing listens, with no retries and
		// a 100 ms timeout.
		dead.setProxy("127.0.0.1", closedPort());
		dead.setMaxRetriesAndTimeout(0, 100);
		field.set(null, dead);
		return () -> field.set(null, online);
	}

	/** Plain HTTP connections, such as the photo upload, find no server until closed. */
	static AutoCloseable uploadsFail() throws Exception {
		final ProxySelector online = ProxySelector.getDefault();
		final List<Proxy> dead = Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort())));
		// Every URL gets the dead proxy; connectFailed does nothing, so a failure simply reaches
		// the caller.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return dead;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// Closing puts back the selector that was saved.
		return () -> ProxySelector.setDefault(online);
	}

	private static int closedPort() throws Exception {
		// Binds port 0 to get a free loopback port and closes it straight away, so connections to
		// that port are refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return closed.getLocalPort();
		}
	}

	/** The finger drags the list up from its end and lets go. */
	static void pullUp(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		// Scrolls down in steps of 100, at most 100 times, until the last item is on screen.
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(100);
			ShadowLooper.idleMainLooper();
		}
		// Presses at 80% of the height, moves up 60 and then 400 pixels, and lets go there, with
		// each event 10 ms after the last under one down time.
		float x = pull.getWidth() / 2f, y = pull.getHeight() * 0.8f;
		long t = SystemClock.uptimeMillis();
		float[] ys = { y, y - 60, y - 400, y - 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x, ys[i], 0));
		}
	}
}
