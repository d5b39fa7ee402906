/*
 * Shows the about screen: it fills the version label from DingdingUtil.checkVersion, wires the
 * back and agreement buttons, and reports resume and pause to the MobclickAgent analytics agent.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DingdingUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends Activity {

	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);

		// Kept so the anonymous click listeners can start AgreementActivity from this activity.
		activity = this;

		initView();
		bindClick();
	}

	/**
	 * 初始化view
	 */
	private void initView() {

		{ // 检查版本号
			String version = DingdingUtil.checkVersion(getApplicationContext());
			// Only a non-empty version string replaces the label text; otherwise the layout's own
			// text stays.
			if (!version.equals("")) {

				((TextView) findViewById(R.id.app_version)).setText("舌尖旅行Android版 - V" + version);
			}
		}
	}

	/**
	 * bind click
	 */
	private void bindClick() {

		/**
		 * 返回按钮
		 */
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		/**
		 * 服务协议
		 */
		findViewById(R.id.app_agreement).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AgreementActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * on resume, umeng
	 */
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in matching lifecycle callbacks, so each
		// resume here is followed by a pause report.
		MobclickAgent.onResume(this);
	}

	/**
	 * on pause, umeng
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
