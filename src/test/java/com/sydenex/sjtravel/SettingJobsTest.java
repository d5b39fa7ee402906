/*
 * Robolectric tests for the settings screen and the screens it opens. Each test reaches them as a
 * user would: it launches the main activity, taps the Mine tab and then the settings row, and
 * builds every next activity from the intent the previous one recorded. Dialogs are read through
 * the single static field DingdingDialog.popWaitDialogWithBg, and toasts through
 * ShadowPhoneToast.latest. Work that finishes later is waited out with AppHost.idleUntil,
 * AppHost.idleFor or by idling the main looper. One test swaps a static URL on AppRecommend and
 * restores it in a finally block.
 */
package com.sydenex.sjtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.AppRecommend;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/**
	 * Refetched before every test, because the tests read and write preferences and files through
	 * this application.
	 */
	private Application app;

	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		AppHost.freshProcess();
	}

	// ---- 51 Settings ----

	@Test
	public void settingsShowAccountRowsOnlyWhenSignedIn() throws Exception {
		// Signed out, the general rows are visible but the two account rows are not.
		List<String> out = AppHost.visibleTexts(openSettings().getWindow().getDecorView());
		assertTrue(out.toString(), out.containsAll(Arrays.asList("消息推送", "清除缓存", "检查更新", "意见反馈",
				"给我们评分", "关于我们", "应用推荐", "分享给朋友")));
		assertFalse(out.contains("账号绑定"));
		assertFalse(out.contains("退出登录"));

		// Settings is opened again after signing in, because the rows are only checked when the
		// screen is built.
		MessageJobsTest.signIn(app, "u1001", "pass1001");
		List<String> in = AppHost.visibleTexts(openSettings().getWindow().getDecorView());
		assertTrue(in.toString(), in.containsAll(Arrays.asList("账号绑定", "QQ", "新浪微博", "微信", "退出登录")));
	}

	// ---- 52 Push on and off ----

	@Test
	public void pushSwitchSilencesAndRestoresNotifications() throws Exception {
		MessageJobsTest.signIn(app, "u1001", "pass1001");
		SettingActivity settings = openSettings();
		ImageView push = settings.findViewById(R.id.push_status);
		// The push preference starts as "open", and the switch image matches it.
		assertEquals("open", DingdingData.getData("push", app));
		assertEquals(R.drawable.push_inform_open, shadowOf(push.getDrawable()).getCreatedFromResId());

		// One click flips the stored preference and the drawable together; a push delivered while
		// it is "close" adds no notification.
		push.performClick();
		assertEquals("close", DingdingData.getData("push", app));
		assertEquals(R.drawable.push_inform_close, shadowOf(push.getDrawable()).getCreatedFromResId());
		MessageJobsTest.deliver(app, MessageJobsTest.push("关掉了"));
		assertEquals(0, MessageJobsTest.notifications().size());

		push.performClick();
		assertEquals("open", DingdingData.getData("push", app));
		MessageJobsTest.deliver(app, MessageJobsTest.push("又打开了"));
		// After a second click the preference is "open" again and the next push shows exactly one
		// notification.
		assertEquals(1, MessageJobsTest.notifications().size());
	}

	// ---- 53 Clear the cache ----

	@Test
	public void clearCacheEmptiesTheCacheFolderAfterConfirming() throws Exception {
		SettingActivity settings = openSettings();
		// A file is made inside the app's own cache folder so that its deletion can be seen.
		File cache = StorageUtils.getOwnCacheDirectory(app, "Sjtravel/Cache/");
		cache.mkdirs();
		File cached = new File(cache, "image");
		assertTrue(cached.createNewFile());

		settings.findViewById(R.id.set_cache_action).performClick();
		assertTrue(dialogTexts().containsAll(Arrays.asList("是否立即清除缓存数据？", "立即清除", "容我想想")));
		// The cancel button closes the prompt and leaves the file in place.
		dialog().findViewById(R.id.cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue("kept on 容我想想", cached.exists());

		settings.findViewById(R.id.set_cache_action).performClick();
		dialog().findViewById(R.id.accept).performClick();
		// Both clicks reach the same dialog before the looper runs. The test still expects one
		// clean outcome: the file is gone, the folder survives, and the latest toast is the
		// cleared message.
		dialog().findViewById(R.id.accept).performClick(); // a double tap before the first is handled
		ShadowLooper.idleMainLooper();
		assertFalse(cached.exists());
		// Only the folder's contents are removed; the folder itself stays.
		assertTrue(cache.exists());
		assertEquals("[缓存数据已清除]", ShadowPhoneToast.latest());
	}

	// ---- 54 Feedback ----

	@Test
	public void feedbackIsSentAndThanked() throws Exception {
		FeedbackActivity feedback = open(openSettings(), R.id.set_feedback_action, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback_content_edit_text)).setText("希望增加京都");
		// The content is six characters against a 500 limit, so the counter reads "6/500".
		assertEquals("6/500", text(feedback, R.id.feedback_font_count));
		((EditText) feedback.findViewById(R.id.feedback_contact_edit_text)).setText("u1001@example.com");
		feedback.findViewById(R.id.feedback_apply).performClick();
		waitForDialog("信息提交成功，感谢您的反馈");
		dialog().findViewById(R.id.single_accept).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackCountsOverflowAndChecksTextAndContact() throws Exception {
		FeedbackActivity feedback = open(openSettings(), R.id.set_feedback_action, FeedbackActivity.class);
		EditText content = feedback.findViewById(R.id.feedback_content_edit_text);
		feedback.findViewById(R.id.feedback_apply).performClick();
		// Submitting with empty content only raises a one-button prompt.
		assertTrue(dialogTexts().contains("啥内容也没写哦~亲"));
		dialog().findViewById(R.id.single_accept).performClick();

		// Builds 512 copies of one character; 512 - 500 = 12, so the counter shows the over-limit
		// text with 12.
		content.setText(new String(new char[512]).replace('\0', '好'));
		assertEquals("已超出12字", text(feedback, R.id.feedback_font_count));
		feedback.findViewById(R.id.feedback_apply).performClick();
		List<String> prompt = dialogTexts();
		// With no contact given, the first visible text of the prompt asks for one, and the prompt
		// offers two buttons.
		assertTrue(prompt.toString(), prompt.get(0).startsWith("留下联系方式才有机会获得我们的小礼物哦"));
		assertTrue(prompt.containsAll(Arrays.asList("继续提交", "返回编辑")));
		dialog().findViewById(R.id.cancel).performClick();
		// After the cancel choice, half a second of idling shows no wait dialog and the screen
		// stays open, so nothing was submitted.
		AppHost.idleFor(500);
		assertFalse("返回编辑 sends nothing", DingdingDialog.popWaitDialogWithBg.isShowing());
		assertFalse(feedback.isFinishing());
	}

	// ---- 55 Rate the app ----

	@Test
	public void rateOpensTheStoreOrSaysThereIsNone() throws Exception {
		SettingActivity settings = openSettings();
		// With activity checking on, starting an intent that no activity resolves throws, so with
		// no store installed the app shows its no-store prompt.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		settings.findViewById(R.id.set_appraise_action).performClick();
		assertTrue(dialogTexts().contains("检测不到可用应用商店"));
		dialog().findViewById(R.id.single_accept).performClick();

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		// Once a resolver is registered for the store URI, the same click starts an activity with
		// exactly that data.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, activity("com.example.store", "Store"));
		settings.findViewById(R.id.set_appraise_action).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
	}

	// ---- 56 About us ----

	@Test
	public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
		AboutUsActivity about = open(openSettings(), R.id.set_aboutus_action, AboutUsActivity.class);
		// The version line is read from the screen as the exact text expected.
		assertEquals("舌尖旅行Android版 - V1.1.0", text(about, R.id.app_version));
		about.findViewById(R.id.app_agreement).performClick();
		assertEquals(AgreementActivity.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- 57 Recommended apps ----

	@Test
	public void recommendedAppsOpenTheInstalledAppOrItsDownloadPage() throws Exception {
		// Installs a package with a launcher activity, so the recommended app with that package
		// counts as installed.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.translator";
		shadowOf(app.getPackageManager()).installPackage(installed);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.example.translator");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, activity("com.example.translator", "Main"));

		AppRecommendListActivity apps = open(openSettings(), R.id.set_apprecommend_action, AppRecommendListActivity.class);
		final ListView list = ((PullToRefreshListView) apps.findViewById(R.id.app_recommend_listview)).getRefreshableView();
		// Waits until the adapter reports 3 + 2 items, the count this test takes as the first
		// page.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 3 + 2);
		List<String> texts = AppHost.visibleTexts(list);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("旅行翻译助手", "拍照翻译菜单，支持日语与韩语。", "汇率换算")));

		// Counts the dialogs shown so far, so that only dialogs shown after the pull are searched.
		int shown = ShadowDialog.getShownDialogs().size();
		pullUp(apps.findViewById(R.id.app_recommend_listview));
		// the next page's spinner, not a dialog the home page behind may show meanwhile
		final Dialog nextPage = ShadowDialog.getShownDialogs().stream().skip(shown)
				.filter(d -> d instanceof ProgressHUD && ((ContextWrapper) d.getContext()).getBaseContext() == apps).findFirst().orElse(null);
		assertTrue(nextPage != null);
		AppHost.idleUntil(() -> !nextPage.isShowing());
		// The count is unchanged after the second page loads.
		assertEquals("the next page is empty", 3 + 2, list.getAdapter().getCount());

		// The second child shows the installed translator: its button carries the open drawable,
		// and a click starts that package.
		ImageView open = list.getChildAt(1).findViewById(R.id.app_recommend_button);
		assertEquals(R.drawable.app_open, shadowOf(open.getDrawable()).getCreatedFromResId());
		open.performClick();
		assertEquals("com.example.translator", shadowOf(apps).getNextStartedActivity().getComponent().getPackageName());

		// The third child is not installed: its button shows the download drawable, and a click
		// opens the link from the list in a browser view.
		ImageView download = list.getChildAt(2).findViewById(R.id.app_recommend_button);
		assertEquals(R.drawable.app_download, shadowOf(download.getDrawable()).getCreatedFromResId());
		download.performClick();
		Intent browser = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(AppHost.ROOT + "app.apk", browser.getDataString());

		// the translator's row scrolled away and handed back for the metro app, which has no package or link
		list.getAdapter().getView(3, list.getChildAt(1), list);
		assertEquals(R.drawable.app_download, shadowOf(open.getDrawable()).getCreatedFromResId());
		shadowOf(apps).clearNextStartedActivities();
		open.performClick();
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	@Test
	public void aFailedAppsPageClosesItsSpinnerAndComesAgainOnPull() throws Exception {
		// Saves the static list URL and points it at a path that does not exist; the finally block
		// puts it back so later tests get the real list.
		String url = AppRecommend.app_recommend_list_url;
		AppRecommend.app_recommend_list_url = AppHost.ROOT + "no/application/list.json";
		try {
			AppRecommendListActivity apps = open(openSettings(), R.id.set_apprecommend_action, AppRecommendListActivity.class);
			// The first load fails, and the test waits until the spinner is gone.
			AppHost.idleUntil(() -> !HomeRulesTest.spinning(apps));
			// a failed pull ends its refresh, so the next pull asks again
			pullUp(apps.findViewById(R.id.app_recommend_listview));
			AppHost.idleUntil(() -> !HomeRulesTest.spinning(apps));
			// Restores the URL before the third pull. That pull then yields the first page's
			// count, which shows the failed pulls did not advance the paging.
			AppRecommend.app_recommend_list_url = url;
			pullUp(apps.findViewById(R.id.app_recommend_listview));
			ListView list = ((PullToRefreshListView) apps.findViewById(R.id.app_recommend_listview)).getRefreshableView();
			AppHost.idleUntil(() -> !HomeRulesTest.spinning(apps));
			assertEquals("the first page, not the second", 3 + 2, list.getAdapter().getCount());
		} finally {
			AppRecommend.app_recommend_list_url = url;
		}
	}

	// ---- 58 Update check ----

	@Test
	public void updateCheckShowsTheDotAndOffersTheNewerVersion() throws Exception {
		final SettingActivity settings = openSettings();
		// Opening settings starts an update check; the test waits until the red dot becomes
		// visible.
		AppHost.idleUntil(() -> settings.findViewById(R.id.set_update_tip).getVisibility() == View.VISIBLE);
		settings.findViewById(R.id.set_update_action).performClick();
		waitForDialog("检测到舌尖旅行新版本[V1.4.0]\n新增大阪城市地图；优化想吃清单同步。\n是否立即升级？");
		dialog().findViewById(R.id.accept).performClick();
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		// Accepting the update opens the same download link as the recommended apps list.
		assertEquals(AppHost.ROOT + "app.apk", browser.getDataString());
	}

	@Test
	public void startupCheckOffersTheNewerVersionWithoutBlocking() throws Exception {
		// Sets the static MainActivity.checkBoolean before launching. The launch is then idled for
		// nine seconds, so work it schedules with delays can run.
		MainActivity.checkBoolean = true;
		MainActivity main = AppHost.launch();
		AppHost.idleFor(9000);
		waitForDialog("检测到舌尖旅行新版本[V1.4.0]\n新增大阪城市地图；优化想吃清单同步。\n是否立即升级？");
		dialog().findViewById(R.id.cancel).performClick();
		ShadowLooper.idleMainLooper();
		// Declining closes the dialog without starting anything or finishing the main screen.
		assertFalse(DingdingDialog.popWaitDialogWithBg.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void updateCheckWithoutNetworkSaysSoAndHidesTheDot() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SettingActivity settings = openSettings();
		ShadowLooper.idleMainLooper();
		// Offline, the dot stays hidden, and tapping the update row only shows the no-network
		// toast.
		assertEquals(View.GONE, settings.findViewById(R.id.set_update_tip).getVisibility());
		settings.findViewById(R.id.set_update_action).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[无法连接至网络]", ShadowPhoneToast.latest());
	}

	// ---- helpers ----

	/** Home → Mine tab → the settings row, as the user goes (with the extra the Mine tab gives). */
	private SettingActivity openSettings() {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.mine_pager).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.mine_setting_layout).performClick();
		// The Mine tab starts settings for a result, so its intent is read from the for-result
		// queue. Building settings from that intent keeps any extras it carries.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/**
	 * Clicks a row on the given screen, asserts that the started activity is the expected class,
	 * and builds that activity from the same intent before idling.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * Touches down at y 420 and moves up in 40 px steps from 380 to 20 (ten moves), then lifts at
	 * 20. This upward drag of 400 px at the view's horizontal centre is the gesture that loads the
	 * next page.
	 */
	private static void pullUp(View pull) {
		long t = SystemClock.uptimeMillis();
		int x = pull.getWidth() / 2;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 420, 0));
		for (int y = 380; y >= 20; y -= 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 20, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fails the test unless the shared dialog exists and is showing. Every dialog helper goes
	 * through this one static field, so only the dialog last stored there can be inspected.
	 */
	private static Dialog dialog() {
		Dialog dialog = DingdingDialog.popWaitDialogWithBg;
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	/**
	 * Idles until the shared dialog is showing and one of its visible texts equals the given text
	 * exactly.
	 */
	private static void waitForDialog(final String text) {
		AppHost.idleUntil(() -> DingdingDialog.popWaitDialogWithBg != null && DingdingDialog.popWaitDialogWithBg.isShowing()
				&& dialogTexts().contains(text));
	}

	private static List<String> dialogTexts() {
		return AppHost.visibleTexts(dialog().getWindow().getDecorView());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a resolve entry whose activity name is the package plus "." plus the name, for
	 * example "com.example.store.Store".
	 */
	private static ResolveInfo activity(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + "." + name;
		return info;
	}
}
