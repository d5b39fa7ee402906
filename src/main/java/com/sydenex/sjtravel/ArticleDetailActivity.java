/*
 * Shows one article page in a WebView and offers a share sheet at the bottom of the screen.
 * onCreate copies the id, title, abstract and cover extras into fields, sets up the shared Share
 * helper and loads the page. ShowShare later reads those same fields to build each share.
 * onNewIntent hands each later intent to the same helper, so mShare must be set in onCreate before
 * any of these run.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravelmodel.Common;
import com.sydenex.sjtravelmodel.Share;
import com.umeng.analytics.MobclickAgent;

/**
 * One travel article: the page Common.ARTICLE_URL + article_id under its title. The share sheet
 * sends the title, abstract, page link and cover thumbnail to Weibo or WeChat.
 */
public class ArticleDetailActivity extends Activity {

	/**
	 * Set once in onCreate; the share clicks and onNewIntent both use it without a null check.
	 */
	private Share mShare;
	private String article_id;
	/**
	 * These three are passed to the share helpers as read from the intent, so a missing extra
	 * reaches them as null.
	 */
	private String title;
	private String description;
	private String cover;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);

		Intent intent = getIntent();
		article_id = intent.getStringExtra("article_id");
		title = intent.getStringExtra("article_title");
		description = intent.getStringExtra("abstract");
		cover = intent.getStringExtra("cover");

		mShare = Share.getShare();
		mShare.initShare(getApplicationContext());
		// The launching intent goes to the helper too, the same call that onNewIntent makes for
		// each later intent.
		mShare.setHandleWeiboResponse(intent);

		((TextView) findViewById(R.id.article_title)).setText(title);
		WebView webView = (WebView) findViewById(R.id.webview);
		// JavaScript is turned on for the article page; the SuppressLint annotation on onCreate
		// covers this call.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links inside the article open here rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Common.ARTICLE_URL + article_id);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowShare();
			}
		});
	}

	/**
	 * The share_view sheet at the bottom of the screen, as MerchantDetailActivity shows it. Share
	 * has no QQ helper, so the QQ entry is hidden.
	 */
	@SuppressLint("InflateParams")
	private void ShowShare() {
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.share_view, null);
		// The sheet gets the whole display as its minimum size, and a click on share_container,
		// handled below, closes it without sharing.
		dialogView.setMinimumWidth(display.getWidth());
		dialogView.setMinimumHeight(display.getHeight());
		dialogView.findViewById(R.id.share_qq).setVisibility(View.GONE);

		final Dialog dialog = new Dialog(this, R.style.processDialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialog_animation);

		// This is the same URL the WebView loaded, so the shared link matches the page on screen.
		final String url = Common.ARTICLE_URL + article_id;
		// The helpers download the thumbnail, so they run off the main thread.
		dialogView.findViewById(R.id.share_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet is dismissed before the thread starts, so it closes at once whatever
				// the helper then does.
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						mShare.ShareWB(ArticleDetailActivity.this, title, description, url, cover);
					}
				}).start();
			}
		});
		dialogView.findViewById(R.id.wx_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						mShare.ShareWXFriends(ArticleDetailActivity.this, title, description, url, cover);
					}
				}).start();
			}
		});
		dialogView.findViewById(R.id.share_wxfd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						mShare.ShareWXQuan(ArticleDetailActivity.this, title, description, url, cover);
					}
				}).start();
			}
		});
		dialogView.findViewById(R.id.share_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		window.setContentView(dialogView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Weibo hands the share result back through a new intent.
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this newest intent instead of the
		// launching one.
		setIntent(intent);
		mShare.setHandleWeiboResponse(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
