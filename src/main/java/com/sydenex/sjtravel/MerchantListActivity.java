/*
 * Shows a paged, filterable list of restaurants for the current city, with an area picker, a
 * dish-label picker, a price and sort filter panel, and pull-up paging. Each filter click updates
 * fields such as type, locality, distance, search_label, sort_key and the price bounds, then calls
 * showInfo or comfirmFilter. Those reset skip, rebuild the shared static restaurantList (sometimes
 * with a header row first) and call downloadResource or downloadCoorResource. The download methods
 * post the filter fields as JSON, append the parsed rows and refresh eatAdapter. onCreate must run
 * initData before bindClick and prepareClick, because both use views and fields that initData
 * sets.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.EatAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravel.view.LocationService;
import com.sydenex.sjtravelmodel.Merchant;
import com.sydenex.sjtravelmodel.Wanteat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MerchantListActivity extends Activity {

	/**
	 * Pull-to-refresh wrapper around listView1; its refresh listener loads the next page and each
	 * response handler ends the refresh.
	 */
	private PullToRefreshListView mPullRefreshListView1;
	private ListView listView1;
	/**
	 * Overlay panel for picking an area; it is shown and hidden by m_nearView, setUpFiter(1) and
	 * the area choices.
	 */
	private View include_area;
	/**
	 * Overlay panel for price and sort filters; while it is visible, the back and map buttons act
	 * as cancel and confirm.
	 */
	private View include_filter;
	/**
	 * Overlay panel toggled by m_sortView; choosing a dish label or tapping the panel itself hides
	 * it.
	 */
	private View include_sort;
	/**
	 * Header tab whose child 0 is a TextView; setUpFiter recolours it and swaps its right-hand
	 * arrow to show whether its panel is open.
	 */
	private LinearLayout m_sortView;
	private LinearLayout m_nearView;
	private LinearLayout m_filterView;

	/**
	 * Application object that supplies the city, its dishes, attractions and localities, and the
	 * nearby mode.
	 */
	private DataApplication dataApplication;

	/**
	 * Static, so the adapter and other screens share the same rows; onCreate clears it. A map with
	 * three keys (name, description, image) is a header card, an empty map is the row shown when
	 * the device city differs from the app city, and any other size is a merchant row.
	 */
	public static ArrayList<HashMap<String, Object>> restaurantList=new ArrayList<HashMap<String, Object>>();
	/**
	 * Static adapter over restaurantList; its type field picks the layout mode, set to 1, 2 or 3
	 * before each fresh load.
	 */
	public static EatAdapter eatAdapter;
	/**
	 * Holds the visible title at the moment NearByActivity is started.
	 */
	public static String TitleText="全部美食";

	/**
	 * Paging offset sent with each request: reset to 0 by every fresh query, raised by page_total
	 * on pull-up and lowered again if that pull-up fails.
	 */
	private int skip=0;
	/**
	 * Page size, 10 rows per request.
	 */
	private int page_total=10;
	/**
	 * Upper price bound, -1 when unset; set only when the filter panel is confirmed.
	 */
	private int price_high=-1;
	/**
	 * Lower price bound, -1 unless the top price option is confirmed, which makes it 1000.
	 */
	private int price_low=-1;
	private String region="";
	/**
	 * Score filter, -1 when unset; copied from tmp_score when the filter panel is confirmed.
	 */
	private int score=-1;
	/**
	 * Sort key sent to the server; set together with order_by from the parallel sort tables in
	 * bindClick.
	 */
	private String sort_key="default";
	/**
	 * Name of the chosen locality, empty when no locality is picked; the area, attraction and
	 * distance choices clear it.
	 */
	private String locality="";
	private String order_by="desc";
	private String search_key="";
	
	/**
	 * Position in the city dish array (type 1) or the attraction array (type 2); read from the
	 * intent and updated by label and attraction clicks.
	 */
	private int index;
	private String jd_str="";        
	private String search_label="";
	/**
	 * -1 unless given in the intent; together with in_local, a value of 1 makes prepareClick show
	 * the nearby title.
	 */
	public int entrance_code=-1;
	/**
	 * True only when the application's nearby type is "normal"; sent with every request.
	 */
	public boolean in_local=false;
	/**
	 * Title to restore when a panel closes, because opening the filter panel replaces the title.
	 */
	private String title_string_tmp="";
	/**
	 * Coordinates of the chosen attraction, sent only by downloadCoorResource.
	 */
	private double des_latitude;
	private double des_longitude;
	/**
	 * Query mode: 0 means the whole area, 1 means a dish label and 2 means around an attraction.
	 * It defaults to 1 when the intent has no extra, and area clicks change it.
	 */
	private int type;
	/**
	 * current_* hold the option view id picked in the filter panel; pre_* hold the last confirmed
	 * one, replayed when the panel is cancelled.
	 */
	private int current_price=R.id.price1;
	private int current_sort=R.id.default_sort;
	private int pre_price=R.id.price1;
	private int pre_sort=R.id.default_sort;
	/**
	 * Copy of the application's nearby type, read once in initData.
	 */
	private String nearby_type;
	/**
	 * Search radius in kilometres from distanceMap, -1.0 when unset.
	 */
	private Double distance=-1.0;
        
	/**
	 * Pending filter values picked in the panel but not yet confirmed; the map button copies them
	 * into score and the price bounds.
	 */
	private int tmp_score=-1;
	private int tmp_price=-1;
	/**
	 * Shown by a fresh load (type 0) and dismissed by both response handlers.
	 */
	public  ProgressHUD mProgressHUD;
	/**
	 * Holds a list so it can be passed as a single Serializable object.
	 */
	public class DataWrapper<T> implements Serializable {
		private ArrayList<T> items;
		public DataWrapper(ArrayList<T> data) {
			this.items = data;
		}
        
		public ArrayList<T> getItems() {
			return items;
		}
	}
      
