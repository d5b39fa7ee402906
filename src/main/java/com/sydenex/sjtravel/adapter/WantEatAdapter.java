/*
 * Renders each item map as a list row with a picture, name, want-to-eat count, price, description,
 * up to three labels, five star icons and a region line. The constructor measures the screen once,
 * and getView uses that width in each image request. The int type decides what the row's button
 * shows and does. Type 0 opens the comment screen, or the login screen when not logged in. Types 1
 * to 3 act as a toggle whose state is read from the application's cache map by item id. Turning
 * the toggle off changes EatFragment's static list and adapter directly, so those must already be
 * set up.
 */
package com.sydenex.sjtravel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.AddCommentActivity;
import com.sydenex.sjtravel.DataApplication;
import com.sydenex.sjtravel.EatFragment;
import com.sydenex.sjtravel.LoginActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.Starhandler;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class WantEatAdapter extends BaseAdapter {
	/**
	 * The caller's list is stored by reference, so changes made to it show on the next refresh.
	 */
	ArrayList<HashMap<String, Object>> listItems;
	private Activity activity;
	private Context context;
	private FinalBitmap fbBitmap;
	/**
	 * Screen size in pixels, filled in once by getScreen during construction.
	 */
	public int SCREEN_HEIGHT,SCREEN_WIDTH;
	/**
	 * 0 gives the evaluation button, 1 to 3 give the toggle, and any other value shows the head
	 * image and username instead.
	 */
	public int type;
	
	public WantEatAdapter(Context context,Activity activity,ArrayList<HashMap<String, Object>> list,int type){
		this.fbBitmap = FinalBitmap.create(context);
		fbBitmap.configLoadingImage(R.drawable.default1);
		fbBitmap.configLoadfailImage(R.drawable.default1);
		this.type = type;
		this.listItems = list;
		this.activity = activity;
		this.context = context;
		// Must run after activity is assigned, because getScreen reads the window manager from it.
		getScreen();
	}
	
	protected void getScreen() {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT =  display.getHeight();
	}
	
	@Override
	public int getCount() {
		return listItems.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> item = listItems.get(position);
	    // A new row is inflated on every call and convertView is not reused.
	    View view = activity.getLayoutInflater().inflate(R.layout.item_eat, null);
	    
		ImageView item_pic = (ImageView) view.findViewById(R.id.item_pic);
		if(item.containsKey("item_imgurl")){
			// A width of 1080 turns the stored URL u into "u@1080w_100q".
			fbBitmap.display(item_pic, String.format("%s@%dw_100q",
					item.get("item_imgurl").toString(), SCREEN_WIDTH));
		}
		
		final ImageView item_headimg = (ImageView) view.findViewById(R.id.item_headimg);
		TextView item_username = (TextView) view.findViewById(R.id.item_username);
		final ImageView click_sc = (ImageView) view.findViewById(R.id.click_sc);
		TextView item_name = (TextView) view.findViewById(R.id.item_name);
		TextView item_comment_count = (TextView) view.findViewById(R.id.item_comment_count);
		TextView item_price = (TextView) view.findViewById(R.id.item_price);
		TextView item_desc = (TextView) view.findViewById(R.id.item_desc);
		
		// item_name_dst wins only when present and non-empty; otherwise item_name must exist, or
		// toString throws on null.
		if(item.containsKey("item_name_dst")){
			if(!item.get("item_name_dst").toString().equals("")){
				item_name.setText(item.get("item_name_dst").toString());
			} else {
				item_name.setText(item.get("item_name").toString());
			}
		} else {
			item_name.setText(item.get("item_name").toString());
		}
		
		// wanteat_count is required; the click handler below can lower it.
		item_comment_count.setText(item.get("wanteat_count").toString()+"人想吃");
		
		View price_after = view.findViewById(R.id.price_after);
		if(item.containsKey("coupon")) {
			// The value must be a Boolean or the cast fails; the icon is only ever shown here,
			// never hidden.
			boolean coupon = (Boolean) item.get("coupon");
			if(coupon) {
				view.findViewById(R.id.coupon_icon).setVisibility(View.VISIBLE);
			}
		}
		
		// The price key is required; an empty string clears the text and hides price_after.
		if (!item.get("price").toString().equals("")) {
			item_price.setText("￥"+item.get("price").toString());
			price_after.setVisibility(View.VISIBLE);
		} else {
			item_price.setText("");
			price_after.setVisibility(View.GONE);
		}
		
		// When desc is present but empty, the row hides the description and never looks at
		// description.
		if (item.containsKey("desc")) {
			if(!item.get("desc").toString().equals("")){
				item_desc.setText(item.get("desc").toString());
				item_desc.setVisibility(View.VISIBLE);
			} else {
				item_desc.setVisibility(View.GONE);
			}
		} else {
			if(!item.get("description").toString().equals("")){
				item_desc.setText(item.get("description").toString());
				item_desc.setVisibility(View.VISIBLE);
			} else {
				item_desc.setVisibility(View.GONE);
			}
		}
		
		LinearLayout myLay = (LinearLayout) view.findViewById(R.id.label_container);
		myLay.removeAllViews();
		JSONArray jsonArray = new JSONArray();
		// Labels come from a ready JSONArray, or else from label split on four spaces; with
		// neither key the array stays empty and no labels are drawn.
		if (item.containsKey("item_label")) {
			jsonArray = (JSONArray) item.get("item_label");
		} else if(item.containsKey("label")){
			String[] splitLabels = item.get("label").toString().split("    ");
			for(int i=0;i<splitLabels.length;i++){
				jsonArray.put(splitLabels[i]);
			}
		}
		
		// show at most three labels
		int count;
		if(jsonArray.length()>3) 
		    count = 3;
		else
			count = jsonArray.length();
		
	    // The first label has no left margin and later ones get a 15 px gap; each of the three
	    // positions has its own background tint.
	    for (int index = 0; index < count; index++) {
	        TextView TV = new TextView(context);
	        TV.setTextSize(12);
	        TV.setTextColor(Color.parseColor("#949ea8"));
	        TV.setPadding(15,3,15,3);
	        TV.setMaxLines(1);
	        if(index == 0) {
	        	TV.setBackgroundColor(Color.rgb(245, 255, 245));
	        } else {
	        	LinearLayout.LayoutParams mLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	mLayoutParam.setMargins(15, 0, 0, 0);
	        	TV.setLayoutParams(mLayoutParam);
	        	if(index == 1) {
	        		TV.setBackgroundColor(Color.rgb(255, 245, 245));
	        	} else if(index == 2) {
	        		TV.setBackgroundColor(Color.rgb(245, 245, 255));
	        	}
	        }
	        try {
	        	// If reading a label fails, the error is logged and an empty label is still added.
	        	TV.setText(jsonArray.getString(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        myLay.addView(TV);
	    }
	    
	    if(type==0) {
	    	item_headimg.setVisibility(View.GONE);
	    	item_username.setVisibility(View.GONE);
	    	click_sc.setImageResource(R.drawable.evaluation);
	    } else {
	    	
	    	// A cache value of "1" for the item id marks the item as active.
	    	if(type==1||type==2||type==3) {
	    		
	    		DataApplication dataApplication = (DataApplication) activity
						.getApplication();
	    		
	    		if(dataApplication.getCacheMap().containsKey(item.get("item_id").toString())&&dataApplication.getCacheMap().get(item.get("item_id").toString()).equals("1")) {
	    			click_sc.setImageResource(R.drawable.click_eat_active);
	    		} else {
	    			click_sc.setImageResource(R.drawable.click_eat_normal);
	    		}
	    		item_headimg.setVisibility(View.GONE);
	    		item_username.setVisibility(View.GONE);
	    		
	    	} else {
	    		// For other types the button keeps the image set in the layout.
	    		item_headimg.setVisibility(View.VISIBLE);
		    	item_username.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    int target;
	    // The list is read at indexes 0 to 4, so it must hold at least five drawable ids;
	    // item_score must parse as a double.
	    ArrayList<Integer> stars = Starhandler.getStar(Double.parseDouble(item.get("item_score").toString()));
	    int[] realStars = { R.id.star1, R.id.star2, R.id.star3, R.id.star4,
				R.id.star5 };
		for (int i = 0; i < realStars.length; i++) {
			target = stars.get(i);
			ImageView starImageView = (ImageView) view
					.findViewById(realStars[i]);
			starImageView.setImageResource(target);
		}
		
		TextView item_distance = (TextView) view.findViewById(R.id.item_distance);
		// region and locality are both required and are joined with a full-width comma.
		item_distance.setText(item.get("region").toString()+"，"+item.get("locality").toString());
		
		click_sc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(type == 0) {
					
					// Login state is stored as the string "true".
					if(DingdingData.getData("isLogin", activity).equals("true")) {
						Intent intent = new Intent(activity, AddCommentActivity.class);
						intent.putExtra("type", "add");
						intent.putExtra("restaurant_id", item.get("item_id").toString());
						activity.startActivity(intent);
					} else {
						LoginActivity.actionLoginActivity(activity);
					}
					
				} else {
					
					DataApplication dataApplication = (DataApplication) activity
							.getApplication();
					if (dataApplication.getCacheMap().containsKey(
							item.get("item_id").toString())&&dataApplication.getCacheMap().get(
									item.get("item_id").toString()).equals("1")) {
						// Counts down in EatFragment.arrayList2 at this row's position, so that
						// list must line up with listItems index for index; after that the item
						// leaves the cache and the database and EatFragment's adapter is
						// refreshed.
						EatFragment.arrayList2.get(position).put(
								"wanteat_count",
								Integer.parseInt(EatFragment.arrayList2.get(position).get("wanteat_count").toString()) - 1);
						dataApplication.getCacheMap().remove(
								item.get("item_id").toString());
						
						click_sc.setImageResource(R.drawable.click_eat_normal);
						DBHandler.deleteCollection(item.get("item_id").toString(), activity);
						EatFragment.eatAdapter2.notifyDataSetChanged();
					} else {
						// For type 4 and above, tapping an inactive button does nothing.
						if(type==3||type==2||type==1) {
							click_sc.setImageResource(R.drawable.click_eat_active);
							DBHandler.insert(activity, item, 0);
							EatFragment.eatAdapter2.notifyDataSetChanged();
						}
					}
					
				}
				
			}
		});
		
		return view;
	}
}
