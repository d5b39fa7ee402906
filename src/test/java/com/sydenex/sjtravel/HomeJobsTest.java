package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–11: start and tabs, home page, banner, search, Eat and Mine tabs, city, tips, more, city map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeJobsTest.DeviceToast.class)
public class HomeJobsTest {

	/**
	 * A toast as a targetSdk 22 app gets it on a device: makeText accepts null text and the toast has
	 * its LinearLayout view (Robolectric's throws on null text and gives no view). The app's own
	 * toasts (DingdingDialog.showToast) rely on both.
	 */
	@Implements(Toast.class)
	public static class DeviceToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = new Toast(context);
			toast.setDuration(duration);
			LinearLayout view = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			view.addView(message);
			toast.setView(view);
			return toast;
		}
	}

	static final double OSAKA_LAT = 34.6937, OSAKA_LNG = 135.5023;

	/** The app's statics as a fresh process has them (they outlive a test in this JVM). */
	static void freshProcess() {
		DingdingData.sharedPreferences = null;
		MainActivity.city = "";
		MainActivity.firstinBoolean = true;
		MainActivity.checkBoolean = false; // the startup re-login and update check are other jobs
		SearchFragment.city = "";
		SearchFragment.inSearchView = false;
		EatFragment.isLoad = 0;
		EatFragment.skip1 = 0;
		EatFragment.skip2 = 0;
		EatFragment.arrayList1.clear();
		EatFragment.arrayList2.clear();
		LocationService.city = "";
		LocationService.city_id = "";
		LocationService.cityJsonObject = null;
		LocationService.request_status = false;
		LocationService.location_status = false;
		LocationService.latitude = 0;
		LocationService.longitude = 0;
	}

	@Before
	public void setUp() {
		freshProcess();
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
		return (T) Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** The open message dialog's texts. */
	static List<String> dialog() {
		Dialog dialog = DingdingDialog.popWaitDialogWithBg;
		assertTrue(dialog != null && dialog.isShowing());
		return texts(dialog.getWindow().getDecorView());
	}

	/** Signs u1001 in as the app's login does: the U2 reply is stored with writeUserInfo and as "userinfo". */
	static void signIn(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.ROOT + "user/login.json").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("user_id", user).put("password", password).toString()
				.getBytes(StandardCharsets.UTF_8));
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		Activity any = Robolectric.buildActivity(Activity.class).get();
		DingdingData.writeUserInfo(any, new JSONObject(body));
		DingdingData.writeData("userinfo", body);
	}

	@Test
	public void job01_tabsSwitchAndBackAsksForASecondPress() {
		MainActivity activity = home("东京塔");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		int[] tabs = { R.id.search_pager, R.id.eat_pager, R.id.mine_pager, R.id.index_pager };
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			AppHost.idleFor(200);
			assertEquals(pages[i], pager.getCurrentItem());
			assertEquals(Color.rgb(235, 83, 41), ((TextView) activity.findViewById(tabs[i])).getCurrentTextColor());
		}
		activity.onKeyDown(4, new android.view.KeyEvent(0, 4));
		assertTrue(toast(), toast().contains("再按一次返回键退出"));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void job02_homeShowsTheCityAndADishOpensItsRestaurants() {
		MainActivity activity = home("东京塔");
		List<String> shown = texts(page(activity, 0));
		for (String text : new String[] { "东京", "晴 22℃", "寿司", "拉面", "天妇罗", "和牛", "东京塔", "地铁" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		activity.findViewById(R.id.food_img2).performClick();
		Intent intent = started(activity, MerchantListActivity.class);
		assertEquals("拉面", intent.getStringExtra("search_label"));
	}

	@Test
	public void job03_bannerTapOpensItsPage() {
		MainActivity activity = home("东京塔");
		final View banner = activity.findViewById(R.id.ad_view);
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
		assertTrue(SearchFragment.inSearchView);
		EditText box = (EditText) search.findViewById(R.id.search_edit_text);
		box.setText("拉面");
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
		AppHost.idleUntil(() -> EatFragment.listView2.getChildCount() > 1);
		assertEquals("我想吃(0)", ((TextView) eat.findViewById(R.id.label1)).getText().toString());
		assertEquals(8, EatFragment.arrayList2.size());
		List<String> rows = texts(EatFragment.listView2);
		assertTrue(rows.toString(), rows.toString().contains("人想吃"));
	}
}