@Override
    public void onCreate(Bundle savedInstanceState) {
        // restaurantList is static and may still hold rows from an earlier instance, so it is
        // cleared before initData builds the adapter over it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_list);
        restaurantList.clear();
        initData();
        bindClick();
        prepareClick();
    }
      
    /**
     * Sends the current filters to the restaurant filter endpoint and appends the returned rows to
     * restaurantList. A type of 0 means a fresh query: the list scrolls to the top and a progress HUD
     * is shown. Any other value is a pull-up page load. Appending rather than replacing relies on
     * the caller having already cleared the list or advanced skip.
     */
    public void downloadResource(int type) {
    	 if(type==0){
         	listView1.setSelection(0);
         	mProgressHUD= ProgressHUD.show(this, "", true, true,null);
         }
    	 // In recommend mode both coordinates are sent as -1 instead of the device location.
    	 double latitude,longitude;
         if(dataApplication.getNearby_type().equals("recommend"))
         {
        	   Log.e("download","recommend");
        	   latitude=-1;
        	   longitude=-1;
         }
         else
         {
        	 latitude=LocationService.latitude;
        	 longitude=LocationService.longitude;
         }
   	 	// The match array is always sent empty.
   	 	JSONArray match=new JSONArray();
   	 	// Merchant.filter_restaurant packs every filter field into the request body; any header
   	 	// row already in restaurantList stays at the top, because results are appended below it.
   	 	AsyncHttp.post(this,Merchant.filter_restaurant_interface_url,Merchant.filter_restaurant(search_key,search_label,skip, page_total,latitude,longitude, score, price_low, price_high, distance, sort_key, order_by, region, locality,match,entrance_code,in_local), "application/json",new BaseJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					Object errorResponse) {
				// Shows the network error view; setNoResult hides it again after the next
				// successful load.
				findViewById(R.id.no_net).setVisibility(View.VISIBLE);
				mProgressHUD.dismiss();
				// A failed pull-up ends its refresh and gives back the page it asked for.
				mPullRefreshListView1.onRefreshComplete();
				if(type!=0) skip=skip-page_total;
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, Object response) {
				// Wanteat.restaurant_list turns the raw JSON into row maps; the parsed response
				// object is not used.
				restaurantList.addAll(Wanteat.restaurant_list(rawJsonResponse));
				eatAdapter.notifyDataSetChanged();
				mPullRefreshListView1.onRefreshComplete();
				// Decides between the no-result view, the empty view and neither, based on the
				// rows now in the list.
				setNoResult();
				mProgressHUD.dismiss();
			}
			// Returns null, so the response and errorResponse arguments are always null and only
			// the raw strings carry data.
			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable { return null; }
		});
    }

    /**
     * Shows no_result when the only row is a header card: for example, a dish header plus zero
     * merchants gives size 1 with 3 keys. Otherwise it hides both message views and, when the list
     * is empty, sets the inflated no-result image as the list's empty view.
     */
    public void setNoResult()
    {
    	if(restaurantList.size()==1&&restaurantList.get(0).size()==3)
    	{
     	   findViewById(R.id.no_result).setVisibility(View.VISIBLE);
        }else{
     	   findViewById(R.id.no_net).setVisibility(View.GONE);
     	   findViewById(R.id.no_result).setVisibility(View.GONE);
     	   if(restaurantList.size()==0){
     		    ImageView emptyView = (ImageView)getLayoutInflater().inflate(R.layout.item_noresult,null);
     		    mPullRefreshListView1.setEmptyView(emptyView);
     	   }
        }
    }
    
    /**
     * Same flow as downloadResource, but posts to the coordinate search with des_latitude and
     * des_longitude added. It is used when type is 2, meaning results around a chosen attraction.
     */
    public void downloadCoorResource(int type) {
    	if(type==0){
         	listView1.setSelection(0);
         	mProgressHUD= ProgressHUD.show(this, "", true, true,null);
         }
    	 double latitude,longitude;
         if(dataApplication.getNearby_type().equals("recommend"))
         {
        	   Log.e("download","recommend");
        	   latitude=-1;
        	   longitude=-1;
         }
         else
         {
        	 latitude=LocationService.latitude;
        	 longitude=LocationService.longitude;
         }
   	 	JSONArray match=new JSONArray();
   	 	AsyncHttp.post(this,Merchant.coor_search_interface_url,Merchant.coor_filter_restaurant(search_key,search_label,skip, page_total,latitude,longitude, score, price_low, price_high, distance, sort_key, order_by, region, locality,match,des_latitude,des_longitude,entrance_code,in_local), "application/json",new BaseJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					Object errorResponse) {
				findViewById(R.id.no_net).setVisibility(View.VISIBLE);
				mProgressHUD.dismiss();
				mPullRefreshListView1.onRefreshComplete();
				// A failed pull-up gives back the page it asked for, so the next pull asks for the
				// same offset.
				if(type!=0) skip=skip-page_total;
				// The throwable is rethrown only so the catch can print its stack trace.
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, Object response) {
				restaurantList.addAll(Wanteat.restaurant_list(rawJsonResponse));
				eatAdapter.notifyDataSetChanged();
				mPullRefreshListView1.onRefreshComplete();
				setNoResult();
				mProgressHUD.dismiss();
			}
			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				return null;
			}
		});
    }

    /**
     * Restyles one header tab. 1 and 2 close or highlight the area tab, 3 and 4 the sort tab, and
     * 5 and 6 the filter tab. The closing codes 1 and 3 also hide their panels, while 5 and 6 only
     * change the filter tab's look. Values outside 1 to 6 do nothing.
     */
    public void setUpFiter(int t)
    {
        if(t==1)
        {
        	 TextView textView=(TextView)m_nearView.getChildAt(0);
     		 Drawable nav_up=getResources().getDrawable(R.drawable.filter_more);
     		 nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
     		 ((TextView)m_nearView.getChildAt(0)).setCompoundDrawables(null, null, nav_up, null);
        	 include_area.setVisibility(View.GONE);
             textView.setTextColor(Color.rgb(86, 94, 102));
        }

       	if(t==2)
       	{
       		 TextView textView=(TextView)m_nearView.getChildAt(0);
       		 textView.setTextColor(Color.rgb(245, 108, 60));
        	 Drawable nav_up=getResources().getDrawable(R.drawable.filter_more_active);
        	 nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
        	 textView.setCompoundDrawables(null, null, nav_up, null);
        }
        
        if(t==3)
        {
       		TextView textView=(TextView)m_sortView.getChildAt(0);
       		textView.setTextColor(Color.rgb(86, 94, 102));
       		Drawable nav_up=getResources().getDrawable(R.drawable.filter_more);
            nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
            include_sort.setVisibility(View.GONE);
            textView.setCompoundDrawables(null, null, nav_up, null);
        }
            
        if(t==4)
      	{
      		TextView textView=(TextView)m_sortView.getChildAt(0);
      		textView.setTextColor(Color.rgb(245, 108, 60));
      		Drawable nav_up=getResources().getDrawable(R.drawable.filter_more_active);
            nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
            textView.setCompoundDrawables(null, null, nav_up, null);
      	}

        if(t==5)
        {
        	TextView textView=(TextView)m_filterView.getChildAt(0);
        	textView.setTextColor(Color.rgb(86, 94, 102));
        	Drawable nav_up=getResources().getDrawable(R.drawable.filter_white);
            nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
            textView.setCompoundDrawables(null, null, nav_up, null);
        }
        if(t==6)
        {
        	TextView textView=(TextView)m_filterView.getChildAt(0);
        	textView.setTextColor(Color.rgb(245, 108, 60));
        	Drawable nav_up=getResources().getDrawable(R.drawable.filter_active);
            nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
            textView.setCompoundDrawables(null, null, nav_up, null);
        }
        
    }
   
    /**
     * Wires every header, panel and option click. m_nearView, m_sortView, m_filterView and
     * nearby_type must already be set by initData.
     */
    public void bindClick(){
    	include_area=findViewById(R.id.include_nearby);
		include_sort=findViewById(R.id.include_sort);
		include_filter=findViewById(R.id.include_filter);
		
    	// Tapping the area panel's backdrop closes it.
    	include_area.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v)
    		{
    			setUpFiter(1);
        		include_area.setVisibility(View.GONE);
    		}
    	});
    	
		// The empty listener makes the filter panel consume taps, so unlike the other two panels a
		// tap on it does not close it.
		include_filter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				
			}
		});
		
		include_sort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				setUpFiter(3);
				include_sort.setVisibility(View.GONE);
			}
		});

		
         // Back works in three levels: close an open area or sort panel, otherwise cancel an open
         // filter panel, otherwise finish the activity.
         findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
         	@Override
 			public void onClick(View v)
 			{
          		if(include_area.getVisibility()==View.VISIBLE||include_sort.getVisibility()==View.VISIBLE)
          		{
            		include_area.setVisibility(View.GONE);
            		include_filter.setVisibility(View.GONE);
              		setUpFiter(1);
              		setUpFiter(3);
            		TextView mTitleView=(TextView)findViewById(R.id.mTitle);
            		mTitleView.setText(title_string_tmp);
          		}else{
          			if(include_filter.getVisibility()==View.VISIBLE)
          			{
          				include_filter.setVisibility(View.GONE);
          				ImageView backView=(ImageView)findViewById(R.id.back);
          		        ImageView mapView=(ImageView)findViewById(R.id.map);
          		        backView.setImageResource(R.drawable.back);
          		        mapView.setImageResource(R.drawable.location_map);
          		        TextView mTitleView=(TextView)findViewById(R.id.mTitle);
	                    mTitleView.setText(title_string_tmp);
	                    // Replaying the last confirmed price and sort option clicks throws away
	                    // choices made in the panel since the last confirm.
	                    findViewById(pre_price).callOnClick();
	                    findViewById(pre_sort).callOnClick();
	                    // The filter tab stays highlighted unless the sort is "default" and there
	                    // is no price upper bound.
	                    if(sort_key.equals("default")&&price_high==-1)
	                    {
	                 	    setUpFiter(5);
	                    }else{
	                 	   setUpFiter(6);
	                    }
          			}else{
          				finish();
          			}
          		}
 			 }
         });
         
         // While the filter panel is open this button is the confirm action: it applies tmp_score
         // and tmp_price, restyles the filter tab, reloads through comfirmFilter and saves the
         // choices as pre_*. Otherwise it opens the map screen, but only if there are rows to
         // show.
         findViewById(R.id.map).setOnClickListener(new View.OnClickListener(){
          	@Override
  			public void onClick(View v)
  			{
          		if(include_filter.getVisibility()==View.VISIBLE)
          		{
          			ImageView backView=(ImageView)findViewById(R.id.back);
          	        ImageView mapView=(ImageView)findViewById(R.id.map);
          	        backView.setImageResource(R.drawable.back);
          	        mapView.setImageResource(R.drawable.location_map);
          			include_filter.setVisibility(View.GONE);
          			score=tmp_score;
              		// Example: tmp_price 10000 (top option) gives price_low 1000 and price_high
              		// 1000000; tmp_price 200 gives price_high 200 and price_low -1.
              		if(tmp_price>=10000)
              		{
          			    price_low=1000;
          			    price_high=1000000;
          			}else{
          			    price_high=tmp_price;
          			    price_low=-1;
          			}
          			
              		if(sort_key.equals("default")&&price_high==-1){
               		   setUpFiter(5);
                    }else{
              		   setUpFiter(6);
               	    }
              		TextView mTitleView=(TextView)findViewById(R.id.mTitle);
          			mTitleView.setText(title_string_tmp);
              		comfirmFilter();
              		
              		// Saved after confirming so a later cancel replays these choices.
              		pre_price=current_price;
              		pre_sort=current_sort;
          			
          		}else{
          			// Types 1 and 2 need at least two rows, since row 0 is usually their header
          			// card; other types need at least one row.
          			if(type==1||type==2)
          			{
          				if(restaurantList.size()>=2)
          				{
                            Intent intent =new Intent(MerchantListActivity.this,NearByActivity.class);
                            TextView mTitleView=(TextView)findViewById(R.id.mTitle);
            	            TitleText=mTitleView.getText().toString();
                            // SINGLE_TOP reuses NearByActivity if it is already on top instead of
                            // stacking another copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
          				}else{
          					 DingdingDialog.showToast(MerchantListActivity.this, "没有找到你想要的结果哦~");
          				}
                    }else{
                    	if(restaurantList.size()==0)
                    	{
                    		DingdingDialog.showToast(MerchantListActivity.this, "没有找到你想要的结果哦~");
                    	}else{
                    		Intent intent =new Intent(MerchantListActivity.this,NearByActivity.class);
                            TextView mTitleView=(TextView)findViewById(R.id.mTitle);
            	            TitleText=mTitleView.getText().toString();
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                    	}
                    }
          		}
  			 }
          });


		// Toggles the area panel and closes the sort and filter panels first, so only one panel is
		// open at a time.
		m_nearView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				 include_sort.setVisibility(View.GONE);
				 include_filter.setVisibility(View.GONE);
	    	     setUpFiter(3);
	    	     
				 if(include_area.getVisibility()==View.VISIBLE)
				 {
				     setUpFiter(1);
				 }else{
				     setUpFiter(2);
			    	 include_area.setVisibility(View.VISIBLE);
				 }
			}
		});
		
		// Opening the filter swaps the back and map icons so they read as cancel and confirm, and
		// closes the other panels. Tapping the tab again while the panel is open leaves it open.
		m_filterView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
		   	    ImageView backView=(ImageView)findViewById(R.id.back);
  		        ImageView mapView=(ImageView)findViewById(R.id.map);
  		        backView.setImageResource(R.drawable.error);
  		        mapView.setImageResource(R.drawable.right);
 			    include_area.setVisibility(View.GONE);
			    include_sort.setVisibility(View.GONE);
			    setUpFiter(1);
			    setUpFiter(3);
			    if(include_filter.getVisibility()!=View.VISIBLE)
			    {
			    	include_filter.setVisibility(View.VISIBLE);
			        TextView mTitleView=(TextView)findViewById(R.id.mTitle);
			        mTitleView.setText("筛选");
			    }
		     }
		  });
		
		
		// Toggles the sort panel and closes the other two; its tab styling uses codes 3 and 4.
		m_sortView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
		      include_filter.setVisibility(View.GONE);
			  include_area.setVisibility(View.GONE);
			  setUpFiter(1);
			  if(include_sort.getVisibility()==View.VISIBLE)
			  {
				  setUpFiter(3);
			  }else{
				  setUpFiter(4);
		    	  include_sort.setVisibility(View.VISIBLE);
			  }
		   }
		 });
		
      //初始化附近
        final LinearLayout nearby_filter=(LinearLayout)this.findViewById(R.id.nearby_filter);
        final View nearby_all=findViewById(R.id.nearby_all);
        final View nearby_fj=findViewById(R.id.nearby_fj);
        final View nearby_jd=findViewById(R.id.nearby_jd);
        final View nearby_qy=findViewById(R.id.nearby_qy);
        // Child i of nearby_filter selects list i: 0 shows nearby_all, 1 nearby_fj (distances), 2
        // nearby_jd (attractions) and 3 nearby_qy (localities). The chosen tab turns white and the
        // others grey.
        nearby_filter.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<nearby_filter.getChildCount();i++)
                {
                    if(i==0)
                    {
                        v.setBackgroundColor(Color.WHITE);
                    }else{
                        nearby_filter.getChildAt(i).setBackgroundColor(Color.rgb(242, 242, 242));
                    }
                }
                nearby_fj.setVisibility(View.GONE);
                nearby_jd.setVisibility(View.GONE);
                nearby_qy.setVisibility(View.GONE);
                nearby_all.setVisibility(View.VISIBLE);
            }
        });
        
        // In recommend mode no device location is sent, so the distance tab is hidden.
        if(nearby_type.equals("recommend"))
        {
     	    nearby_filter.getChildAt(1).setVisibility(View.GONE);
        }
        
        // The attraction tab is hidden when its list has fewer than 4 entries, and the locality
        // tab below under the same rule.
        if(((LinearLayout)nearby_jd).getChildCount()<4)
        {
     	   nearby_filter.getChildAt(2).setVisibility(View.GONE);
        }
        
        if(((LinearLayout)nearby_qy).getChildCount()<4)
        {
     	   nearby_filter.getChildAt(3).setVisibility(View.GONE);
        }
        
        nearby_filter.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<nearby_filter.getChildCount();i++)
                {
                    if(i==1)
                    {
                        v.setBackgroundColor(Color.WHITE);
                    }else{
                        nearby_filter.getChildAt(i).setBackgroundColor(Color.rgb(242, 242, 242));
                    }
                }
                nearby_all.setVisibility(View.GONE);
                nearby_jd.setVisibility(View.GONE);
                nearby_qy.setVisibility(View.GONE);
                nearby_fj.setVisibility(View.VISIBLE);
            }
        });


        nearby_filter.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<nearby_filter.getChildCount();i++)
                {
                    if(i==2)
                    {
                        v.setBackgroundColor(Color.WHITE);
                    }else{
                        nearby_filter.getChildAt(i).setBackgroundColor(Color.rgb(242, 242, 242));
                    }
                }
                nearby_all.setVisibility(View.GONE);
                nearby_fj.setVisibility(View.GONE);
                nearby_qy.setVisibility(View.GONE);
                nearby_jd.setVisibility(View.VISIBLE);
            }
        });

        nearby_filter.getChildAt(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<nearby_filter.getChildCount();i++)
                {
                    if(i==3)
                    {
                        v.setBackgroundColor(Color.WHITE);

                    }else{
                        nearby_filter.getChildAt(i).setBackgroundColor(Color.rgb(242, 242, 242));
                    }
                }
                nearby_all.setVisibility(View.GONE);
                nearby_fj.setVisibility(View.GONE);
                nearby_jd.setVisibility(View.GONE);
                nearby_qy.setVisibility(View.VISIBLE);
            }
        });
    	
		// Parallel arrays: each price view's tag is its index into prices, so price4 has tag 3 and
		// sets tmp_price to 500; -1 means any price.
		final int[] price_tags={R.id.price1,R.id.price2,R.id.price3,R.id.price4,R.id.price5,R.id.price6};
		final int[] prices={-1,100,200,500,1000,10000};
		for (int m=0;m<6;m++){
		  final View view = findViewById(price_tags[m]);
		  view.setTag(Integer.parseInt(""+m));
		  view.setOnClickListener(new View.OnClickListener(){
		      @Override
		      public void onClick(View v) {
		          // Only the pending value and the highlight change here; the price reaches the
		          // query when the map button confirms.
		          int k = (Integer) v.getTag();
		          tmp_price=prices[k];
		          for (int n=0;n<6;n++){
		               TextView textView=(TextView)findViewById(price_tags[n]);
		               if(n!=k){
		                   textView.setBackgroundResource(R.drawable.comment_opt_bg);
		                   textView.setTextColor(Color.rgb(148, 158, 168));
		               }else{
		                   textView.setBackgroundResource(R.drawable.comment_opt_active_bg);
		                   textView.setTextColor(Color.rgb(245, 108, 60));
		                   current_price=price_tags[n];
		               }
		           }
		       }
		     });
		}

		// Parallel tables indexed by the view tag: price_asc and price_desc share the key "price"
		// and differ only in order. For example, tag 4 gives "price" and "desc".
		final int[] sort_tags={R.id.default_sort,R.id.dis_sort,R.id.score_sort,R.id.price_asc,R.id.price_desc,R.id.wanteat_sort};
		final String[] sort_key_type={"default","distance","score","price","price","wanteat"};
		final String[] sort_des_type={"desc","asc","desc","asc","desc","desc"};
        for (int m=0;m<6;m++){
         final View view = findViewById(sort_tags[m]);
         view.setTag(Integer.parseInt(""+m));
         view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int k = (Integer) v.getTag();
                // Unlike price, the sort is written straight into the query fields, but it is sent
                // only on the next download; cancelling replays pre_sort to restore it.
                sort_key=sort_key_type[k];
                order_by=sort_des_type[k];
                for (int n=0;n<6;n++){
                    TextView textView=(TextView)findViewById(sort_tags[n]);
                    if(n!=k){
                        Drawable nav_up=v.getResources().getDrawable(R.drawable.check_normal);
                        nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
                        textView.setCompoundDrawables(nav_up, null, null, null);
                        textView.setTextColor(Color.rgb(86, 94, 102));
                    }else{
                    	Drawable nav_up=v.getResources().getDrawable(R.drawable.check_active);
                        nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
                        textView.setCompoundDrawables(nav_up, null, null, null);
                        textView.setTextColor(Color.rgb(245, 108, 60));
                        current_sort=sort_tags[n];
                    }
                    
                }
                
             }
         });
        }
	    
        // Reset replays the first price and sort options; nothing is sent until confirm.
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		findViewById(R.id.price1).callOnClick();
	    		findViewById(R.id.default_sort).callOnClick();
        	}
        });

        // Confirm delegates to the map button, which confirms because the filter panel is open at
        // this point.
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
        		findViewById(R.id.map).callOnClick();
        	}
        });
    }
    
    /**
     * Starts a fresh query after a filter change: skip is reset, row 0 is saved for types 0 to 2,
     * and the list is cleared. For types 1 and 2 a three-key header is put back (adapter type 3),
     * otherwise the adapter type becomes 2. Type 2 then uses the coordinate search and all other
     * types the plain filter. Example: type 2 with an attraction header keeps the header, sets
     * adapter type 3 and calls downloadCoorResource(0).
     */
    public void comfirmFilter(){
    	  skip=0;
    	  // Stays an empty map when the list is empty or type is not 0, 1 or 2.
    	  HashMap<String, Object> tmpHashMap=new HashMap<String, Object>();
    	  if(type==1||type==2||type==0)
    	  {
    		  if(restaurantList.size()!=0){
    	    	tmpHashMap=restaurantList.get(0);
    		  }
    	  }
    	  Log.e("confirm_array",restaurantList.toString());
    	  Log.e("confirm_tmp", tmpHashMap.toString());
    	  restaurantList.clear();
    	  listView1.setSelection(0);
    	  if(type==1)
          {
              if(tmpHashMap.size()==3)
              {
                restaurantList.add(tmpHashMap);
                eatAdapter.type=3;
              }else{
                eatAdapter.type=2;
              }
              downloadResource(0);
          }else if(type==2)
          {
              if(tmpHashMap.size()==3)
              {
                 restaurantList.add(tmpHashMap);
                 eatAdapter.type=3;
              }else{
                 eatAdapter.type=2;
              }
              downloadCoorResource(0);
          }else if(type==0){
        	  // For type 0 only the empty "not in this city" row is put back, under the same rule
        	  // as showInfo; a merchant row or a fresh empty map is not.
        	  if(tmpHashMap.size()==0&&!LocationService.city.equals(dataApplication.getCity())){
        		  restaurantList.add(tmpHashMap);
        	  }
              downloadResource(0);
         }else{
              downloadResource(0);
         }
    }
    
    /**
     * Greys every option in all four area lists so a caller can then highlight only its own
     * choice. Attraction and locality items are LinearLayouts with the text at child 0; in the
     * distance list only even-indexed children are text options.
     */
    public void resetButtonColor(){
    	TextView all_area=(TextView)findViewById(R.id.all_area);
    	LinearLayout nearby_jd=(LinearLayout)findViewById(R.id.nearby_jd);
    	LinearLayout nearby_fj=(LinearLayout)findViewById(R.id.nearby_fj);
    	LinearLayout nearby_qy=(LinearLayout)findViewById(R.id.nearby_qy);
    	all_area.setTextColor(Color.rgb(86, 94, 102));
    	for(int i=0;i<nearby_jd.getChildCount();i++){
    		LinearLayout linearLayout=(LinearLayout)nearby_jd.getChildAt(i);
    		TextView textView=(TextView)linearLayout.getChildAt(0);
    		textView.setTextColor(Color.rgb(86, 94, 102));
    	}
    	
    	for(int i=0;i<nearby_qy.getChildCount();i++){
        	LinearLayout linearLayout=(LinearLayout)nearby_qy.getChildAt(i);
        	TextView textView=(TextView)linearLayout.getChildAt(0);
        	textView.setTextColor(Color.rgb(86, 94, 102));
       }
    	
        for(int i=0;i<nearby_fj.getChildCount();i++){
          if(i%2==0){
        	TextView textView=(TextView)nearby_fj.getChildAt(i);
      	    textView.setTextColor(Color.rgb(86, 94, 102));
          }
        }
    }

    /**
     * Reads the intent extras and application data, builds the attraction, dish-label, distance
     * and locality lists with their click handlers, and sets up the list view and adapter. The
     * handlers capture attrs and the list layouts as finals.
     */
    public void initData() {
    	m_sortView=(LinearLayout)findViewById(R.id.m_sort);
    	m_nearView=(LinearLayout)findViewById(R.id.filter_nearby);
    	m_filterView=(LinearLayout)findViewById(R.id.m_filter);
    	dataApplication = (DataApplication)getApplication();
        final JSONArray attrs=dataApplication.getCityAttraction();
       	
        Intent intent =getIntent();
    	index=intent.getIntExtra("index", 0);
    	search_key=intent.getStringExtra("search_key");
    	search_label=intent.getStringExtra("search_label");
    	entrance_code=intent.getIntExtra("entrance_code",-1);
    	jd_str=intent.getStringExtra("jd_str");
    	Log.e("initData", String.format("%s;%s;%s",search_key,search_label,jd_str));
        // The query region is always the application's current city.
        region=dataApplication.getCity(); 
        type=intent.getIntExtra("type", 1);
        nearby_type=dataApplication.getNearby_type();
        if(nearby_type.equals("normal"))
        {
        	in_local=true;
        }
        final TextView all_area=(TextView)findViewById(R.id.all_area);
        all_area.setTextColor(Color.rgb(245, 108, 60));
        // "All area" clears locality and distance and switches to type 0, then reloads through
        // showInfo.
        all_area.setOnClickListener(new View.OnClickListener() {
        	 @Override
            public void onClick(View view) {
        		 resetButtonColor();
        		 all_area.setTextColor(Color.rgb(245, 108, 60));
        		 locality="";
        		 distance=-1.0;
        		 setUpFiter(1);
        		 TextView textView=(TextView)m_nearView.getChildAt(0);
        		 TextView textView1=(TextView)view.findViewById(R.id.all_area);
        		 textView.setText(textView1.getText());
        		 include_area.setVisibility(View.GONE);
        		 type=0;
        		 showInfo(attrs);
        	 }
         });
        final LinearLayout nearby_jd=(LinearLayout)this.findViewById(R.id.nearby_jd);
        // Builds one row per attraction; a row whose JSON cannot be read is skipped.
        for (int i=0;i<attrs.length();i++){
        	try {
                  JSONObject attr =attrs.getJSONObject(i);
                  LinearLayout linearLayout=(LinearLayout)getLayoutInflater().inflate(R.layout.item_filter_line, null);
                  TextView textView=(TextView)linearLayout.getChildAt(0);
                  textView.setTextColor(Color.rgb(86, 94, 102));
                  linearLayout.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                    	   resetButtonColor();
                    	   locality="";
                    	   distance=-1.0;
                    	   LinearLayout linearLayout=(LinearLayout)v;
                           TextView textView=(TextView)linearLayout.findViewById(R.id.m_title);
                           // The tag holds the attraction JSON with its "index" added below, so
                           // the click can recover the position, coordinates and name.
                           JSONObject des=(JSONObject)textView.getTag();
                       	   try {
								index=des.getInt("index");
	                           des_latitude=des.getJSONObject("poi").getDouble("latitude");
	                           des_longitude=des.getJSONObject("poi").getDouble("longitude");
	                           String s=des.getString("name");
							  for(int i=0;i<nearby_jd.getChildCount();i++)
	                          {
	                        	  LinearLayout itemLayout=(LinearLayout)nearby_jd.getChildAt(i);
	                        	  TextView textView1=(TextView)itemLayout.getChildAt(0);
	                      	      if(s.equals(textView1.getText().toString()))
	                      	      {
	                      	    	    textView1.setTextColor(Color.rgb(245, 108, 60));
	                      	      }else{
	                      	    	    textView1.setTextColor(Color.rgb(86, 94, 102));
	                      	      }
	                          }
	            			  // type becomes 2 only after every field reads; a JSON error falls
	            			  // back to the whole-area query, type 0.
	            			  type=2;
	            		   } catch (JSONException e) {
	            			   type=0;
						       e.printStackTrace();
	            		   }
						
                           setUpFiter(1);
                           String cur_text_string=(String) ((TextView)v.findViewById(R.id.m_title)).getText();
           	       		   // Names longer than 4 characters are cut to 3 plus "...": "ABCDE" shows
           	       		   // as "ABC...", while a 4-character name is shown whole.
           	       		   if(cur_text_string.length()>4){
           	       			   ((TextView)m_nearView.getChildAt(0)).setText(cur_text_string.substring(0,3)+"...");
           	       		   }else{
           	       			   ((TextView)m_nearView.getChildAt(0)).setText(((TextView)v.findViewById(R.id.m_title)).getText());
           	       		   }
                           include_area.setVisibility(View.GONE);
                           showInfo(attrs);
                       }
                  });
                  TextView textView1=(TextView)linearLayout.findViewById(R.id.m_title);
               	  // Puts the attraction's position into its JSON object so the click handler can
               	  // read it back from the tag.
               	  attr.put("index", i);
                  textView1.setTag(attr);
                  textView1.setText(attr.getString("name"));
                  nearby_jd.addView(linearLayout);
            } catch (JSONException e) {
              e.printStackTrace();
            }
        }
        // Builds the dish labels that prepareClick may later click, so it must run before
        // prepareClick.
        setLabels();
        final LinearLayout nearby_fj=(LinearLayout)findViewById(R.id.nearby_fj);
        // Maps each distance label's text to a radius in km; "默认" maps to -1.0 (no radius). A
        // label text missing from the map gets a null tag.
        final HashMap<String,Double> distanceMap=new HashMap<String,Double>(){{
            put("默认",-1.0);
            put("500m",0.5);
            put("1000m",1.0);
            put("2000m",2.0);
            put("5000m",5.0);
        }};
        
        int len = nearby_fj.getChildCount()+1;
        for (int i=0;i<len;i++){
        	 // Only even-indexed children are distance options; odd children are skipped.
        	 if(i%2==0){
        	    TextView textView=(TextView)nearby_fj.getChildAt(i);
        	    textView.setTextColor(Color.rgb(86, 94, 102));
        	    
        	    textView.setTag(distanceMap.get(textView.getText().toString()));
        	    
        	    
        	    textView.setOnClickListener(new View.OnClickListener(){
        	    	
        	    	@Override
        	    	public void onClick(View v) {
        	    		resetButtonColor();
        	    		// Picking a distance does not clear locality or change type; it restyles
        	    		// the list and reloads through showInfo.
        	    		distance=(Double)v.getTag();
            	        Log.e("click", "1");
                        for(int i=0;i<nearby_fj.getChildCount();i++){
                            if(i%2==0){
                            	TextView textView1 = (TextView)nearby_fj.getChildAt(i);
                            	if(((TextView)v).getText().toString().equals(textView1.getText().toString()))
                            	{
                            		textView1.setTextColor(Color.rgb(245, 108, 60));
                            	}else{
                            		textView1.setTextColor(Color.rgb(86, 94, 102));
                            	}
                            }
                        }
                        Log.e("click", "2");
                        setUpFiter(1);
                    	((TextView)m_nearView.getChildAt(0)).setText("附近");
                        include_area.setVisibility(View.GONE);
                        showInfo(attrs);
                    }
        	    });
        	 }
        }

        // Builds one row per locality name from the application.
        final JSONArray qyArray = dataApplication.getLocalitys();
        final LinearLayout nearby_qy = (LinearLayout) findViewById(R.id.nearby_qy);

        for (int i = 0; i < qyArray.length(); i++) {
            try {
                LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_filter_line, null);
                
        		TextView line_TextView = (TextView) linearLayout.getChildAt(0);
        		line_TextView.setTextColor(Color.rgb(86, 94, 102));
        		
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	resetButtonColor();
                    	distance=-1.0;
                    	LinearLayout linearLayout = (LinearLayout) v;
                        TextView textView1 = (TextView) linearLayout.findViewById(R.id.m_title);
                        locality=textView1.getText().toString();
                	    include_area.setVisibility(View.GONE);
                	    // Type 1 stays a dish query; types 0 and 2 become a whole-area query
                	    // filtered by locality, dropping the attraction point.
                	    if(type==1)
                	    {
                	    	type=1;
                	    }else if(type==2||type==0){
                	    	type=0;
                	    }
                	    // A three-key header at row 0 is dropped so the locality results are not
                	    // shown under it.
                	    if(restaurantList.size()!=0)
                	    {
                    		 if(restaurantList.get(0).size()==3)
                             {
                        		 restaurantList.remove(0);
                             }
                    	}
           	       		String cur_text_string=(String) ((TextView)v.findViewById(R.id.m_title)).getText();
           	       		if(cur_text_string.length()>4){
           	       			((TextView)m_nearView.getChildAt(0)).setText(cur_text_string.substring(0,3)+"...");
           	       		}else{
           	       			((TextView)m_nearView.getChildAt(0)).setText(((TextView)v.findViewById(R.id.m_title)).getText());
           	       		}
                        for(int i=0;i<nearby_qy.getChildCount();i++){
                        	LinearLayout itemLayout=(LinearLayout)nearby_qy.getChildAt(i);
                        	TextView textView=(TextView)itemLayout.getChildAt(0);
                        	if(locality.equals(textView.getText().toString()))
                        	{
                        		textView.setTextColor(Color.rgb(245, 108, 60));
                        	}else{
                        		textView.setTextColor(Color.rgb(86, 94, 102));
                        	}
                       }
                       setUpFiter(1);
                       showInfo(attrs);
                    }
                });
                TextView textView1 = (TextView) linearLayout.findViewById(R.id.m_title);
                textView1.setText(qyArray.getString(i));
                nearby_qy.addView(linearLayout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mPullRefreshListView1 =(PullToRefreshListView) findViewById(R.id.list_items1);
        eatAdapter=new EatAdapter(this,this,restaurantList,0);
   		listView1=mPullRefreshListView1.getRefreshableView();
        listView1.setAdapter(eatAdapter);
   		listView1.setDivider(null);
   		// PULL_FROM_END means only pulling up at the end of the list triggers a load, which
   		// fetches the next page.
   		mPullRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
   		mPullRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The offset is raised before the request; a failed request lowers it again.
				skip=skip+page_total;
				if(type==2)
				{
					downloadCoorResource(1);
				}else{
					downloadResource(1);
				}
			}
		});
   		
   		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position is offset by one from the index in restaurantList, so 1 is subtracted.
				// Header rows (three keys) and the empty city row (zero keys) do not open a detail
				// screen.
				HashMap<String, Object> hashMap=restaurantList.get(position-1);
				if(hashMap.size()!=3&&hashMap.size()!=0)
		        {
				    Intent intent =new Intent(MerchantListActivity.this,MerchantDetailActivity.class);
				    intent.putExtra("_id", hashMap.get("item_id").toString());
					intent.putExtra("_title", hashMap.get("item_name_dst").toString());
					startActivity(intent);
		        }
			}
         });
    }

    /**
     * Replays the click that matches the entry type so the first load goes through the normal
     * handlers: type 0 clicks all_area, type 1 clicks label child index+1 (child 0 is the "all"
     * label), and type 2 clicks attraction index and shows the attraction tab. It then sets the
     * title.
     */
    public void prepareClick(){
        LinearLayout nearby_filter=(LinearLayout)this.findViewById(R.id.nearby_filter);
    	LinearLayout nearby_jd=(LinearLayout)this.findViewById(R.id.nearby_jd);
    	TextView all_area=(TextView)findViewById(R.id.all_area);
    	LinearLayout label_view=(LinearLayout)findViewById(R.id.label_container);
        if(type==0){
        	Log.e("click",String.format("type==0%d", index));
        	all_area.callOnClick();
        }else if(type==1){
        	Log.e("click",String.format("type==1%d", index));
        	Log.e("size", String.format("%d", label_view.getChildCount()));
        	if(index<label_view.getChildCount()){
        	    label_view.getChildAt(index+1).callOnClick();
        	}
        }else if(type==2){
        	Log.e("click",String.format("type==2%d", index));
        	nearby_jd.getChildAt(index).callOnClick();
        	nearby_filter.getChildAt(2).callOnClick();
        }
        TextView mTitleView=(TextView)findViewById(R.id.mTitle);
        mTitleView.setTextColor(Color.rgb(47, 52, 56));
        if(search_key.equals(""))
        {
     	   mTitleView.setText("全部美食");
     	   title_string_tmp="全部美食";
        }else{
     	   // Search keys of 8 or more characters are cut to 7 plus "...": a 10-character key shows
     	   // its first 7 characters and "...".
     	   if(search_key.length()<8)
     	   {
     	      mTitleView.setText(search_key);
      	      title_string_tmp=search_key;
     	   }else{
     	      String cur_title=search_key.substring(0, 7);
     	      mTitleView.setText(cur_title+"...");
     	      title_string_tmp=cur_title+"...";
     	   }
        }
        
        // A nearby entry in local mode replaces the search title with the nearby title.
        if(entrance_code==1&&in_local){
        	mTitleView.setText("附近美食");
        }
    }

    /**
     * Resets skip, rebuilds restaurantList for the current type and starts a fresh load. Type 1
     * puts the header of dish index first, type 0 may add the empty city row, and type 2 puts the
     * header of attraction index first and sets the search point. On a JSON error in type 1 or 2,
     * no download starts.
     */
    public void showInfo(JSONArray attrs)
    {
     	TextView mTitleView=(TextView)findViewById(R.id.mTitle);
        skip=0;

      	if(type==1)
          {
      		  restaurantList.clear();

          	  mTitleView.setText("全部美食");
             title_string_tmp="全部美食";
             
          	  JSONArray dishes=dataApplication.getCityDish();
          	  HashMap<String, Object> hashMap=new HashMap<String, Object>();
      		  try {
      			// index must be a valid position in the city dish array; otherwise the
      			// JSONException skips the load.
      			JSONObject dish=dishes.getJSONObject(index);
      		    hashMap.put("name", dish.getString("name"));
      		    hashMap.put("description",dish.getString("description"));
      		    // Only the first image of the dish becomes the header image.
      		    hashMap.put("image",dish.getJSONArray("images").get(0).toString());
      		    restaurantList.add(hashMap);
      	    	eatAdapter.type=3;
      		    if(search_label.length()>4)
      		    {
      		        ((TextView)m_sortView.getChildAt(0)).setText(search_label.substring(0,3)+"...");
      		    }else{
      		        ((TextView)m_sortView.getChildAt(0)).setText(search_label);
      		    }
      		    downloadResource(0);
      		 } catch (JSONException e) {
      			 e.printStackTrace();
      		 }
          }else if(type==0){
        	  
        	  restaurantList.clear();
        	  
        	  if(search_key.equals("")){
        		  mTitleView.setText("全部美食");
        		  title_string_tmp="全部美食";
        	  }else{
        		  mTitleView.setText(search_key);
        		  title_string_tmp=search_key;
        	  }
        	  // When the device's located city differs from the app's city, an empty row goes
        	  // first; the item click ignores it and comfirmFilter keeps it under the same test.
        	  if(!LocationService.city.equals(dataApplication.getCity()))
              {
                   Log.e("cmp city ", "cmp city");
                   HashMap<String, Object> hashMap=new HashMap<String, Object>();
                   restaurantList.add(hashMap);
               }
        	  // Adapter type 1 is the whole-area layout, with no header card.
        	  eatAdapter.type=1;
              downloadResource(0);
          }else if(type==2){
        	try {
             restaurantList.clear();
             HashMap<String, Object> hashMap=new HashMap<String, Object>();
         	 JSONObject attr=attrs.getJSONObject(index);
             hashMap.put("name",attr.getString("name"));
             hashMap.put("description",attr.getString("description"));
             hashMap.put("image",attr.getJSONArray("images").get(0).toString());
             restaurantList.add(hashMap);
             eatAdapter.type=3;
             
             mTitleView.setText("全部美食");
             title_string_tmp="全部美食";
         	 String cur_title_string=attr.getString("name");
         	 if(cur_title_string.length()>4){
         		 ((TextView)m_nearView.getChildAt(0)).setText(cur_title_string.substring(0, 3)+"...");
         	 }else{
         		 ((TextView)m_nearView.getChildAt(0)).setText(cur_title_string);
         	 }
             des_latitude=attr.getJSONObject("poi").getDouble("latitude");
             des_longitude=attr.getJSONObject("poi").getDouble("longitude");
             downloadCoorResource(0);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

        // A non-empty search key always overrides the title set above, shortened with the same
        // 7-character rule as prepareClick.
        if(!search_key.equals(""))
        {
        	if(search_key.length()<8)
        	{
        	    mTitleView.setText(search_key);
         	    title_string_tmp=search_key;
        	}else{
         	    String cur_title=search_key.substring(0, 7);
         	    mTitleView.setText(cur_title+"...");
         	    title_string_tmp=cur_title+"...";
        	}
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       	 // The back key runs the back button's handler so open panels close before leaving; super
       	 // is skipped for this key, so the activity finishes only through that handler's last
       	 // branch.
       	 if (keyCode==KeyEvent.KEYCODE_BACK)
   	     {
       		 findViewById(R.id.back).callOnClick();
   	         return false;
   	     }
   	     return super.onKeyDown(keyCode, event);
	}

    /**
     * Builds the dish-label list: one leading "all" label tagged -1, then one label per city dish
     * tagged with its array index. A click puts that dish's header card at row 0 (or none for
     * "all"), sets search_label, recolours the labels and reloads through comfirmFilter.
     */
    public void setLabels(){
    	final LinearLayout label_layout=(LinearLayout)findViewById(R.id.label_container);
    	final JSONArray labels=dataApplication.getCityDish();
        dataApplication.getCityAttraction();
        for (int i=-1;i<labels.length();i++){
        	final LinearLayout linearLayout=(LinearLayout) getLayoutInflater().inflate(R.layout.item_filter_label, null);
    		linearLayout.setTag(i);
        	TextView labelView=(TextView)linearLayout.findViewById(R.id.filter_label);
        	try {
        		 if(i!=-1){
        			 Log.e("search_label", labels.getJSONObject(i).getString("name"));
                	 labelView.setText(labels.getJSONObject(i).getString("name"));
                	 // A label is highlighted when its name matches the search_label from the
                	 // intent.
                	 if(labels.getJSONObject(i).getString("name").equals(search_label))
                	 {
                		 labelView.setTextColor(Color.rgb(245, 108, 60));
                	 }
                 }else{
                	 labelView.setText("全部美食");
                	 labelView.setTextColor(Color.rgb(245, 108, 60));
                	 Log.e("search_label","equals empty");
                	 if(search_label.equals(""))
                	 {
                	     labelView.setTextColor(Color.rgb(245, 108, 60));
                	 }
                	 Log.e("search_label","equals empty??????????");
                }
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        	label_layout.addView(linearLayout);
        	if(i==-1)
        	{
        		((TextView)linearLayout.getChildAt(0)).setTextColor(Color.rgb(245, 108, 60));
        	}else{
        		((TextView)linearLayout.getChildAt(0)).setTextColor(Color.rgb(86, 94, 102));
        	}
        	linearLayout.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
        		 // Row 0 is dropped whatever it is; comfirmFilter later keeps the new row 0 only
        		 // if it is a three-key header and type is 1 or 2.
        		 if(restaurantList.size()!=0){
        	         restaurantList.remove(0);
        		 }
        		 try {
        			  JSONObject tmp=null;
        			  int t=(Integer)v.getTag();
        			  Log.e("linearLayout", String.format("%d",t)); 
	        		  if(t!=-1){
	        			  // Example: tag 2 reads labels[2] and inserts its name, description and
	        			  // first image as the header, with adapter type 3.
	        			  tmp=labels.getJSONObject(t);
		        		  HashMap<String, Object> hashMap=new HashMap<String, Object>();
		        		  hashMap.put("name", tmp.getString("name"));
		        		  hashMap.put("description",tmp.getString("description"));
		        		  hashMap.put("image",tmp.getJSONArray("images").get(0).toString());
		        		  restaurantList.add(0, hashMap);
		        		  search_label=tmp.getString("name");
		        		  // A dish list's header is rebuilt from index when an area is picked later.
		        		  if(type==1) index=t;
		        		  if(search_label.length()>4)
	       		     	  {
		        			  ((TextView)m_sortView.getChildAt(0)).setText(search_label.substring(0, 3)+"...");
		        		  }else{
		        			  ((TextView)m_sortView.getChildAt(0)).setText(search_label);
		       		     }
		        		  eatAdapter.type=3;
	        		  }else{
	        			  // The "all" label clears the label filter and switches the adapter to
	        			  // its no-header layout.
	        			  search_label="";
	        			  eatAdapter.type=1;
	        			  ((TextView)m_sortView.getChildAt(0)).setText("全部美食"); 
	        		  }
	        		  setUpFiter(3); 
	        		  include_sort.setVisibility(View.GONE);
	                  for(int i=0;i<label_layout.getChildCount();i++)
	                  {
	                	  LinearLayout linearLayout=(LinearLayout)label_layout.getChildAt(i);
	                	  TextView textView=(TextView)linearLayout.getChildAt(0);
	                	  // A null tmp means the "all" label was chosen, so only child 0 is
	                	  // highlighted; otherwise labels are matched by name.
	                	  if(tmp==null)
	                	  {
	                		  if(i==0)
	                		  {
	                			  textView.setTextColor(Color.rgb(245, 108, 60));
	                		  }else{
	                			  textView.setTextColor(Color.rgb(86, 94, 102));
	                		  }
	                	  }else{
	       	       			 if(tmp.getString("name").equals(textView.getText().toString()))
	       	       			 {
	       	       				textView.setTextColor(Color.rgb(245, 108, 60));
	       	       			 }else{
	       	       				textView.setTextColor(Color.rgb(86, 94, 102));
	       	       			 }
	                	  }
	       	          }
	        		  comfirmFilter();
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
                }
        	});
        }
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Analytics session tracking; each onResume call is paired with the onPause call below.
    	MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
