package com.sydenex.sjtravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sydenex.sjtravelmodel.Common;
import com.umeng.analytics.MobclickAgent;

/**
 * A web page under a title bar: the "url" extra (a home banner's page), or without it the
 * service agreement of the app's site. The title bar shows the page's own title once loaded.
 */
public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		String url = getIntent().getStringExtra("url");
		// A missing or empty "url" extra falls back to the agreement page on the app's site.
		if (url == null || url.equals("")) {
			url = Common.HOST + "agreement.html";
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps links inside this WebView instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Null or empty titles are ignored, so the bar keeps its layout text until the
				// page names itself.
				if (title != null && !title.equals("")) {
					((TextView) findViewById(R.id.agreement_title)).setText(title);
				}
			}
		});
		webView.loadUrl(url);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
