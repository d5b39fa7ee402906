/*
 * Shows a coupon handed over by the launching intent, filling three text views with its
 * description, numeric code and extra text. The back button closes the screen, and resume and
 * pause are reported to Umeng analytics.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class CouponActivity extends Activity{
	
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		activity = this;
		
		Intent intent = activity.getIntent();
		initView(intent);
		bindClick();
	}

	private void initView(Intent intent) {
		TextView descTextView = (TextView)findViewById(R.id.coupon_desc);
		TextView codeTextView = (TextView)findViewById(R.id.coupon_code);
		TextView otherTextView = (TextView)findViewById(R.id.coupon_other);
		
		descTextView.setText(intent.getStringExtra("desc"));
		// The code is read as an int with default 0, so an intent without it shows "0"; appending
		// "" turns the number into text.
		codeTextView.setText(intent.getIntExtra("code", 0)+"");
		otherTextView.setText(intent.getStringExtra("other"));
	}

	private void bindClick() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
