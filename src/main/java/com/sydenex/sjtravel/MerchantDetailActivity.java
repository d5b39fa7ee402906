/*
 * Shows the detail screen for one restaurant, identified by the "_id" extra. onCreate either posts
 * to the detail endpoint through GetRestInfo or, when offline, reads a cached .dat file; both hand
 * the raw JSON string to DataInit. DataInit parses that string into rest_info and builds each
 * section in a fixed order. The image strip asks for more pages through GetRestImages when dragged
 * to its end, and GetNearByRests pages nearby restaurants in the same way, using skip counters,
 * loading flags and maps from view hash codes to list positions. A scroll touch listener fades
 * header layers by scroll offset, and onClick sends taps to the map, dialer, comments, tip and
 * hours toggles, coupon and "want eat" handling; most of these read rest_info, which stays null
 * until DataInit has run.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.FileHandler;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.AccessTokenKeeper;
import com.sydenex.sjtravelmodel.Common;
import com.sydenex.sjtravelmodel.Merchant;
import com.sydenex.sjtravelmodel.Share;
import com.sydenex.sjtravelmodel.Wanteat;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantDetailActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,IWeiboHandler.Response{
	

	/**
	 * Weibo share API used by sendMultiMessage to send the built request.
	 */
	private IWeiboShareAPI mWeiboShareAPI;
	/**
	 * Restaurant id read from the "_id" extra; it names the offline cache file, goes into every
	 * request body and is the key in the application's want-eat cache map.
	 */
	private String rest_id = null;//餐厅id
	/**
	 * Set from the first coupon in CouponViewInit and passed to CouponDetail; stays null when the
	 * restaurant has no coupon.
	 */
	private String coupon_id = null;//优惠卷
	private String _id = null;//餐厅id
	/**
	 * Raw detail JSON kept so WantEatClick can store the full record in the database through
	 * Wanteat.restaurant_info.
	 */
	private String _rest_info = "";//餐厅json
	private ProgressHUD progresshud = null;
	private Activity activity = this;
	/**
	 * Map built by Merchant.restaurant_infoMap; null until DataInit runs, and every section
	 * builder, OpenMap and the share handlers read from it.
	 */
	private HashMap<String,Object> rest_info = null;//餐厅信息
	private JSONArray coupon = null;
	/**
	 * Keys are String.valueOf(view.hashCode()) of each thumbnail view, values are Integer
	 * positions in images_list; the thumbnail click listener uses it to find which image was
	 * tapped.
	 */
	private HashMap<String,Object> imgs_index = new HashMap<String,Object>();//图片内存和图片索引的的映射关系
	/**
	 * Same scheme as imgs_index, but mapping nearby restaurant views to positions in
	 * nearby_rests_list.
	 */
	private HashMap<String,Object> nearby_rests_index = new HashMap<String,Object>();//邻近餐厅内存和图片索引的的映射关系
	/**
	 * Maps server icon names to drawable resource ids; filled in onCreate and read by
	 * RestLabelInit and RestTipInit.
	 */
	private HashMap<String,Object> icon_index = new HashMap<String,Object>();//label内存和图片索引的的映射关系
	
	/**
	 * Number of images already requested and shown; grows by each batch length in
	 * ImagesScollViewLoad and is sent as nToSkip for the next page.
	 */
	private int img_nToSkip = 0;//当前位置
	/**
	 * Page size sent as nToReturn when fetching more images.
	 */
	private int img_nToReturn = 5;//每次加载条目
	/**
	 * Total image count from the detail response; the strip stops asking for pages once
	 * img_nToSkip reaches it, and picture screens receive it as "count".
	 */
	private int img_total = 0;//图片总量
	
	/**
	 * Nearby restaurants already loaded; advanced in NearbyRestsScollViewLoad and sent as the skip
	 * value by GetNearByRests.
	 */
	private int nyr_nToSkip = 0;//当前位置
	private int nyr_nToReturn = 5;//每次加载条目
	/**
	 * Total nearby restaurants reported by the detail response.
	 */
	private int nyr_total = 0;//数量
	
	/**
	 * Comment count shown in the "all comments" label; set in CommentInit and raised by one in
	 * CommentUpdate.
	 */
	private int comment_total = 0; //评论数量
	
	/**
	 * True while an image page request is in flight, so repeated drag events do not start
	 * duplicate requests.
	 */
	private boolean img_loading = false;//正在加载数据
	/**
	 * Same in-flight guard for nearby restaurant pages.
	 */
	private boolean nry_loading = false;//正在加载数据
	
	/**
	 * First comment of the detail response, rendered as the preview in CommentInit.
	 */
	private JSONObject comment ;//最新评论
	private ViewPager imagesVP = null;
	private ArrayList<JSONObject> images_list = new ArrayList<JSONObject>();//餐厅图片集合
	private ArrayList<JSONObject> nearby_rests_list = new ArrayList<JSONObject>();//临近餐厅集合
	/**
	 * Every tip row view in server order; rows from index 4 on are the ones hidden and shown by
	 * the tips toggle.
	 */
	private ArrayList<View> tips_list = new ArrayList<View>();

	/**
	 * Activity reference passed to the Weibo and WeChat share calls made from background threads.
	 */
	private Activity mActivity;
	private Share mShare;
	private Tencent mTencent;
	private FinalBitmap fbBitmap;
	
	/**
	 * Bottom slice of the blurred header image, as tall as the title bar; null until the header
	 * image finishes loading, and both scroll handlers only use it when non-null.
	 */
	private Bitmap Title_bg = null;//标题栏背景
	/**
	 * True while Title_bg is shown in title_img, so the bitmap is set once per crossing rather
	 * than on every scroll event.
	 */
	private boolean title_bg_state = false;//是否含有标题栏bg
	
	/**
	 * Direction of the last want-eat toggle, set by WantEatClick.
	 */
	private boolean wanteat_state = false;
	/**
	 * True while tips beyond the fourth are hidden.
	 */
	private boolean tip_pack_up = true;
	/**
	 * Shown want-eat count; starts at 0, becomes 1 in BaseInforInit when the restaurant is already
	 * in the cache map, and WantEatClick moves it by one each tap, e.g. 1 then tap gives 0.
	 */
	private int wanteat_count = 0;
	/**
	 * True while the business hours text is collapsed to one line.
	 */
	private boolean bh_pack_up = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
	        // Any exception while inflating the layout ends the process with System.exit(0) rather
	        // than leaving the screen half built.
	        setContentView(R.layout.activity_merchant_detail);
        } catch (Exception e) {
        	e.printStackTrace();
        	System.exit(0);
        }
        
        mActivity = this;
        Intent intent = this.getIntent();
        // Every later request and the cache lookup depend on this id.
        rest_id = intent.getStringExtra("_id");
	      
		// The content stays hidden until DataInit shows it, so an offline start with no cache
		// shows only net_error.
		findViewById(R.id.scroll_view).setVisibility(View.GONE);
		
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MerchantDetailActivity.this);
//		微博分享
		mShare = Share.getShare();
		// The share helper is initialised with the application context and given the launching
		// intent for Weibo response handling; onNewIntent repeats the second call for later
		// intents.
		mShare.initShare(getApplicationContext());
		mShare.setHandleWeiboResponse(intent);
		
		// Label icons are looked up here without a fallback, while tips fall back to res_tip_img_7
		// when their icon name is not one of these keys.
		icon_index.put("res_label_img_1", R.drawable.res_label_img_1);
		icon_index.put("res_label_img_2", R.drawable.res_label_img_2);
		icon_index.put("res_label_img_3", R.drawable.res_label_img_3);
		icon_index.put("res_label_img_4", R.drawable.res_label_img_4);
		
		icon_index.put("res_tip_img_1", R.drawable.res_tip_img_1);
		icon_index.put("res_tip_img_2", R.drawable.res_tip_img_2);
		icon_index.put("res_tip_img_3", R.drawable.res_tip_img_3);
		icon_index.put("res_tip_img_4", R.drawable.res_tip_img_4);
		icon_index.put("res_tip_img_5", R.drawable.res_tip_img_5);
		icon_index.put("res_tip_img_6", R.drawable.res_tip_img_6);
		icon_index.put("res_tip_img_7", R.drawable.res_tip_img_7);
		
		bindClick();//绑定点击事件
		
	    // Online, the detail is fetched and DataInit runs from the response callback; offline, the
	    // cached JSON feeds DataInit directly.
	    if(DingdingUtil.isNetworkAvailable(this)){
	    	GetRestInfo();
	    }else{
	    	//加载本地缓存数据
	    	String cacheDataDirPath =  StorageUtils.getOwnCacheDirectory(
    				getApplicationContext(), "Sjtravel/DataCache/").getAbsolutePath();
	    	// The cache file is <own cache dir>/Sjtravel/DataCache/<rest_id>.dat; e.g. id "a1"
	    	// reads "a1.dat", and its whole text is parsed exactly like a network response.
	    	File cacheIndexDataFile = new File(cacheDataDirPath+"/"+rest_id+".dat");
	    	if(cacheIndexDataFile.isFile()){
	    		String rest_info = FileHandler.read(cacheIndexDataFile);
	    		DataInit(rest_info);
	    	}else{
	    		// No network and no cache: only the error view is made visible and rest_info stays
	    		// null.
	    		findViewById(R.id.net_error).setVisibility(View.VISIBLE);
	    	}	    	
	    }
		
		//监听滚动事件
		ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
		// During a drag the header is updated directly on each ACTION_MOVE; after the finger
		// lifts, a self-repeating handler message keeps updating it while the ScrollView continues
		// to fling.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
    	    // Tag checked in handleMessage so only this listener's messages run the fade logic.
    	    private int touchEventId = -9983761;
    	    // The Handler is created on the main thread inside onCreate, so handleMessage runs
    	    // there and may touch views.
    	    Handler handler = new Handler() {
    	        @SuppressLint("NewApi")
				@Override
    	        public void handleMessage(android.os.Message msg) {
    	            View scroller = (View) msg.obj;
    	            if (msg.what == touchEventId) {
    	                int scrollY = scroller.getScrollY();
    	                int title_heigth = findViewById(R.id.TitleLayout).getHeight();
    	                // height is the header image height minus the title bar height, the scroll
    	                // offset at which the header has slid fully under the title bar.
    	                int height = findViewById(R.id.top_image).getHeight()-findViewById(R.id.TitleLayout).getHeight();
    	                
    	                // Past that offset the blurred slice becomes the title bar background;
    	                // title_bg_state keeps this from repeating on each message.
    	                if(scrollY >= height&&Title_bg!=null&&!title_bg_state){
    	                	((ImageView)findViewById(R.id.title_img)).setImageBitmap(Title_bg);
    	                	findViewById(R.id.title_img).setAlpha(1.0f);
    	                	title_bg_state = true;
    	                }   	                
    	                // Scrolling back above the offset hides the title background again.
    	                if(scrollY < height&&title_bg_state){
    	                	findViewById(R.id.title_img).setAlpha(0.0f);
    	                	title_bg_state = false;
    	                }
    	                
    	                // The name block and bottom shade fade linearly to zero over height minus
    	                // title height; e.g. header 600 px and title 100 px give height 500 and a
    	                // 400 px fade, so scrollY 200 gives alpha 0.5.
    	                if(scrollY < height-title_heigth){
    	                	findViewById(R.id.bottom_bg_img).setAlpha(1f-(1.0f/(height-title_heigth)*scrollY));
    	                	findViewById(R.id.rest_name_layout).setAlpha(1f-(1.0f/(height-title_heigth)*scrollY));
    	                }
    	                
    	                if(scrollY < height){
    	                	// The blurred overlay and title text fade in over the full height:
    	                	// scrollY 250 of 500 gives alpha 0.5.
    	                	findViewById(R.id.top_image1).setAlpha((1.0f/height)*scrollY);
    	                	findViewById(R.id.title_name).setAlpha((1.0f/height)*scrollY);
    	                }else{
    	                	findViewById(R.id.title_name).setAlpha(1.0f);
    	                }
    	                // The handler reposts itself with the same view after 5 ms, which is what
    	                // keeps the header in step with a fling that continues after ACTION_UP.
    	                this.sendMessageDelayed(
    	                        this.obtainMessage(touchEventId, scroller), 5);
    	            }
    	        };
    	    };

    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	        // ACTION_UP only schedules the first handler message; the fade work happens in
    	        // handleMessage.
    	        switch (event.getAction()) {
    	        case MotionEvent.ACTION_UP:
    	            // 开始惯性滚动
    	            handler.sendMessageDelayed(
    	                    handler.obtainMessage(touchEventId, v), 5);
    	            break;
    	        case MotionEvent.ACTION_MOVE:
    	        	
    	            // The same fade rules as the handler, applied directly while dragging; this
    	            // branch has no else for title_name, so it leaves the title text as it is once
    	            // scrollY reaches height.
    	            int scrollY = v.getScrollY();
                    int title_heigth = findViewById(R.id.TitleLayout).getHeight();
                    int height = findViewById(R.id.top_image).getHeight()-findViewById(R.id.TitleLayout).getHeight();
                    
                    if(scrollY >= height&&Title_bg!=null&&!title_bg_state){
                    	((ImageView)findViewById(R.id.title_img)).setImageBitmap(Title_bg);
                    	findViewById(R.id.title_img).setAlpha(1.0f);
                    	title_bg_state = true;
                    }                   
                    if(scrollY < height&&title_bg_state){
                    	findViewById(R.id.title_img).setAlpha(0.0f);
                    	title_bg_state = false;
                    }
                    
                    if(scrollY < height-title_heigth){
                    	findViewById(R.id.bottom_bg_img).setAlpha(1f-(1.0f/(height-title_heigth)*scrollY));
                    	findViewById(R.id.rest_name_layout).setAlpha(1f-(1.0f/(height-title_heigth)*scrollY));
                    }
                    
                    if(scrollY < height){
                    	findViewById(R.id.top_image1).setAlpha((1.0f/height)*scrollY);
                    	findViewById(R.id.title_name).setAlpha((1.0f/height)*scrollY);
                    }
    	            
    	            break;
    	        }

    	        // Returning false lets the ScrollView still receive and process the touch, so
    	        // scrolling itself is not consumed here.
    	        return false;
    	    }
    	};// end OnTouchListener
    	scrollView.setOnTouchListener(onTouchListener);
	}
	
	public void DataInit(String arg){
		// Makes the content visible for both the network and cached paths.
		findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
		_rest_info = arg;
		// The raw string is kept in _rest_info first, then parsed into the map every builder below
		// reads.
		rest_info = Merchant.restaurant_infoMap(arg);//餐厅数据格式化
		//界面初始化
		try {
			// BaseInforInit runs first because it also calls TopImageInit, which initialises the
			// ImageLoader that the later image sections use; a runtime exception in any builder
			// skips those after it.
			BaseInforInit();//基础信息		
        	RestImagesInit();//餐厅图片
        	RestLabelInit();//标签
        	RestTipInit();//小贴士
        	CommentInit();//最新评论
        	RestsNearByInit();//邻近餐厅
        	Share();//分享
        	CouponViewInit();
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	System.exit(0);
        } catch (InflateException e) {
        	e.printStackTrace();
        	System.exit(0);
        }
	}
	
	public void CouponViewInit(){
		// A missing "coupon" entry and an empty array both hide the coupon row, so its click
		// handler from bindClick cannot be reached.
		if(rest_info.get("coupon")==null){
			Log.e("coupon", "null");
			findViewById(R.id.coupon_layout).setVisibility(View.GONE);
		}else{
			coupon = (JSONArray)rest_info.get("coupon");
			
			if(coupon.length()==0){
				Log.e("coupon", "empty");
				findViewById(R.id.coupon_layout).setVisibility(View.GONE);
			}else{
				try {
					
					// Only the first coupon is shown; its id is what the coupon row click passes
					// on.
					JSONObject cop = coupon.getJSONObject(0) ;
					coupon_id = cop.getString("coupon_id");
					TextView text = (TextView)findViewById(R.id.coupon_title);
					text.setText(cop.getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/** 基础信息*/
	public void BaseInforInit(){
		TextView wanteat = (TextView)findViewById(R.id.wanteatcount);
		DataApplication dataApplication = (DataApplication)getApplication();
		// The want-eat icon and count reflect whether rest_id is in the application's cache map,
		// so the count shown here is 0 or 1.
		if(dataApplication.getCacheMap().containsKey(rest_id)){			
			wanteat_count ++;
			((ImageView)findViewById(R.id.wanteat)).setImageResource(R.drawable.rest_detail_weat_activate_icon);
		}
		wanteat.setText(String.valueOf(wanteat_count));
		
		TextView src_name = (TextView)findViewById(R.id.src_name);
		TextView dst_name = (TextView)findViewById(R.id.dst_name);
		//顶部图片
		TopImageInit();
		
		//临近景点
		TextView nearby_name = (TextView)findViewById(R.id.nearby_name);
		
		//名字
		if(rest_info.get("name_dst").equals("")){
			dst_name.setText(rest_info.get("name").toString());
		}else{
			dst_name.setText(rest_info.get("name_dst").toString());
		}
		src_name.setText(rest_info.get("name").toString());
		
		//当地价格
		TextView local_price = (TextView)findViewById(R.id.local_price);
		TextView price_rmb = (TextView)findViewById(R.id.price_rmb);
		
		//人民币
		if(!rest_info.get("price_zh").toString().equals("")){
			// "元" is stripped and the value wrapped, e.g. "120元" becomes "(RMB120)"; an empty
			// price_zh leaves the view as laid out.
			price_rmb.setText("(RMB"+rest_info.get("price_zh").toString().replace("元", "")+")");
		}
		if(!rest_info.get("price_local").toString().equals("")){
			local_price.setText(rest_info.get("price_local").toString());
		}else{
			// Without a local price the value view is hidden and a placeholder is written into the
			// unit view.
			local_price.setVisibility(View.GONE);
			((TextView)findViewById(R.id.local_price_u)).setText("暂无价格");
		}

		
		// An empty attraction hides the whole nearby-attraction row.
		if(!rest_info.get("attraction").toString().equals("")){
			nearby_name.setText(rest_info.get("attraction").toString());
		}else{
			findViewById(R.id.nearby_coor).setVisibility(View.GONE);
		}
	
		//标签
		JSONArray lableArray = (JSONArray)rest_info.get("lable");
		
		// No labels hides the container; otherwise the loop below fills it.
		if(lableArray.length()==0){
			findViewById(R.id.kind_lable_layout).setVisibility(View.GONE);
		}
		LinearLayout LableLinearLayout = (LinearLayout)findViewById(R.id.kind_lable_layout);
		for(int i=0;i<lableArray.length();i++){
			
			// At most three label chips are added, one colour pair per position; chips after the
			// first get a 10-unit left margin.
			if(i>=3){break;}
			try {
				
				JSONObject label = lableArray.getJSONObject(i);	
				TextView textView = new TextView(this);
				textView.setHeight(21);
				textView.setTextSize(12);
				// Vertical padding is half the difference between DingdingUtil.dip2px(17) and
				// sp2px(12); e.g. if those return 34 and 24, each side gets 5.
				int len = (DingdingUtil.dip2px(getApplicationContext(),17)-DingdingUtil.sp2px(getApplicationContext(),12))/2;
				textView.setPadding(DingdingUtil.dip2px(getApplicationContext(),6), len, DingdingUtil.dip2px(getApplicationContext(),6), len);
				textView.setTextColor(Color.parseColor("#949ea8"));
				textView.setMaxLines(1);
				textView.setText(label.getString("lable"));
				if(i==0){
					textView.setBackgroundColor(Color.parseColor("#D5FAD4"));
					// Text colour is the chip background blended with black at 0.6, e.g. #D5FAD4
					// (213,250,212) becomes rgb(127,150,127), a darker shade of the same hue.
					textView.setTextColor(alphaColor(Color.parseColor("#D5FAD4"),0,0.6f));
				}else if(i==1){
					// The same margin and colour setup repeats for the second chip and for any
					// later one.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DingdingUtil.dip2px(this, 10), 0, 0, 0);
					textView.setLayoutParams(lp);
					textView.setBackgroundColor(Color.parseColor("#FFE8E8"));
					textView.setTextColor(alphaColor(Color.parseColor("#FFE8E8"),0,0.6f));
				}else{
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DingdingUtil.dip2px(this, 10), 0, 0, 0);
					textView.setLayoutParams(lp);
					textView.setBackgroundColor(Color.parseColor("#E7E9FF"));
					textView.setTextColor(alphaColor(Color.parseColor("#E7E9FF"),0,0.6f));
				}
				LableLinearLayout.addView(textView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		final TextView desc_text = (TextView)findViewById(R.id.rest_desc_text);
		final TextView phone_text = (TextView)findViewById(R.id.rest_phone_text);
		final TextView address_text = (TextView)findViewById(R.id.rest_address_text);
		final TextView bh_text = (TextView)findViewById(R.id.rest_bh_text);
		
		// Each info row is hidden when its field is an empty string; otherwise its text is filled.
		if(rest_info.get("description").toString().equals("")){
			findViewById(R.id.rest_desc_layout).setVisibility(View.GONE);
		}else{
			desc_text.setText(rest_info.get("description").toString());
		}
		
		if(rest_info.get("phone").toString().equals("")){
			findViewById(R.id.rest_phone_layout).setVisibility(View.GONE);
		}else{
			phone_text.setText(rest_info.get("phone").toString());
			// The phone row is only clickable when a number exists; onClick dials the text shown
			// here.
			findViewById(R.id.rest_phone_layout).setOnClickListener(this);
		}
		
		if(rest_info.get("address").toString().equals("")){
			findViewById(R.id.rest_address_layout).setVisibility(View.GONE);
		}else{
			address_text.setText(rest_info.get("address").toString());
		}
		
		if(rest_info.get("business_hours").toString().equals("")){
			findViewById(R.id.rest_bh_layout).setVisibility(View.GONE);
		}else{
			bh_text.setText(rest_info.get("business_hours").toString());
			
			// The expand arrow starts hidden and only appears if the hours text wraps.
			final ImageView bhView = (ImageView)findViewById(R.id.business_hours_more);
			bhView.setVisibility(View.GONE);
			bhView.setOnClickListener(this);
			// Posted so it runs after layout, when getLineCount reflects the real wrapped line
			// count rather than 0.
			bh_text.post(new Runnable() {  
				@Override  
				public void run() {  
					// Text wrapping to more than one line is collapsed to one line, and the row
					// becomes a toggle handled by onClick through bh_pack_up.
					if(bh_text.getLineCount()>1){
						findViewById(R.id.rest_bh_layout).setOnClickListener(MerchantDetailActivity.this);
						bhView.setVisibility(View.VISIBLE);
						bh_text.setMaxLines(1);
					}
				}  
        	});  
		}
		
		
	}
	
	/** 色彩混合
	 * @param color_front : 前景色 
	 * @param color_back ： 背景色
	 * @param alpha ： 前景色的透明度
	 * **/
	public int alphaColor(int color_front,int color_back,float alpha){

		// Channels are pulled out with masks and shifts; the alpha byte of both inputs is dropped.
		int front_red =  (color_front & 0x00ff0000)>>16;
		int front_green = (color_front & 0x0000ff00)>>8;
		int front_blue = (color_front & 0x000000ff);
		
		int back_red =  (color_back & 0x00ff0000)>>16;
		int back_green = (color_back & 0x0000ff00)>>8;
		int back_blue = (color_back & 0x000000ff);
		
		// Each channel is front*alpha + back*(1-alpha), truncated by the int cast; Color.rgb makes
		// the result fully opaque.
		return Color.rgb((int)(front_red*alpha+(1.0f-alpha)*back_red), (int)(front_green*alpha+(1.0f-alpha)*back_green), (int)(front_blue*alpha+(1.0f-alpha)*back_blue));
	}
	
	@SuppressLint("NewApi") 
	public void TopImageInit(){
		final ImageView top_image = (ImageView)findViewById(R.id.top_image);
//		加载网络图片
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		// Width is the screen width in pixels; height is DingdingUtil.dip2px of 200.
		int twidth = localDisplayMetrics.widthPixels;//手机屏幕宽度	
		int theight = DingdingUtil.dip2px(getApplicationContext(),200);//顶部图片高度
		
		// The URL suffix carries the requested size; e.g. width 1080 and height 600 give
		// "@1080w_600h_70q".
		String size = "@"+String.valueOf(twidth)+"w_"+String.valueOf(theight)+"h_70q";
	    
	    Log.e("size ",size);
	    Log.e("url ", rest_info.get("item_imgurl").toString());
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The other sections call ImageLoader.getInstance().displayImage after this, relying on
		// this init having run first in DataInit's order.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// Loading is asynchronous; only the completion callback does work, building the blurred
		// layers used by the scroll handlers.
		ImageLoader.getInstance().displayImage(rest_info.get("item_imgurl").toString()+size, top_image, DingDingOptions.options,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {

			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				//title底图
				ImageProcessing imageProcessing = new ImageProcessing();
				
				int height = findViewById(R.id.TitleLayout).getHeight();
				//获取bitmap
				int viewwidth = findViewById(R.id.top_image).getWidth();
				int viewheight = findViewById(R.id.top_image).getHeight();
				
				// The loaded image is resized to the header view's current width and height before
				// blurring.
				Bitmap top_img = imageProcessing.resizeImage(loadedImage , viewwidth , viewheight , false);
				
				Bitmap bitmap = null;
				// A larger blur argument is used above API level 14.
				if(Build.VERSION.SDK_INT > 14){
					bitmap = imageProcessing.blurImage(activity,top_img ,24);
				}else{
					bitmap = imageProcessing.blurImage(activity,top_img ,15);
				}

				// The slice height scales the title bar height to bitmap pixels: bitmap width
				// 1080, view width 1080 and title 144 give a 144 px slice cut from the bottom of
				// the blurred image.
				int newheight = bitmap.getWidth()*height/viewwidth;
				
				//背景图片
				Title_bg = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()-newheight, bitmap.getWidth(), newheight);	
				((ImageView)findViewById(R.id.top_image1)).setImageBitmap(bitmap);
				// The full blurred image starts invisible; the scroll handlers raise its alpha as
				// the page scrolls.
				findViewById(R.id.top_image1).setAlpha(0.0f);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				
			}
		});
		
	}
	
	/** 餐厅图片列表初始化*/
	public void RestImagesInit(){
		final JSONObject images = (JSONObject)rest_info.get("images");
		final HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.rest_image_scrollview);
		JSONArray imgs = null;
		try {
			int image_count = images.getInt("count");
			this.img_total = image_count;
			// A zero count hides the section and returns before the drag listener is attached, so
			// no paging starts.
			if(image_count==0){
				findViewById(R.id.rest_images_layout).setVisibility(View.GONE);
				return;
			}
			// The first batch arrives inside the detail response; later batches come from
			// GetRestImages.
			imgs = images.getJSONArray("list");
//			加载scrollview数据
			ImagesScollViewLoad(imgs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// While dragging, reaching the right edge (scrollX + width >= content width) asks for the
		// next page if fewer than img_total have been requested; e.g. total 12 loads skip 5, then
		// 10, then stops at 15.
		hsv.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_MOVE:
				        int scrollX = v.getScrollX();
				        int width = v.getWidth();
				        int scrollViewMessuredWidth = hsv.getChildAt(0).getMeasuredWidth();
				        if(scrollX+width>=scrollViewMessuredWidth){
				        	if(img_nToSkip<img_total){
				        		GetRestImages();
				        	}
				        }
				        break;
				}
				return false;
			}
		});
	}
	
	/** scrollview加载图片数据*/
	public void ImagesScollViewLoad(JSONArray img_list){
		LinearLayout imagesView = (LinearLayout)findViewById(R.id.rest_images_views);//图片滚动容器		
		// The skip counter is advanced by the whole batch length before the loop, so items that
		// fail to parse still count as loaded.
		img_nToSkip += img_list.length();//当前位置更新
		for(int i=0;i<img_list.length();i++){
			try {
				
				// The image is appended first, so size()-1 below is its position in images_list.
				this.images_list.add(img_list.getJSONObject(i));//存储图片
				final View view = getLayoutInflater().inflate(R.layout.rest_detail_image_item_layout, null);
				// Every thumbnail after the very first gets a 10-unit left margin.
				if(images_list.size()>1){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DingdingUtil.dip2px(this, 10), 0, 0, 0);
					view.setLayoutParams(lp);
				}				
				// The view's hash code string is the key later read back in the click listener.
				imgs_index.put(String.valueOf(view.hashCode()), (images_list.size()-1));//存储索引
				
				JSONObject img = img_list.getJSONObject(i);//获取对象
				
				//请求图片大小（90*90）
				int _width = DingdingUtil.dip2px(getApplicationContext(),90);//图片宽度	
				int _height = DingdingUtil.dip2px(getApplicationContext(),90);//图片高度
				// Thumbnails request a 90-unit square through the URL suffix, e.g. 180 px gives
				// "@180w_180h_30q".
				String url = img.getString("url")+"@"+String.valueOf(_width)+"w_"+String.valueOf(_height)+"h"+"_30q";
				Log.e("image url",url);
				
				ImageView item_img = (ImageView)view.findViewById(R.id.item_image);
				TextView item_desc = (TextView)view.findViewById(R.id.item_desc);
				item_desc.setText(img.getString("description"));
				// An empty description hides the caption strip.
				if(img.getString("description").equals("")){
					view.findViewById(R.id.desc_layout).setVisibility(View.GONE);
				}
				ImageLoader.getInstance().displayImage(url , item_img , DingDingOptions.options);
				
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(activity, "MerchantDetailImageClick");
						// The tapped view's hash code finds its images_list position, which
						// becomes the starting page of the picture wall.
						int index = (Integer) imgs_index.get(String.valueOf(v.hashCode()));//图片索引
						OpenPictureWall(index);//打开图片框
					}
				});
				
				imagesView.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Clearing the flag here, for the first batch and for every fetched page, allows the next
		// edge drag to request more.
		img_loading = false ;//更新加载状态
	}
	
	
	
	/** 餐厅标签初始化**/
	public void RestLabelInit(){
		
		JSONArray rest_labels = (JSONArray)rest_info.get("rest_label");
		// No labels hides both the label block and the separator line below it.
		if(rest_labels.length()==0){
			findViewById(R.id.rest_label_layout).setVisibility(View.GONE);//如果没有标签显示，整个餐厅标签则不显示
			findViewById(R.id.rest_label_segment).setVisibility(View.GONE);//如果没有标签显示，整个餐厅标签下面那根线不显示
		}else{
			// With fewer than three labels the rest_label_child2 layout is hidden.
			if(rest_labels.length()<3){
				findViewById(R.id.rest_label_child2).setVisibility(View.GONE);
			}
			for(int i=0;i<rest_labels.length();i++){
				// At most four labels fill the four fixed slots by position.
				if(i>=4){break;}
				try {
					JSONObject label = rest_labels.getJSONObject(i);
					// getString throws when "key" is missing, so such a label is skipped and its
					// slot left unfilled.
					label.getString("key");
					String value = label.getString("value");
					String icon = label.getString("icon");
					
					TextView key_text = null;
					ImageView icon_img = null;
					if(i==0){
						key_text = (TextView)findViewById(R.id.rest_label_text1);
						icon_img = (ImageView)findViewById(R.id.rest_label_icon1);
					}else if(i==1){
						key_text = (TextView)findViewById(R.id.rest_label_text2);
						icon_img = (ImageView)findViewById(R.id.rest_label_icon2);
					}else if(i==2){
						key_text = (TextView)findViewById(R.id.rest_label_text3);
						icon_img = (ImageView)findViewById(R.id.rest_label_icon3);
					}else if(i==3){
						key_text = (TextView)findViewById(R.id.rest_label_text4);
						icon_img = (ImageView)findViewById(R.id.rest_label_icon4);
					}
					
					key_text.setText(value);
					// The icon name must be one of the label keys in icon_index.
					icon_img.setImageResource((Integer)icon_index.get(icon));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**餐厅贴士初始化**/
	public void RestTipInit(){
		HashMap<String,Object> tips = new HashMap<String,Object>();
		JSONArray rest_tips = (JSONArray)rest_info.get("rest_tip");
		if(rest_tips.length()==0){
			findViewById(R.id.rest_tips_layout).setVisibility(View.GONE);//没有贴士时整个贴士区域不显示
		}else{
			
			// The "more" control is shown only when there are more than four tips.
			if(rest_tips.length()>4){
				findViewById(R.id.tip_more_layout).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.tip_more_layout).setVisibility(View.GONE);
			}
			
			LinearLayout tipViews = (LinearLayout)this.findViewById(R.id.tips_list_layout);
			
			// Every tip is inflated and added; rows from index 4 on start hidden and are kept in
			// tips_list for the toggle.
			for(int i = 0 ; i<rest_tips.length() ; i++){
				try {
					JSONObject tip = rest_tips.getJSONObject(i);
					View view = getLayoutInflater().inflate(R.layout.item_rest_tip_layout, null);
					// The key gets a colon and two spaces, e.g. "Wifi" becomes "Wifi:  ".
					String key = tip.getString("key")+":  ";
					String value = tip.getString("value");
					
//					获取key，value控件对象
					TextView keyView = (TextView)view.findViewById(R.id.rest_tip_name);
					TextView valueView = (TextView)view.findViewById(R.id.rest_tip_value);
					ImageView imgView = (ImageView)view.findViewById(R.id.rest_tip_icon);
					
					// Missing or unknown icon names fall back to res_tip_img_7.
					if(!tip.has("icon")){
						imgView.setImageResource(R.drawable.res_tip_img_7);
					}else{
						String icon_id = tip.getString("icon");
						if(icon_index.get(icon_id)!=null){
							imgView.setImageResource((Integer)icon_index.get(icon_id));
						}else{
							imgView.setImageResource(R.drawable.res_tip_img_7);
						}
					}

					keyView.setText(key);
					valueView.setText(value);
					
					tipViews.addView(view);
					if(i>=4){
						view.setVisibility(View.GONE);
					}
					this.tips_list.add(view);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**初始化评论**/
	public void CommentInit(){
		JSONObject cominfo = (JSONObject)rest_info.get("comment");
		int comm_count = 0;
		try {
			// A missing "count" leaves comm_count at 0, which hides the section below.
			comm_count = cominfo.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No comments hides the section; CommentUpdate can show it again later.
		if(comm_count==0){
			findViewById(R.id.rest_comment_layout).setVisibility(View.GONE);//没有评论时整个评论区域不显示
		}else{
			this.comment_total = comm_count;
			final View comView = getLayoutInflater().inflate(R.layout.item_comment, null);
			LinearLayout com_layout = (LinearLayout)findViewById(R.id.one_comment_layout);
			// The preview area and the "all comments" row are given click listeners only when
			// comments exist.
			com_layout.setOnClickListener(this);
			findViewById(R.id.comment_more_layout).setOnClickListener(this);
			TextView com_count = (TextView)findViewById(R.id.comment_total);
			// The label shows the total in parentheses, e.g. 7 gives "... (7)".
			com_count.setText("查看全部评论 ("+String.valueOf(comm_count)+")");
			comView.findViewById(R.id.dashline).setVisibility(View.GONE);
			
			//获取第一条数据
			JSONArray comment_list;
			try {
				comment_list = cominfo.getJSONArray("list");
				// Only the first comment is rendered as the preview.
				comment = comment_list.getJSONObject(0);
//				头部信息
				final JSONObject usrObject = comment.getJSONObject("user_info");
				TextView user_name = (TextView)comView.findViewById(R.id.nameLabel);
				// Users without a "user" field are shown under a fixed fallback name.
				if(usrObject.has("user")){
					user_name.setText(usrObject.getString("user"));
				}else{
					user_name.setText("未知网友");
				}
				
				TextView dateLabel = (TextView)comView.findViewById(R.id.commentDate);
				dateLabel.setText(comment.getString("datetime"));
				ImageView headView = (ImageView)comView.findViewById(R.id.item_headimg);
				// Tapping the avatar opens the author's user center with their user_id.
				headView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MerchantDetailActivity.this, UserCenterActivity.class);
						try {
							intent.putExtra("user_id", usrObject.getString("user_id"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				// The compact preview hides the comment images and action rows.
				comView.findViewById(R.id.comment_images_layout).setVisibility(View.GONE);
				comView.findViewById(R.id.comment_opt_layout).setVisibility(View.GONE);
				
				if(usrObject.has("head_image")&&!usrObject.getString("head_image").equals("")){
					ImageLoader.getInstance().displayImage(usrObject.getString("head_image"), headView);
				}
				
				
				TextView descLabel = (TextView)comView.findViewById(R.id.descLabel);
				// The translated content_dst is preferred; an empty one falls back to content.
				if(!comment.getString("content_dst").equals("")){
					descLabel.setText(comment.getString("content_dst"));
				}else{
					descLabel.setText(comment.getString("content"));
				}
				
				// The view is added only if every JSON read above succeeded; otherwise the
				// container stays empty while the section remains visible.
				com_layout.addView(comView);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 邻近餐厅**/
	public void RestsNearByInit(){
		JSONObject rests = (JSONObject)rest_info.get("nearby_rests");
		
		try {
			// The total is stored in nyr_total; zero hides the section, otherwise the first batch
			// from the detail response is shown.
			int rest_count = rests.getInt("count");
			this.nyr_total = rest_count;
			if(rest_count==0){
				findViewById(R.id.nearby_rests_layout).setVisibility(View.GONE);
			}else{
				JSONArray rest_list = rests.getJSONArray("list");
				NearbyRestsScollViewLoad(rest_list);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**加载邻近餐厅**/
	public void NearbyRestsScollViewLoad(JSONArray rest_list){
		// The loading flag is cleared at the start, for the first batch and for each fetched page.
		this.nry_loading = false;
		
		LinearLayout restsView = (LinearLayout)findViewById(R.id.nearby_rests_views);//邻近餐厅滚动容器
		// The skip counter grows by the batch length before parsing, like the image strip.
		nyr_nToSkip += rest_list.length();
		for(int i=0;i<rest_list.length();i++){
			try {
				nearby_rests_list.add(rest_list.getJSONObject(i));
				View view = getLayoutInflater().inflate(R.layout.rest_detail_nearby_rests_item, null);
				// Every card after the very first overall gets a 10-unit left margin.
				if(nearby_rests_list.size()!=1){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(DingdingUtil.dip2px(this, 10), 0, 0, 0);
					view.setLayoutParams(lp);
				}				
				// Hash code string of the card view mapped to its position in nearby_rests_list,
				// read back by the card's click listener.
				nearby_rests_index.put(String.valueOf(view.hashCode()), (nearby_rests_list.size()-1));//存储索引
				JSONObject rest = rest_list.getJSONObject(i);
				
				JSONObject img = rest.getJSONObject("image");
				
				// The photo is requested only when the image has a non-empty url, at a 130-unit
				// square.
				if(img.has("url")&&!img.getString("url").equals("")){
					//请求图片大小（130*130）
					int _width = DingdingUtil.dip2px(getApplicationContext(),130);//图片宽度	
					int _height = DingdingUtil.dip2px(getApplicationContext(),130);//图片高度
					String url = img.getString("url")+"@"+String.valueOf(_width)+"w_"+String.valueOf(_height)+"h"+"_30q";
					ImageView item_img = (ImageView)view.findViewById(R.id.item_image);
					ImageLoader.getInstance().displayImage(url , item_img);
				}
				
				
				String name ;
				// name_dst is preferred over name; if both are empty the caption is hidden.
				if(!rest.getString("name_dst").equals("")){
					name = rest.getString("name_dst");
				}else{
					name = rest.getString("name");
				}
				TextView textView = (TextView)view.findViewById(R.id.item_desc);
				textView.setText(name);
				if(name.equals("")){
					view.findViewById(R.id.desc_layout).setVisibility(View.GONE);
				}
				
				// An empty distance leaves the distance view unset.
				if(!rest.getString("distance").equals("")){
					// The distance is multiplied by 1000 and truncated, e.g. "0.35" gives 350,
					// shown as "350m".
					int distance = (int)(rest.getDouble("distance")*1000);															
					TextView disView = (TextView)view.findViewById(R.id.rest_distance);
					disView.setText(new StringBuilder(String.valueOf(distance)).append("m").toString());
				}
				
				nearby_rests_index.put(String.valueOf(view.hashCode()), (nearby_rests_list.size()-1));//存储索引
				
				// Tapping a card opens another instance of this activity for that restaurant's id,
				// with its name as "_title".
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(activity, "MerchantDetailNearbyClick");
						int index = (Integer) nearby_rests_index.get(String.valueOf(v.hashCode()));//餐厅索引

						JSONObject rest = nearby_rests_list.get(index);
						try {
							String _id = rest.getString("id");
							Intent intent = new Intent(MerchantDetailActivity.this, MerchantDetailActivity.class);
							intent.putExtra("_id", _id);
							intent.putExtra("_title", rest.getString("name"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				restsView.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void GetRestInfo(){
		// The progress HUD is dismissed in both the success and failure callbacks.
		progresshud = ProgressHUD.show(this, "", true, true, null);
		// The request body comes from Merchant.get_restaurant_detail_entity for rest_id.
		AsyncHttp.post(this, Merchant.restaurant_detail_interface_url, Merchant.get_restaurant_detail_entity( 
					rest_id,  this),"application/json", new BaseJsonHttpResponseHandler() {
					
					@Override
					public void onFailure(int arg0, Header[] arg1, Throwable arg2, String arg3,
							Object arg4) {
						// On failure the error view is shown and the content stays hidden.
						progresshud.dismiss();
						findViewById(R.id.net_error).setVisibility(View.VISIBLE);
					}
					
					@Override
					protected Object parseResponse(String arg0, boolean arg1) throws Throwable {
						return null;
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
						// The raw JSON string is passed straight to DataInit, the same entry used
						// by the offline cache path.
						progresshud.dismiss();
						//接口返回值
						DataInit(rawJsonResponse);
						
					}
					
		});
	}	
	
	public void GetRestImages(){
		// Calls while a page request is in flight are ignored; the flag is cleared on failure or
		// when the page is rendered.
		if(!this.img_loading){
			img_loading = true;
			
			JSONObject json = new JSONObject();
			try {

				// The body pages by skip and count, e.g. nToSkip 5 and nToReturn 5 ask for the
				// sixth to tenth images.
				json.put("nToSkip", img_nToSkip);
				json.put("nToReturn", img_nToReturn);
				json.put("type", "1.2.0");
				json.put("id", rest_id);
				json.put("terminal", "android");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			StringEntity entity = null;
			try {
				// The JSON text becomes the request body posted as application/json.
				entity = new StringEntity(json.toString());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			AsyncHttp.post(this, Merchant.image_url,entity,"application/json", new BaseJsonHttpResponseHandler() {
				
				@Override
				public void onFailure(int arg0, Header[] arg1, Throwable arg2, String arg3,
						Object arg4) {
					// Clearing the flag on failure lets the next edge drag retry.
					img_loading = false;
				}
				
				@Override
				protected Object parseResponse(String arg0, boolean arg1) throws Throwable {
					return null;
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
					//接口返回值
					try {
						// The "list" array of the response is appended to the strip through
						// ImagesScollViewLoad.
						JSONObject jsonObject = new JSONObject(rawJsonResponse);
						ImagesScollViewLoad(jsonObject.getJSONArray("list"));		
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	public void GetNearByRests(){
		if(!this.nry_loading){
			nry_loading = true;
			// Latitude and longitude are unboxed straight from rest_info, so they must be stored
			// there as Double values.
			double longitude = (Double)rest_info.get("longitude");
			double latitude = (Double)rest_info.get("latitude");
			String region = rest_info.get("region").toString();
			// The nearby query reuses the filter endpoint, sorted by distance, paged by
			// nyr_nToSkip and nyr_nToReturn, and passes rest_id as the last argument.
			AsyncHttp.post(this, Merchant.filter_restaurant_interface_url, Merchant.restaurant_nearby("", "", nyr_nToSkip,
					nyr_nToReturn, latitude, longitude,
					-1, 
					-1,
					-1, 
					-1.0, "distance", "desc", 
					region, "",
					new JSONArray(),
					"1.2.0",
					rest_id),"application/json", new BaseJsonHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, Throwable arg2, String arg3,
						Object arg4) {
					// Clearing the flag on failure allows another attempt.
					nry_loading = false;
				}
				
				@Override
				protected Object parseResponse(String arg0, boolean arg1) throws Throwable {
					return null;
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
					//接口返回值
					try {
						// Success appends the "list" array through NearbyRestsScollViewLoad, which
						// also clears the flag.
						JSONObject jsonObject = new JSONObject(rawJsonResponse);
						NearbyRestsScollViewLoad(jsonObject.getJSONArray("list"));		
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	/**
	 * Registers this activity as the click listener for the fixed controls; the phone, hours and
	 * comment rows are registered later by their builders once their data is known.
	 */
	public void bindClick(){
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		ImageView wEat = (ImageView)findViewById(R.id.wanteat);
		wEat.setOnClickListener(this);
		findViewById(R.id.add_comment_layout).setOnClickListener(this);
		findViewById(R.id.images_more_text).setOnClickListener(this);
		findViewById(R.id.images_more_icon).setOnClickListener(this);
		findViewById(R.id.map).setOnClickListener(this);
		findViewById(R.id.rest_address_layout).setOnClickListener(this);
		findViewById(R.id.goto_map_layout).setOnClickListener(this);
		findViewById(R.id.wanteat).setOnClickListener(this);
		findViewById(R.id.rest_desc_layout).setOnClickListener(this);
		findViewById(R.id.rest_tips_layout).setOnClickListener(this);
		findViewById(R.id.wanteatcount).setOnClickListener(this);
		findViewById(R.id.coupon_layout).setOnClickListener(this);//优惠卷
	}

	@Override
	public void onClick(View v) {
		// Branches are checked in order by view id, and the first match handles the tap.
		if(v.getId() == R.id.back){
			finish();
		
		}else if(v.getId()==R.id.wanteat||v.getId()==R.id.wanteatcount){
			MobclickAgent.onEvent(activity, "MerchantDetailLike_1_3");
			WantEatClick();
			
		}else if(v.getId()==R.id.comment_more_layout){
			
			Intent intent = new Intent(this,CommentListActivity.class);
			intent.putExtra("restaurant_id", rest_id);
			intent.putExtra("type", "restaurant");
			// The comment list opens with request code 1002; onActivityResult looks only at the
			// result code.
			startActivityForResult(intent, 1002);
		}else if(v.getId()==R.id.add_comment_layout){
			MobclickAgent.onEvent(activity, "MerchantDetailCom_1_3");
			
			//未登陆时先跳转登录
			if(DingdingData.getData("isLogin", this).equals("true")){
				Intent intent = new Intent(this,AddCommentActivity.class);//跳转到添加评论
				intent.putExtra("type", "add");
				intent.putExtra("restaurant_id", rest_id);
				// AddCommentActivity opens with request code 1001; a posted comment comes back
				// through onActivityResult with result code 1001 and a "comment" extra.
				startActivityForResult(intent, 1001);
			}else{
				LoginActivity.actionLoginActivity(this);
			}

			// The slide transition applies to whichever screen was just started.
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
		}else if(v.getId()==R.id.images_more_icon||v.getId()==R.id.images_more_text){
			OpenPictureList();
		}else if(v.getId()==R.id.map||v.getId()==R.id.rest_address_layout||v.getId()==R.id.goto_map_layout){
			// Each of the three map entry points logs its own analytics event before the same
			// OpenMap call.
			if(v.getId()==R.id.map){
				MobclickAgent.onEvent(activity, "MerchantDetailGoto1_1_3");
			}else if(v.getId()==R.id.rest_address_layout){
				MobclickAgent.onEvent(activity, "MerchantDetailGoto2_1_3");
			}else if(v.getId()==R.id.goto_map_layout){
				MobclickAgent.onEvent(activity, "MerchantDetailGoto3_1_3");
			}
			OpenMap();
		}else if(v.getId()==R.id.rest_bh_layout){
			ImageView bhView = (ImageView)findViewById(R.id.business_hours_more);
			TextView bh_text = (TextView)findViewById(R.id.rest_bh_text);
			// Toggles between five lines with an up arrow and one line with a down arrow.
			if(bh_pack_up){
				bh_text.setMaxLines(5);
				bhView.setImageResource(R.drawable.pull_up_icon);
				bh_pack_up = false;
			}else{
				bh_text.setMaxLines(1);
				bhView.setImageResource(R.drawable.pull_down_icon);
				bh_pack_up = true;
			}
			
		}else if(v.getId()==R.id.rest_phone_layout){
			MobclickAgent.onEvent(activity, "MerchantDetailCallClick");
			// The number dialled is the text shown in the phone row.
			String phone = ((TextView)findViewById(R.id.rest_phone_text)).getText().toString();
			Callphone(phone);
		}else if(v.getId()==R.id.wanteat){
			WantEatClick();
			
		}else if(v.getId()==R.id.rest_desc_layout){
			MobclickAgent.onEvent(activity, "MerchantDetailDescClick");
			Intent intent = new Intent(this, RestDescDetailActivity.class);
			String desc = ((TextView)findViewById(R.id.rest_desc_text)).getText().toString();
			// The description screen adds the two leading tabs itself.
			intent.putExtra("desc", desc);
			this.startActivity(intent);
			
		}else if(v.getId()==R.id.rest_tips_layout){
			// The toggle only acts when there are at least five tips, i.e. when rows from index 4
			// on exist to show or hide.
			if(tips_list.size()>=5){
				ImageView more_icon = (ImageView)findViewById(R.id.tip_more_icon);
				if(tip_pack_up){
					more_icon.setImageResource(R.drawable.pull_up_icon);
					for(int i = 4;i<tips_list.size();i++){
						tips_list.get(i).setVisibility(View.VISIBLE);
					}
					tip_pack_up = false;
				}else{
					tip_pack_up = true;
					more_icon.setImageResource(R.drawable.pull_down_icon);
					for(int i = 4;i<tips_list.size();i++){
						tips_list.get(i).setVisibility(View.GONE);
					}
				}
			}
			
		}else if(v.getId()==R.id.coupon_layout){
			// The coupon detail receives the restaurant id and the first coupon's id.
			Intent intent = new Intent(this,CouponDetail.class);
			intent.putExtra("into_from", "rest_detail");
			intent.putExtra("restaurant_id", rest_id);
			intent.putExtra("coupon_id", coupon_id);
			this.startActivity(intent);
		}
		
	}
	
	/** 打开地图页面*/
	public void OpenMap(){
		Intent intent = new Intent(this,MapActivity.class);
		// Coordinates go through toString and parseDouble, so numeric or string values in
		// rest_info both work.
		intent.putExtra("latitude", Double.parseDouble(rest_info.get("latitude").toString()));
		intent.putExtra("longitude", Double.parseDouble(rest_info.get("longitude").toString()));
		intent.putExtra("title", rest_info.get("name").toString());
		intent.putExtra("address", rest_info.get("address").toString());
		// The "traffic" field is passed to the map screen as "subway_info".
		intent.putExtra("subway_info", rest_info.get("traffic").toString());
		this.startActivity(intent);
	}
	
	/**拨打电话**/
	private void Callphone(final String phone) {
		// A confirm dialog reports the choice through this Handler as ACTION_MSSAGE_ACCEPT or
		// ACTION_MSSAGE_CANCEL; both close the dialog.
		DingdingDialog.popDialogMessage(this, "是否继续呼叫:"+phone,new Handler(){
			@Override
			public void handleMessage(Message msg) {
               if(msg.what==ActionCode.ACTION_MSSAGE_ACCEPT){//确定
                   
            	   	DingdingDialog.closeWaitDialogWithBg();//关闭弹窗
                   
            	   	// ACTION_DIAL opens the dialer with the number filled in; the user still
            	   	// places the call there.
            	   	Intent intent = new Intent(Intent.ACTION_DIAL);
            	   	intent.setData(Uri.parse("tel:"+phone));
            	   	startActivity(intent);
               }else if(msg.what==ActionCode.ACTION_MSSAGE_CANCEL){//取消
                  DingdingDialog.closeWaitDialogWithBg();//关闭弹窗
               }
           }
		},"呼叫", "取消",true,true);
	}

	/**
	 * Required by the ViewPager.OnPageChangeListener interface; this and the next two callbacks do
	 * nothing.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}
	
	
	/** 打开图片墙*/
	public void OpenPictureWall(int index){
		
		// Builds parallel lists from images_list in the same order, so position i in each list
		// describes the same image and "position" indexes all of them.
		Intent intent = new Intent(this,PictureWallShowActivity.class);
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> urls_desc = new ArrayList<String>();
		ArrayList<String> urls_name = new ArrayList<String>();
		ArrayList<String> urls_price = new ArrayList<String>();
		
		// An image without "url" throws before anything is added for it, so that image is left out
		// of all four lists.
		for(int i=0;i<images_list.size();i++){
			JSONObject img = images_list.get(i);		
			try {
				urls.add(img.getString("url"));
				// optString gives an empty string for a missing description.
				urls_desc.add(img.optString("description"));
				// Names are always empty strings, kept only so the lists have equal length.
				urls_name.add("");
				// Images without a price get an empty string to keep the lists aligned.
				if(img.has("price")){
					urls_price.add(img.getString("price"));
				}else{
					urls_price.add("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("urls", urls);
		bundle.putStringArrayList("descs", urls_desc);
		bundle.putStringArrayList("names", urls_name);	
		// "count" is the server total, which can be larger than the number of urls loaded so far.
		bundle.putInt("count", this.img_total);
		// The tapped thumbnail's position, used as the starting image.
		bundle.putInt("position", index);
		bundle.putString("id", rest_id);
		//价格
		bundle.putStringArrayList("prices", urls_price);
		intent.putExtras(bundle);
		
		// Started with request code 1; onActivityResult only acts on result code 1001.
		this.startActivityForResult(intent,1);
	}
	
	/** 打开图片列表*/
	public void OpenPictureList(){
		
		// Builds the same four parallel lists as OpenPictureWall, without a starting position, and
		// opens the image list screen.
		Intent intent = new Intent(this,RestImageListActivity.class);
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> urls_desc = new ArrayList<String>();
		ArrayList<String> urls_name = new ArrayList<String>();
		ArrayList<String> urls_price = new ArrayList<String>();
		
		for(int i=0;i<images_list.size();i++){
			JSONObject img = images_list.get(i);		
			try {
				urls.add(img.getString("url"));
				urls_desc.add(img.optString("description"));
				urls_name.add("");
				if(img.has("price")){
					urls_price.add(img.getString("price"));
				}else{
					urls_price.add("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("urls", urls);
		bundle.putStringArrayList("descs", urls_desc);
		bundle.putStringArrayList("names", urls_name);
		bundle.putStringArrayList("prices", urls_price);
		bundle.putInt("count", this.img_total);
		bundle.putString("id", rest_id);
		intent.putExtras(bundle);
		
		// Started without expecting a result.
		this.startActivity(intent);
	}
	
	//想吃点
	public void WantEatClick(){
		ImageView wanteat = (ImageView)findViewById(R.id.wanteat);
		DataApplication dataApplication = (DataApplication)getApplication();
		// Membership in the application's cache map decides the direction of the toggle.
		if(dataApplication.getCacheMap().containsKey(rest_id)){
			dataApplication.getCacheMap().remove(rest_id);						
			DBHandler.deleteCollection(rest_id, this);
			wanteat_count -- ;
			wanteat.setImageResource(R.drawable.rest_detail_weat_icon);
			wanteat_state = false;
		}else{
			// Adding writes the full restaurant record built from the raw JSON into the database,
			// adds the id to the cache map and raises the count by one.
			wanteat_count ++ ;
			wanteat_state = true;
			//数据库增加					
			Log.e("_rest_info",(_rest_info));
			// The stored record comes from the raw string kept by DataInit, not from the parsed
			// map.
			DBHandler.insert(this, Wanteat.restaurant_info(_rest_info), 0);
			dataApplication.addCache(rest_id);
			wanteat.setImageResource(R.drawable.rest_detail_weat_activate_icon);
		}
		
		((TextView)this.findViewById(R.id.wanteatcount)).setText(String.valueOf(wanteat_count));
	}
	
	public void Share(){
		View share = this.findViewById(R.id.rest_share_layout);
		// Each tap on the share row builds a new bottom dialog with four targets; all of them
		// share the link Common.RESTAURANT_URL followed by the restaurant's _id.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(activity, "MerchantDetailShare_1_3");
				final Display display = getWindowManager().getDefaultDisplay();
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    LinearLayout dialogView = (LinearLayout)layoutInflater.inflate(R.layout.share_view ,null);
				
				View share_sinaView = dialogView.findViewById(R.id.share_sina);
				View share_qqView = dialogView.findViewById(R.id.share_qq);
				View share_wxfView = dialogView.findViewById(R.id.wx_friends);
				View share_wxqView = dialogView.findViewById(R.id.share_wxfd);
				
				// Minimum width and height are set to the display size.
				dialogView.setMinimumWidth(display.getWidth());
				dialogView.setMinimumHeight(display.getHeight());
				
				// The dialog closes on back and on touches outside it.
				final Dialog dialog = new Dialog(MerchantDetailActivity.this, R.style.processDialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				Window window = dialog.getWindow();
				
				// The dialog is anchored to the bottom of the window with its own animation.
				window.setGravity(Gravity.BOTTOM);
				window.setWindowAnimations(R.style.dialog_animation);
				// 新浪微博分享
				share_sinaView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Weibo share runs on a new thread, which also dismisses the dialog;
						// the thumbnail URL gets the "@100h_100w" suffix.
						new Thread(new Runnable() {  
							@Override  
							public void run() {  
								dialog.dismiss();
								mShare.ShareWB(mActivity, 
										rest_info.get("name").toString(), 
										rest_info.get("description").toString(), 
										Common.RESTAURANT_URL+rest_info.get("_id").toString(), 
										rest_info.get("item_imgurl").toString()+"@100h_100w");
							}  
				        }).start();  
						
					}
				});

				// QQ好友分享
				share_qqView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// The QQ share passes link, title, image, summary and app name in a
						// Bundle.
						bundle.putString("targetUrl", Common.RESTAURANT_URL+rest_info.get("_id").toString());
						bundle.putString("title", rest_info.get("name").toString());
						bundle.putString("imageUrl", rest_info.get("item_imgurl").toString());					
						bundle.putString("summary", rest_info.get("description").toString());
						bundle.putString("appName", "舌尖旅行");
 
						// The QQ share is started directly on the UI thread.
						mTencent.shareToQQ(MerchantDetailActivity.this, bundle,  new IUiListener() {
							
							@Override
							public void onError(UiError arg0) {
							}
							
							@Override
							public void onComplete(Object arg0) {
								// The dialog is dismissed only when the QQ share completes; errors
								// and cancels leave it open.
								dialog.dismiss();						
							}
							
							@Override
							public void onCancel() {
								
							}
						});
					}
				});
				
				// 微信好友分享
				share_wxfView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {  
							@Override  
							public void run() {
								dialog.dismiss();
								mShare.ShareWXFriends(mActivity, 
										rest_info.get("name").toString(), 
										rest_info.get("description").toString(), 
										Common.RESTAURANT_URL+rest_info.get("_id").toString(), 
										rest_info.get("item_imgurl").toString()+"@100h_100w");
							}
				        }).start();
					}
				});
				// 微信朋友圈分享
				share_wxqView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {  
							@Override  
							public void run() {  
								dialog.dismiss();
								mShare.ShareWXQuan(mActivity, 
										rest_info.get("name").toString(), 
										rest_info.get("description").toString(), 
										Common.RESTAURANT_URL+rest_info.get("_id").toString(), 
										rest_info.get("item_imgurl").toString()+"@100h_100w");
							}
				        }).start();
					}
				});
				
				// Tapping the outer container closes the dialog.
				View share_container = dialogView.findViewById(R.id.share_container);
				
				//点击关闭按钮
				share_container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// Content is set after show(), once the dialog's window is set up, so the share
				// view fills that window.
				dialog.show();
				window.setContentView(dialogView);
			}
		};
		share.setOnClickListener(onClickListener);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent.
        super.onNewIntent(intent);
        // 接收微客户端博请求的数据。 当微博客户端唤起当前应用并进行分享时，该方法被调用。
        setIntent(intent);
        mShare.setHandleWeiboResponse(intent);
    }
	
	/**
	 * Builds the text part of a Weibo message with fixed text.
	 */
	private TextObject getTextObj() {
		Log.e("get text obj ", "weibo");
        TextObject textObject = new TextObject();
        textObject.text = "请输入分享文本";
        return textObject;
    }
	
	private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // Each page object gets a fresh GUID; the title and description come from rest_info.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = rest_info.get("name").toString();
        mediaObject.description = rest_info.get("description").toString();
        // 设置缩略图
        mediaObject.setThumbImage(DingdingUtil.returnBitMap(rest_info.get("item_imgurl").toString()+"@100h_100w"));
        // The link is the same restaurant URL used by the other share targets.
        mediaObject.actionUrl = Common.RESTAURANT_URL+rest_info.get("_id").toString();
        mediaObject.defaultText = "舌尖旅行";
        return mediaObject;
    }
	
	/**
	 * Only the text and webpage flags change the message; the other flags are accepted but not
	 * read.
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWebpage,
            boolean hasMusic, boolean hasVideo, boolean hasVoice) {
		 
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // Each enabled part is attached to the multi-message.
        if (hasText) {
            weiboMessage.textObject = getTextObj();
        }
        if (hasWebpage) {
            weiboMessage.mediaObject = getWebpageObj();
        }
 
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        // The transaction id is the current time in milliseconds.
        request.multiMessage = weiboMessage;
 
        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(this, request);
    }


	/**
	 * Weibo share responses are accepted without any action.
	 */
	@Override
	public void onResponse(BaseResponse arg0) {
		
	}
	
	/**更新评论列表**/
	public void CommentUpdate(JSONObject comment){
		this.comment_total ++;
		
		final View comView = getLayoutInflater().inflate(R.layout.item_comment, null);
		TextView com_count = (TextView)findViewById(R.id.comment_total);
		LinearLayout com_layout = (LinearLayout)findViewById(R.id.one_comment_layout);
		// The old preview is removed so only the newest comment is shown.
		com_layout.removeAllViews();
		// The section is made visible and the "all comments" row made clickable, because
		// CommentInit skips both when the count is zero.
		findViewById(R.id.rest_comment_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.comment_more_layout).setOnClickListener(this);
		com_count.setText("查看全部评论 ("+String.valueOf(this.comment_total)+")");
		comView.findViewById(R.id.dashline).setVisibility(View.GONE);
		
		try {
//			头部信息
			final JSONObject usrObject = comment.getJSONObject("user_info");
			TextView user_name = (TextView)comView.findViewById(R.id.nameLabel);
			if(usrObject.has("user")){
				user_name.setText(usrObject.getString("user"));
			}else{
				user_name.setText("未知网友");
			}
			
			TextView dateLabel = (TextView)comView.findViewById(R.id.commentDate);
			dateLabel.setText(comment.getString("datetime"));
			
			ImageView headView = (ImageView)comView.findViewById(R.id.item_headimg);
			headView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MerchantDetailActivity.this, UserCenterActivity.class);
					try {
						intent.putExtra("user_id", usrObject.getString("user_id"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			comView.findViewById(R.id.comment_images_layout).setVisibility(View.GONE);
			comView.findViewById(R.id.comment_opt_layout).setVisibility(View.GONE);
			
			if(usrObject.has("head_image")&&!usrObject.getString("head_image").equals("")){
				ImageLoader.getInstance().displayImage(usrObject.getString("head_image"), headView);
			}
			
			
			TextView descLabel = (TextView)comView.findViewById(R.id.descLabel);
			// Rendering follows CommentInit: translated content first, else the original.
			if(!comment.getString("content_dst").equals("")){
				descLabel.setText(comment.getString("content_dst"));
			}else{
				descLabel.setText(comment.getString("content"));
			}
			
			com_layout.addView(comView);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only result code 1001 is handled, whatever the request code was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==1001){
			// The "comment" extra holds the new comment as a JSON string, passed to CommentUpdate.
			String comdetail = data.getStringExtra("comment");
			try {
				this.CommentUpdate(new JSONObject(comdetail));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Listener for a Weibo request that clears the stored access token when the response reports
	 * success.
	 */
	private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            // Empty responses are ignored; parse errors are caught and printed.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    // The result is compared case-insensitively, so "TRUE" or "true" both clear
                    // the token.
                    if ("true".equalsIgnoreCase(value)) {
                        AccessTokenKeeper.clear(MerchantDetailActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException arg0) {
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so analytics can track time on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics session started in onResume.
		MobclickAgent.onPause(this);
	}
}
