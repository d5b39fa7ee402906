/*
 * Robolectric tests drive the app's helper code both through its screens and by direct calls. They
 * cover image resize, blur and cache, star ratings, RSA request encoding, text justification, the
 * one-time tip dialog, a city-choice dialog, the stored want-to-eat state and two pull-to-zoom
 * scroll views. Screen tests start at home(), then move from page to page with next(), which
 * builds each activity from the intent the previous one started. text() and row() find views by
 * their trimmed text anywhere in a view tree. Every test starts after AppHost.freshProcess, and a
 * test that needs a second launch calls it again itself.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.makeramen.TextJustification;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.RSAUtil;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravel.view.MoveScrollView;
import com.sydenex.sjtravel.view.TipsView;
import com.sydenex.sjtravel.view.ViewPagerImageScrollView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 63–70: RSA, images, stars, justify, pull-to-zoom, tips, dialogs, shared state. */
@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest {

	@Before
	public void setUp() {
		AppHost.freshProcess();
	}

	static MainActivity home() {
		final MainActivity activity = AppHost.launch();
		// Launching alone is not enough, because the pager's content shows up only after the
		// activity is set up. Polling for a known attraction text means callers can read the home
		// page's views right away.
		AppHost.idleUntil(() -> AppHost.visibleTexts(activity.findViewById(R.id.pager)).contains("东京塔"));
		return activity;
	}

	/** The activity the given one started last, started as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the recorded intent off Robolectric's queue, so a second
		// call for the same start gets the next intent or null. The target class is checked before
		// the activity is built from that intent and taken through setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first TextView
	 * whose trimmed text equals the target. It returns null when nothing matches, which callers
	 * use as the "not shown yet" signal inside idleUntil.
	 */
	static TextView text(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int res(ImageView view) {
		// Robolectric's shadow records the resource id a drawable was created from. This lets star
		// and button images be compared with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// ---- 64: resize, blur and cache images ----

	@Test
	public void homeBackgroundIsResizedBlurredAndCachedThenReadFromTheCache() {
		final MainActivity activity = home();
		final ImageView sharp = (ImageView) activity.findViewById(R.id.img0);
		final ImageView blurred = (ImageView) activity.findViewById(R.id.img1);
		// the home page loads its city twice (again after its wait for a location), and the second blur can
		// overwrite the slots before it shows them: wait until both views show what the slots hold
		AppHost.idleUntil(() -> IndexFragment.background_img[1] != null
				&& ((BitmapDrawable) blurred.getDrawable()).getBitmap() == IndexFragment.background_img[1]
				&& ((BitmapDrawable) sharp.getDrawable()).getBitmap() == IndexFragment.background_img[0]);
		// The sharp background must keep the screen's aspect ratio within 0.05, so it was cropped
		// or scaled to the screen's shape.
		Bitmap image = ((BitmapDrawable) sharp.getDrawable()).getBitmap();
		assertEquals((float) MainActivity.width / MainActivity.height, (float) image.getWidth() / image.getHeight(), 0.05f);
		final String url = ((DataApplication) activity.getApplication()).getCityImage();
		// The width of the bitmap on screen is kept so the cached copy read back later can be
		// matched against it.
		final int width = ((BitmapDrawable) blurred.getDrawable()).getBitmap().getWidth();
		// the blur task writes the cache after it has shown the images: wait until both are read from it
		AppHost.idleUntil(() -> {
			// Asks for two images cached under the city image URL. A miss returns null, so polling
			// continues until the blur task has written both.
			ArrayList<Bitmap> cached = new ImageProcessing().checkImagesCache(activity, 2, url);
			return cached != null && cached.size() == 2 && cached.get(1).getWidth() == width;
		});
	}

	@Test
	public void imageRulesCropScaleClampAndCacheMisses() {
		Context context = RuntimeEnvironment.getApplication();
		ImageProcessing processing = new ImageProcessing();
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		// The true flag fits the target's square shape: 400x200 becomes 100x100. With false the
		// same source comes back 50x50, and a 40x80 source is cut to 40x40 without being enlarged.
		Bitmap high = processing.resizeImage(wide, 100, 100, true);
		assertEquals(100, high.getWidth());
		assertEquals(100, high.getHeight());
		Bitmap low = processing.resizeImage(wide, 100, 100, false);
		assertEquals(50, low.getWidth());
		assertEquals(50, low.getHeight());
		Bitmap small = processing.resizeImage(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888), 100, 100, true);
		assertEquals(40, small.getWidth()); // never scaled up
		assertEquals(40, small.getHeight());

		// A white diagonal on an otherwise transparent 30x30 bitmap gives the blur edges to
		// soften, so a blurred copy must differ from the source.
		Bitmap pattern = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 30; i++) {
			pattern.setPixel(i, i, 0xffffffff);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The radius is clamped to the range 1 to 25: 40 blurs exactly like 25, and -3 exactly
		// like 1.
		assertTrue(processing.blurImage(activity, pattern, 40).sameAs(processing.blurImage(activity, pattern, 25)));
		assertTrue(processing.blurImage(activity, pattern, -3).sameAs(processing.blurImage(activity, pattern, 1)));
		assertFalse(processing.blurImage(activity, pattern, 8).sameAs(pattern));

		// The saved file is named by the MD5 of the URL, so each URL maps to one file name.
		String path = processing.saveImage(context, pattern, "http://x/a.png");
		assertEquals(DingdingUtil.MD5("http://x/a.png"), new File(path).getName());
		ArrayList<Bitmap> one = new ArrayList<Bitmap>();
		one.add(pattern);
		// A cache written with one image answers a request for one image and returns null when two
		// are asked for. A list holding a null entry is refused with false.
		assertTrue(processing.setImagesCache(context, one, "http://x/b.png"));
		assertEquals(1, processing.checkImagesCache(context, 1, "http://x/b.png").size());
		assertNull(processing.checkImagesCache(context, 2, "http://x/b.png"));
		one.add(null);
		assertFalse(processing.setImagesCache(context, one, "http://x/c.png"));
	}

	// ---- 68: one-time tip overlay ----

	@Test
	public void homeTipShowsOnceFullScreenAndClosesOnTouch() {
		home();
		// The tip appears as a TipsView dialog some time after the home page loads, hence the wait
		// before reading it.
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TipsView);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		// Full screen here means the dialog window's width and height equal the screen size that
		// MainActivity records.
		assertEquals(MainActivity.width, tip.getWindow().getAttributes().width);
		assertEquals(MainActivity.height, tip.getWindow().getAttributes().height);
		View image = tip.findViewById(R.id.tipImageView);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the tip image is enough to close it. Idling the main looper lets
		// any queued work run before the check.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(tip.isShowing());
		// Closing stores a shown marker under the tip's key in the app's stored data.
		assertEquals("IS_SHOWN", DingdingData.getData("TIP_HOMEPAGE_CITYCHOOSE", image.getContext()));

		// A second launch waits 2.5 s, long enough for a tip to have appeared, then counts the
		// TipsView dialogs among all shown dialogs. The tally must stay at one.
		AppHost.freshProcess();
		home();
		AppHost.idleFor(2500);
		int tips = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			tips += dialog instanceof TipsView ? 1 : 0;
		}
		assertEquals(1, tips);
	}

	/** Home → the sushi dish → the restaurant list, until the row of this restaurant shows. */
	static MerchantListActivity list(MainActivity home, final String restaurant) {
		// food_img1 is the first dish on the home page. The restaurant row appears only after the
		// list's data loads, hence the wait for its name.
		home.findViewById(R.id.food_img1).performClick();
		final MerchantListActivity list = next(home, MerchantListActivity.class);
		AppHost.idleUntil(() -> text(list.getWindow().getDecorView(), restaurant) != null);
		return list;
	}

	/**
	 * Climbs from the matched text up to the ListView's direct child, the row view that list
	 * positions refer to. The name must already be on screen, because the lookup result is
	 * dereferenced at once.
	 */
	static View row(Activity activity, String restaurant) {
		View view = text(activity.getWindow().getDecorView(), restaurant);
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** ... → the restaurant's row → its detail page, until its address shows. */
	static MerchantDetailActivity detail(MainActivity home) {
		MerchantListActivity list = list(home, "银座遥寿司");
		View row = row(list, "银座遥寿司");
		ListView listView = (ListView) row.getParent();
		// performItemClick needs the row's adapter position and item id, both derived here from
		// the row view itself.
		int position = listView.getPositionForView(row);
		listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
		final MerchantDetailActivity detail = next(list, MerchantDetailActivity.class);
		AppHost.idleUntil(() -> text(detail.getWindow().getDecorView(), "東京都中央区銀座4-1-1") != null);
		return detail;
	}

	// ---- 65: score as five stars ----

	@Test
	public void restaurantRowShowsItsScoreAsStars() {
		MerchantListActivity list = list(home(), "银座遥寿司"); // score 4.6
		View row = row(list, "银座遥寿司");
		int[] stars = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
		// A score of 4.6 gives four full stars for the whole part and a half star in the fifth
		// place for the fraction.
		for (int i = 0; i < 4; i++) {
			assertEquals(R.drawable.star_avtive, res((ImageView) row.findViewById(stars[i])));
		}
		assertEquals(R.drawable.star_half, res((ImageView) row.findViewById(R.id.star5)));
	}

	@Test
	public void starRulesFullHalfAndGrey() {
		int full = R.drawable.star_avtive, half = R.drawable.star_half, grey = R.drawable.star_gray;
		// 0 gives all grey and 0.2 already gives a half star. 3 gives three full stars, 2.5 gives
		// two full and one half, and 5 fills all five.
		assertEquals(java.util.Arrays.asList(grey, grey, grey, grey, grey), Starhandler.getStar(0d));
		assertEquals(java.util.Arrays.asList(half, grey, grey, grey, grey), Starhandler.getStar(0.2));
		assertEquals(java.util.Arrays.asList(full, full, full, grey, grey), Starhandler.getStar(3d));
		assertEquals(java.util.Arrays.asList(full, full, half, grey, grey), Starhandler.getStar(2.5));
		assertEquals(java.util.Arrays.asList(full, full, full, full, full), Starhandler.getStar(5d));
	}

	// ---- 70: shared codes and stored state (want-to-eat rows, prefs, cache) ----

	@Test
	public void wantToEatIsStoredLocallyAndMarkedForSync() {
		MainActivity home = home();
		MerchantDetailActivity detail = detail(home);
		TextView count = (TextView) detail.findViewById(R.id.wanteatcount);
		// The count is read before tapping so the test does not depend on the count the server
		// supplied.
		int before = Integer.parseInt(count.getText().toString());
		detail.findViewById(R.id.wanteat).performClick();
		// One tap raises the count by one, switches to the active icon, queues the id t01 in
		// add_ids for upload and caches the restaurant locally. The home page's want-to-eat label
		// updates to show one.
		assertEquals(String.valueOf(before + 1), count.getText().toString());
		assertEquals(R.drawable.rest_detail_weat_activate_icon, res((ImageView) detail.findViewById(R.id.wanteat)));
		assertEquals("[\"t01\"]", DBHandler.getUploadData(detail).get("add_ids").toString());
		assertTrue(DBHandler.selectCache(detail).containsKey("t01"));
		assertTrue(AppHost.visibleTexts(home.findViewById(R.id.pager)).toString(), text(home.getWindow().getDecorView(), "我想吃(1)") != null);

		// A second tap undoes all of it. The count returns, t01 leaves add_ids and the cache, and
		// it moves to del_ids so the removal is uploaded too.
		detail.findViewById(R.id.wanteat).performClick();
		assertEquals(String.valueOf(before), count.getText().toString());
		assertEquals("[]", DBHandler.getUploadData(detail).get("add_ids").toString());
		assertEquals("[\"t01\"]", DBHandler.getUploadData(detail).get("del_ids").toString());
		assertFalse(DBHandler.selectCache(detail).containsKey("t01"));
	}

	// ---- 69: dialogs and toasts ----

	@Test
	public void choosingACityThatIsNoLongerOpenShowsTheAttentionDialog() {
		MainActivity home = home();
		// a city kept in the choice history that the server no longer lists
		DingdingData.saveCityArray(new ArrayList<String>(java.util.Arrays.asList("京都")));
		// The chooser is started for result. Picking the unlisted city from the history finishes
		// it, and its result code and intent are then handed back to home by hand.
		home.findViewById(R.id.city_current).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		final CityChooseActivity choose = Robolectric.buildActivity(CityChooseActivity.class, chooser).setup().get();
		choose.findViewById(R.id.search_city).performClick();
		text(choose.findViewById(R.id.history_container), "京都").performClick();
		assertTrue(choose.isFinishing());
		shadowOf(home).receiveResult(chooser, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		// Home answers the unlisted city with an AlertDialog. Its positive button starts the city
		// chooser again with request code 1.
		android.app.AlertDialog attention = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(attention.isShowing());
		assertEquals("当前城市不在我们的推荐列表中，点击跳转到城市列表", shadowOf(attention).getMessage().toString());
		attention.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		org.robolectric.shadows.ShadowActivity.IntentForResult again = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CityChooseActivity.class.getName(), again.intent.getComponent().getClassName());
		assertEquals(1, again.requestCode);
	}

	// ---- 63: RSA-encrypt a request body ----

	@Test
	public void rsaCutsSixtyCharacterBlocksJoinsThemAndEncodesTheWhole() throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 130; i++) {
			body.append((char) ('a' + i % 26));
		}
		// The encoded output is Base64 of the blocks joined by "|||", and each block is itself
		// Base64 of one RSA ciphertext. A ciphertext of 128 bytes matches the size of the key's
		// modulus.
		String encoded = new RSAUtil().encode(body.toString());
		String joined = new String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), "UTF-8");
		String[] blocks = joined.split("\\|\\|\\|");
		assertEquals(3, blocks.length); // 60 + 60 + 10 characters
		for (String block : blocks) {
			assertEquals(128, android.util.Base64.decode(block, android.util.Base64.DEFAULT).length);
		}
		assertFalse(encoded.equals(new RSAUtil().encode(body.toString()))); // PKCS#1 padding is random
		// 60 such characters take 3 UTF-8 bytes each, 180 bytes in all. 39 characters fill 117
		// bytes and the other 21 go to a second block, so blocks are cut by byte size as well as
		// at 60 characters.
		String han = new String(new char[60]).replace('\0', '汉'); // 180 UTF-8 bytes; a block holds 117
		joined = new String(android.util.Base64.decode(new RSAUtil().encode(han), android.util.Base64.DEFAULT), "UTF-8");
		assertEquals(2, joined.split("\\|\\|\\|").length); // 39 + 21 characters
	}

	// ---- 66: justify text ----

	@Test
	public void justifyPadsEveryCharacterEvenly() {
		// Each character gets the same trailing padding: "abc" at width 10 becomes 15 characters,
		// five per letter. Text already as long as the width, or a single character, comes back
		// unchanged.
		assertEquals("a    b    c    ", TextJustification.justify("abc", 10));
		assertEquals("ab", TextJustification.justify("ab", 2));
		assertEquals("a", TextJustification.justify("a", 10));
		assertEquals(12, TextJustification.minCommonMultiple(4, 6));
	}

	// ---- 67: pull-to-zoom header scroll views (no screen uses them: built as a layout would) ----

	static void touch(View view, int action, float y) {
		// Down time and event time are the same and x stays at 10, so only y tells the events
		// apart.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	@Test
	public void pullOnAHeaderZoomsItUpToOneAndAHalfAndReleaseSpringsBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoveScrollView scroll = new MoveScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		ImageView image = new ImageView(activity);
		image.setId(R.id.image);
		content.addView(image);
		scroll.addView(content);
		// The scroll view is built in code instead of inflated, so onFinishInflate, which an
		// inflater would call, is invoked by reflection after its children are added.
		Method inflated = View.class.getDeclaredMethod("onFinishInflate");
		inflated.setAccessible(true);
		inflated.invoke(scroll);
		activity.setContentView(scroll);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The bitmap is half the screen width wide and a quarter tall. Scaling it to the full
		// width doubles it, so the header's height becomes width/2.
		Bitmap header = Bitmap.createBitmap(width / 2, width / 4, Bitmap.Config.ARGB_8888);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setImageBitmap(header);
		scroll.setImageBitMap(header);
		assertEquals(width / 2, image.getLayoutParams().height); // scaled to the screen width
		// Idling 100 ms lets queued main-looper work run before the image matrix is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		float[] edges = { 0, 0, width / 2, 0 };
		image.getImageMatrix().mapPoints(edges);
		assertEquals(0, edges[0], 1); // the bitmap fills the width from its left edge
		assertEquals(width, edges[2], 1);
		// Copied so that later changes to the view's matrix do not alter the saved fitted state.
		Matrix fitted = new Matrix(image.getImageMatrix());

		touch(scroll, MotionEvent.ACTION_DOWN, 10);
		// A pull of width/4 enlarges the header by 1.25: its width becomes 5/4 of the screen and
		// its height 5/8 (1.25 × width/2).
		touch(scroll, MotionEvent.ACTION_MOVE, 10 + width / 4);
		assertEquals(width * 5 / 4, image.getLayoutParams().width);
		assertEquals(width * 5 / 8, image.getLayoutParams().height);
		touch(scroll, MotionEvent.ACTION_MOVE, 10 + width); // past 1.5x: no further change
		assertEquals(width * 5 / 8, image.getLayoutParams().height);
		touch(scroll, MotionEvent.ACTION_UP, 10 + width);
		// One second of idling gives the spring-back time to finish, so size and matrix must be
		// back to the fitted state.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(width, image.getLayoutParams().width);
		assertEquals(width / 2, image.getLayoutParams().height);
		assertEquals(fitted, image.getImageMatrix()); // back to the fitted scale

		// This variant resizes a ViewPager under a banner image. setImageBitMap takes the bitmap
		// and both views, and the listener records the pull and let-go callbacks in order.
		ViewPagerImageScrollView pagerScroll = new ViewPagerImageScrollView(activity);
		ImageView banner = new ImageView(activity);
		ViewPager pager = new ViewPager(activity);
		final List<String> gestures = new ArrayList<String>();
		pagerScroll.setOnScrollGesture(new ViewPagerImageScrollView.OnScrollGesture() {
			public void OnScrollLetgo() {
				gestures.add("letgo");
			}

			public void onScrollPulldown() {
				gestures.add("pull");
			}
		});
		RelativeLayout top = new RelativeLayout(activity);
		top.addView(pager);
		top.addView(banner);
		pagerScroll.addView(top);
		activity.setContentView(pagerScroll);
		banner.setScaleType(ImageView.ScaleType.MATRIX);
		banner.setImageBitmap(header);
		pagerScroll.setImageBitMap(header, banner, pager);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		edges = new float[] { 0, 0 };
		banner.getImageMatrix().mapPoints(edges);
		assertEquals(0, edges[0], 1); // the banner starts at the left edge
		fitted = new Matrix(banner.getImageMatrix());
		touch(pagerScroll, MotionEvent.ACTION_DOWN, 10);
		touch(pagerScroll, MotionEvent.ACTION_MOVE, 10 + width / 4);
		// The pager's height follows the same 1.25 zoom, reaching 5/8 of the screen width.
		assertEquals(width * 5 / 8, pager.getLayoutParams().height);
		touch(pagerScroll, MotionEvent.ACTION_UP, 10 + width / 4);
		ShadowLooper.idleMainLooper(); // the rebound's first step
		touch(pagerScroll, MotionEvent.ACTION_DOWN, 10); // a touch while it springs back does not drag
		touch(pagerScroll, MotionEvent.ACTION_MOVE, 10 + width / 4);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(width / 2, pager.getLayoutParams().height);
		// Exactly one pull and one let-go are recorded, so the touch made during the rebound
		// produced neither.
		assertEquals(java.util.Arrays.asList("pull", "letgo"), gestures);
		assertEquals(fitted, banner.getImageMatrix());
	}
}
