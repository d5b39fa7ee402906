/*
 * Shows the text passed in the desc extra, with a back image that closes the screen.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RestDescDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_desc_detail);
		String desc = getIntent().getStringExtra("desc");
		TextView textView = (TextView)findViewById(R.id.desc);
		// Two tabs indent the first line; without a desc extra, the text reads the word null after
		// them.
		textView.setText("\t\t"+desc);
		ImageView imgView = (ImageView)findViewById(R.id.back);
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
