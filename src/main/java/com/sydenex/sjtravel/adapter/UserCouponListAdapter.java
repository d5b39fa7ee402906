/*
 * Binds a list of coupon JSON objects to rows of R.layout.item_coupon, setting only each coupon's
 * description text. Rows are reused when the list view passes back a converted view.
 */
package com.sydenex.sjtravel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydenex.sjtravel.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UserCouponListAdapter extends BaseAdapter {

    private Activity activity;
    ArrayList<JSONObject> listItems;
    public int SCREEN_WIDTH;
    public int SCREEN_HEIGHT;
    public int type;
   
    public UserCouponListAdapter(Context context,Activity activity,ArrayList<JSONObject> listItems) {
    	
        this.listItems = listItems;
        this.activity = activity;
        // getScreen reads the window through activity, so activity must be assigned before this
        // call.
        getScreen() ;
    }

    protected void getScreen() {

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        SCREEN_WIDTH = display.getWidth();
        SCREEN_HEIGHT = display.getHeight();
    }


   
    @Override
    public int getCount() {
    	// Logs the size at error level each time the list view asks for the count.
    	Log.e("count",listItems.size()+"");
        return  listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	JSONObject jsonObject = listItems.get(position);

    	// A recycled row is reused as is; only the description is written below.
    	if (convertView == null)
    		convertView = activity.getLayoutInflater().inflate(
    				R.layout.item_coupon, null);
    	
		
	     //优惠券描述
	    
	    TextView counpon_desc = (TextView) convertView.findViewById(R.id.counpon_desc);
	    try {
	    	// A missing description key throws, and the row keeps the text from its previous use.
	    	counpon_desc.setText(jsonObject.getString("description"));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
        return convertView;
    }
}
