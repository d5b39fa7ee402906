/*
 * Shows the tips from DataApplication as rows of key and value. onCreate sets the layout and calls
 * initView. initView walks every object in the tips array and adds one item_tip row per key to
 * tips_container, then binds the back view to finish. A JSONException stops the walk and is only
 * printed, so rows added before it stay on screen.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class TipsActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        
        try {
			initView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void initView() throws JSONException {
    	LinearLayout linearLayout = (LinearLayout)findViewById(R.id.tips_container);
    	DataApplication dataApplication = (DataApplication) getApplication();
    	
    	JSONArray jsonArray = dataApplication.getTips();

    	// Each array element can hold several keys and each key gets its own row, so an element
    	// with keys "a" and "b" yields two rows.
    	for (int i=0; i<jsonArray.length(); i++) {
    		JSONObject jsonObject = jsonArray.getJSONObject(i);
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()){
                // Inflated with no parent, so the item root's XML layout params are dropped and
                // addView applies LinearLayout defaults; this is what the InflateParams
                // suppression covers.
                LinearLayout viewItem = (LinearLayout)getLayoutInflater().inflate(R.layout.item_tip, null);
                TextView tip_key = (TextView)viewItem.findViewById(R.id.tip_key);
                TextView tip_value = (TextView)viewItem.findViewById(R.id.tip_value);
         
                String key = keys.next().toString();
                tip_key.setText(key);
                Log.e("key", key);
                tip_value.setText(jsonArray.getJSONObject(i).getString(key));
                linearLayout.addView(viewItem);
            }
         }
    	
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
	    // Paired with onPause below so the Umeng analytics agent records when this screen is in
	    // the foreground.
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
