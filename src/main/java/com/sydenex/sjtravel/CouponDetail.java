/*
 * Shows one coupon's details fetched from the server and lets the user claim it, view its full
 * image, or delete a claimed one. onCreate reads the coupon and restaurant ids from the intent and
 * posts the detail request. The JSON answer is stored in coupon and rendered by ViewInit, which
 * also sets the exist and button_click_able flags that onClick checks. Claim and delete callbacks
 * report through mHandler with message 1 (delete answered), 2 (claim succeeded) or 3 (hide the
 * note), so flag changes and view updates run on the main thread. After a deletion, leaving the
 * screen hands a result back to the caller.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Coupon;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetail extends Activity implements View.OnClickListener{
	private Activity activity;
	/**
	 * Overwritten in onCreate from the intent. The value "user_coupon_list" shows the delete
	 * button for a held coupon and allows the delete flag in the returned result.
	 */
	protected String into_from = "coupon_list";
	protected String coupon_id;
	protected String restaurant_id;
	protected JSONObject coupon = null;
	protected JSONObject rest_info = null;
	private ProgressHUD progresshud = null;  
	/**
	 * True once the user holds the coupon, either because the detail's exist field is 1 or because
	 * a claim succeeded. It switches the main button between claiming and showing the image.
	 */
	private boolean exist = false;
	/**
	 * Set by the claim callback before it sends message 2; the handler reads it to decide whether
	 * to mark the coupon as held.
	 */
	private boolean success = false;
	private Handler mHandler = null;
	private String top_img_size = "";  
	/**
	 * Built in onCreate as a size suffix appended to the restaurant image URL for the small
	 * thumbnail.
	 */
	private String small_img_size = "";
	private String coupon_img_url = "";
	/**
	 * Set when the delete request answers error_code "0", and cleared once message 1 has reset the
	 * views. While it is true, further delete taps are ignored.
	 */
	private boolean delete = false;
	/**
	 * True after a completed deletion that no new claim has followed; only then does leaving the
	 * screen set a result.
	 */
	private boolean is_delete = false;
	/**
	 * Screen width in pixels, used as the target width when the full coupon image is scaled.
	 */
	private int imgView_width;
	/**
	 * True while the full coupon image is on screen, so that back closes the image instead of the
	 * activity.
	 */
	private boolean coupon_img_show = false;
	/**
	 * Turned false when the coupon is out of date, which makes taps on the main button do nothing.
	 */
	private boolean button_click_able = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_detail);
		activity = this;

		Intent intent = getIntent();
		into_from = intent.getStringExtra("into_from");
		coupon_id = intent.getStringExtra("coupon_id");
		restaurant_id = intent.getStringExtra("restaurant_id");
		
		// Kept hidden until the detail answer has been parsed and rendered by DataInit.
		findViewById(R.id.coupon_info_layout).setVisibility(View.INVISIBLE);
		
		onBind();
		GetCouponDetailInfo();
		
		// If dip2px returns 128 for 64 dp, the suffix is "@128w_128h".
		small_img_size = "@" + DingdingUtil.dip2px(this, 64) + "w_" + DingdingUtil.dip2px(this, 64) + "h";
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int twidth = dm.widthPixels;
		DingdingUtil.dip2px(getApplicationContext(), 170);
		imgView_width = twidth;
		// Created in onCreate on the main thread, so messages sent from the network callbacks or
		// from NoteSynTask's worker thread are handled here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					DingdingDialog.closeWaitDialogWithBg();
					if (success) {
						exist = true;
						((TextView)findViewById(R.id.get_text)).setText("查看");
						exist = true;
						// The delete button appears only when the screen was opened from the
						// user's own coupon list.
						if (into_from.equals("user_coupon_list")) {
							findViewById(R.id.delete).setVisibility(View.VISIBLE);
						}
						
						//显示提示框
						findViewById(R.id.note_dialog).setVisibility(View.VISIBLE);
						//1000毫秒后消失
						NoteSynTask();
						// A new claim cancels an earlier deletion, so leaving the screen
						// afterwards sets no result.
						is_delete = false;
					}
				}
				 else if (msg.what == 1) {
					DingdingDialog.closeWaitDialogWithBg();
					// Without a confirmed deletion, message 1 only closes the wait dialog.
					if (delete) {
						TextView get_text = ((TextView)findViewById(R.id.get_text));
						get_text.setText("免费领取");
						findViewById(R.id.delete).setVisibility(View.INVISIBLE);
						success = false;
						exist = false;
						delete = false;
						is_delete = true;
						try {
							// A coupon that is deleted but out of date cannot be claimed again:
							// the button is disabled and given the expired background.
							if (coupon.getBoolean("OutOfDate")) {
								button_click_able = false;
								findViewById(R.id.get).setBackgroundResource(R.drawable.four_corner22);
								get_text.setText("已过期");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (msg.what == 3) {
					// Sent by NoteSynTask about one second after the note was shown.
					findViewById(R.id.note_dialog).setVisibility(View.GONE);
				}
			}
		};
		
		
		// Tapping the overlay or the image itself closes the full image, the same as pressing back
		// while it is shown.
		findViewById(R.id.coupon_image_layout).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				coupon_img_show = false;
			    findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
				findViewById(R.id.coupon_image_layout).setVisibility(View.GONE);
			  }
			});
		
		findViewById(R.id.coupon_imageview).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				coupon_img_show = false;
			    findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
				findViewById(R.id.coupon_image_layout).setVisibility(View.GONE);
			  }
			});
		
	}
	
	/**
	 * All five views share this activity's onClick, which tells them apart by id.
	 */
	protected void onBind() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.get).setOnClickListener(this);
		findViewById(R.id.into).setOnClickListener(this);
		findViewById(R.id.rest_base_info).setOnClickListener(this);
	    
	} 
	/**
	 * The handler's parseResponse returns null, so both callbacks work only on the raw text. On a
	 * failed request the network error view replaces the info layout.
	 */
	protected void GetCouponDetailInfo() {
		progresshud = ProgressHUD.show(this, "", true, true, null);  
		StringEntity body = Coupon.coupon_detail(coupon_id, restaurant_id, this);  
		AsyncHttp.post(this, Coupon.coupon_detail_interface_url, body, "application/json", new BaseJsonHttpResponseHandler(){
			@Override
            public void onSuccess(int statusCode, Header[] headers, String rawResponse, Object response) {            
				DataInit(rawResponse); 
				progresshud.dismiss();  
			}

			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, Object errorResponse) {            
				progresshud.dismiss();
				findViewById(R.id.net_error).setVisibility(View.VISIBLE);
				findViewById(R.id.coupon_info_layout).setVisibility(View.GONE);
			}

			@Override
            protected Object parseResponse(String rawData, boolean isFailure) throws Throwable {            
				return null;
			}
		});
	}
	
	/**
	 * If the body is not JSON, the network error view is shown as on a failed request, and the
	 * info layout stays hidden.
	 */
	protected void DataInit(String data) {
		try {
			coupon = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			findViewById(R.id.net_error).setVisibility(View.VISIBLE);
			return;
		}
		ViewInit();
		
		findViewById(R.id.coupon_info_layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Any missing or mistyped key makes org.json throw a JSONException; it is caught here, so
	 * views not reached before the failing key keep their layout defaults.
	 */
	protected void ViewInit() {
		try{
			TextView top_title = (TextView)findViewById(R.id.top_title);
			ImageView top_imgView =(ImageView) findViewById(R.id.top_image);
			ImageView small_imgView =(ImageView) findViewById(R.id.rest_small_img);
			
			TextView coupon_date = (TextView)findViewById(R.id.date);
			
			TextView coupon_desc = (TextView)findViewById(R.id.coupon_desc);
			TextView coupon_rule = (TextView)findViewById(R.id.coupon_rule);
			
			TextView rest_address = (TextView)findViewById(R.id.rest_address);
			TextView rest_name = (TextView)findViewById(R.id.rest_name);
			TextView rest_score = (TextView)findViewById(R.id.score);
			TextView rest_distance = (TextView)findViewById(R.id.distance);
			TextView get_text = (TextView)findViewById(R.id.get_text);
			
			coupon_img_url = coupon.getString("image");
			// Only the value 1 marks the coupon as held. Any other value leaves exist as it was.
			if(coupon.getInt("exist")==1){
				exist=true;
			}
			
			if (exist) {
				get_text.setText("查看");
				if (!into_from.equals("user_coupon_list")) {
					findViewById(R.id.delete).setVisibility(View.GONE);
				}
				else
					findViewById(R.id.delete).setVisibility(View.VISIBLE);
			} else {
				//检查过期字段
				if (coupon.getBoolean("OutOfDate")) {
					button_click_able = false;
					findViewById(R.id.get).setBackgroundResource(R.drawable.four_corner22);
					get_text.setText("已过期");
				} else {
					
					get_text.setText("免费领取");
					findViewById(R.id.delete).setVisibility(View.GONE);
				}
			}
			
			String top_img = "";
			// Any nonzero type hides the restaurant block and takes the title and top image from
			// the coupon itself. It also clears restaurant_id, so later claim and delete requests
			// send an empty restaurant id. Type 0 fills the restaurant block from restaurant_info
			// instead.
			if (coupon.getInt("type") != 0) {
				findViewById(R.id.rest_base_info).setVisibility(View.GONE);
				top_title.setText(coupon.getString("title"));
				top_img = coupon.getString("top_image");
				restaurant_id = "";
			}
			else {
				rest_info = coupon.getJSONObject("restaurant_info");
				
				String name = rest_info.getString("name_dst");
				String score = rest_info.getString("score") + "分";
				top_img = rest_info.getJSONObject("image").getString("url");
				String address = rest_info.getString("address");
				JSONArray labels = rest_info.getJSONArray("kind_lable");
				
				String diString="";	
				// An empty distance string leaves the text blank. Otherwise 0.35 becomes "350m",
				// and 2.1 is rounded up to "3km".
				if(!rest_info.getString("distance").equals("")){
					double distance = rest_info.getDouble("distance");
					if(distance<1)
						diString+=(int)(distance*1000)+"m";
					else
						diString+=(int)Math.ceil(distance)+"km";
				}
				
				rest_distance.setText(diString);
				
				
				LinearLayout labelLayout = (LinearLayout)findViewById(R.id.label_layout);
				// At most the first three labels are shown, each with its own background and text
				// color. Every label after the first gets a 15 px left margin.
				for(int i=0;i<labels.length()&&i<3;++i){
					TextView textView = new TextView(this);
					textView.setTextSize(11);
					textView.setPadding(15, 3, 15, 3);
					textView.setMaxLines(1);
					
					if(i==0){
						textView.setBackgroundResource(R.drawable.four_corner23);
						// Blending with black at 0.6 gives the text color; for #D5FAD4 that is
						// rgb(127, 150, 127).
						textView.setTextColor(alphaColor(Color.parseColor("#D5FAD4"), 0, 0.6f));
					}
					else{
						LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(15, 0, 0, 0); 
						textView.setLayoutParams(lp);
						if(i==1){
							textView.setBackgroundResource(R.drawable.four_corner24);
							textView.setTextColor(alphaColor(Color.parseColor("#FFE8E8"), 0, 0.6f));
						}
						else if(i==2){
							textView.setBackgroundResource(R.drawable.four_corner25);
							textView.setTextColor(alphaColor(Color.parseColor("#E7E9FF"), 0, 0.6f));
						} 
					}
					
					try {
						textView.setText(labels.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					labelLayout.addView(textView);
				}
				
				
				top_title.setText(name);
				rest_name.setText(name);
				rest_address.setText(address);
				rest_score.setText(score);
				// The thumbnail reuses the restaurant's top image URL with the small size suffix.
				ImageLoader.getInstance().displayImage(top_img + small_img_size, small_imgView);
			}
			
			coupon_date.setText("有效期: " + coupon.getString("start_time") + "~" + coupon.getString("end_time"));
			coupon_desc.setText(coupon.getString("label"));
			
			String rule = coupon.getString("rule");
			// An empty rule hides the whole rule section rather than showing a blank one.
			if (rule.equals(""))
				findViewById(R.id.coupon_rule_layout).setVisibility(View.GONE);
			else
				coupon_rule.setText(rule);
			ImageLoader.getInstance().displayImage(top_img + top_img_size, top_imgView);
			
			
			
			Log.e("top_image", top_img + top_img_size);
		}
		catch(JSONException e){
			e.printStackTrace();
		}  
	}
	
	
	/**
	 * Each channel is taken out by mask and shift and blended as alpha*front + (1-alpha)*back,
	 * then truncated to an int. Any alpha byte in the inputs is dropped, and Color.rgb returns an
	 * opaque color. For example, with front red 213, back 0 and alpha 0.6, red becomes 127.
	 */
	public int alphaColor(int color_front,int color_back,float alpha){
		int front_red = color_front & 0xFF0000; front_red = front_red >> 16;
        int front_green = color_front & 0x00FF00; front_green = front_green >> 8;
        int front_blue = color_front & 0x0000FF; 
        int back_red = color_back & 0xFF0000; back_red = back_red >> 16;
        int back_green = color_back & 0x00FF00; back_green = back_green >> 8;
        int back_blue = color_back & 0x0000FF;
        return Color.rgb((int)(front_red*alpha+(1.0f-alpha)*back_red),
        		(int)(front_green*alpha+(1.0f-alpha)*back_green),(int)(front_blue*alpha+(1.0f-alpha)*back_blue));
	}
	
	@Override
	public void onClick(View v) {
		// Same exit logic as onBackPressed when no image is shown: a result is set only after a
		// deletion.
		if (v.getId() == R.id.back) {
			if (is_delete) {
				Intent intent = new Intent();
				// The delete extra is added only when the caller was the user's coupon list and
				// the coupon is no longer held.
				if (into_from.equals("user_coupon_list") && !exist)
					intent.putExtra("delete", true);
				setResult(ActionCode.COUPON_DETAIL, intent);
				Log.e("coupondetail", "callback");
			}
			finish();
		}
		else if (v.getId() == R.id.get) {
			if (!button_click_able)
				return;
			if (!exist) {
				MobclickAgent.onEvent(activity, "CouponGet_1_3");
				GetCoupon();
			} else {
				// For a held coupon, the button shows the coupon image instead of sending a
				// request.
				findViewById(R.id.note_dialog).setVisibility(View.INVISIBLE);
			    ShowCouponImage();
				return;
			}
		}
		else if (v.getId() == R.id.delete) {
			
			// Taps are ignored unless the coupon is held and no confirmed deletion is waiting for
			// message 1.
			if (!exist || delete)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("是否确定删除");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   DeleteCoupon();
		          }
		     });
		     
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
	
				public void onClick(DialogInterface dialog, int which) {   
					return ;   
				}   
	
			});  
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else if(v.getId()==R.id.into||v.getId()==R.id.rest_base_info){
			// rest_info is set only for type 0 coupons, and that block is hidden for other types.
			// A missing key is caught and nothing opens.
			try {
				String rest_id = rest_info.getString("restaurant_id");
				Intent intent = new Intent(this,MerchantDetailActivity.class);
				intent.putExtra("_id", rest_id);
				intent.putExtra("_title", rest_info.getString("name_dst"));
				startActivity(intent); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
  /**
   * Hides the main layout and shows the full-screen image layout. An empty image URL shows the
   * error drawable without loading anything.
   */
  public void ShowCouponImage() {
	    findViewById(R.id.layout_main).setVisibility(View.GONE);
		findViewById(R.id.coupon_image_layout).setVisibility(View.VISIBLE);
		final ImageView imgView = (ImageView)findViewById(R.id.coupon_imageview); 
		Log.e("coupon img url", coupon_img_url);
		
		if (coupon_img_url.equals(""))
			imgView.setImageResource(R.drawable.net_error);
		else {
	    progresshud = ProgressHUD.show(this, "", true, true, null);  
		ImageLoader.getInstance().displayImage(coupon_img_url, imgView, new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View arg1,
					Bitmap loadedImage) {
				Log.e("result","success");  
				// The width is always set to the screen width. The height is scaled only when the
				// bitmap is narrower: a 540x300 bitmap on a 1080 px screen becomes 1080x600, while
				// a wider bitmap keeps its height.
				int mScreenWidth = imgView_width;
				int mScreenHeight = loadedImage.getHeight();
				if(loadedImage.getWidth() <imgView_width)
				   mScreenHeight *=  (float)imgView_width / loadedImage.getWidth();
				Bitmap finalbp = Bitmap.createScaledBitmap(loadedImage, mScreenWidth, mScreenHeight, true);
				imgView.setImageBitmap(finalbp);
				progresshud.dismiss();  
				coupon_img_show = true;
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1,
					FailReason arg2) {
				Log.e("result","error");  
				progresshud.dismiss();
				imgView.setImageResource(R.drawable.net_error);
			}

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				
			}
			
		});
		}
		
	}
	
	/**
	 * On a JSON answer, delete is set only for error_code "0", but message 1 is sent either way so
	 * the handler closes the wait dialog. A body that is not JSON is only logged.
	 */
	public void DeleteCoupon() {
		StringEntity body = Coupon.delete_coupon(coupon_id, restaurant_id, this);  
		AsyncHttp.post(this, Coupon.user_coupon_delete_interface_url, body, "application/json", new BaseJsonHttpResponseHandler(){
			@Override
            public void onSuccess(int statusCode, Header[] headers, String rawResponse, Object response) {            
					JSONObject data;
					try {
						data = new JSONObject(rawResponse);
						if (data.getString("error_code").equals("0")) {
							delete = true;
						}
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}					   
			}

			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, Object errorResponse) {           
				// Passes the handler and the same code 1 that a delete answer uses.
				DingdingDialog.popDialogCouponOptionFinish(CouponDetail.this, mHandler, 1, "删除失败");
			}

			@Override
            protected Object parseResponse(String rawData, boolean isFailure) throws Throwable {            
				return null;
			}
		});
	}
	
	protected void GetCoupon() {
		
		// Claiming needs a logged-in user. Otherwise the login screen opens, and onActivityResult
		// retries the claim after a successful login.
		if(DingdingData.getData("isLogin", this).equals("true")){
			StringEntity body = Coupon.add_coupon(coupon_id,restaurant_id, this);  
			
			AsyncHttp.post(this, Coupon.user_coupon_add_interface_url, body, "application/json", new BaseJsonHttpResponseHandler(){
				@Override
		        public void onSuccess(int statusCode, Header[] headers, String rawResponse, Object response) {            
					JSONObject result;
					try {
						Log.e("result",rawResponse);
						result = new JSONObject(rawResponse);
						// The answer counts as success either for error_code "0" or for this exact
						// error text. Any other answer shows a failure dialog.
						if(result.getString("error_code").equals("0")){
							MobclickAgent.onEvent(activity, "CouponGetSuccess_1_3");
							success = true;
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
							
						}else if(result.getString("error").equals("您已领取该优惠券")){
							success = true;
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
						else{
							DingdingDialog.popDialogCouponOptionFinish(CouponDetail.this, mHandler,2,"领取失败");
				        	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					   
				}

				@Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, Object errorResponse) {           
					DingdingDialog.popDialogCouponOptionFinish(CouponDetail.this, mHandler,2,"领取失败");
				}

				@Override
	            protected Object parseResponse(String rawData, boolean isFailure) throws Throwable {            
					return null;
				}
			});
		}else{
			
			LoginActivity.actionLoginActivity(this);
		}
		
		// The slide transition is applied on both the logged-in and the login path.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	public void onBackPressed() {
		// While the full image is shown, back only returns to the main layout.
		if (coupon_img_show) {
			coupon_img_show = false;
		    findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_image_layout).setVisibility(View.GONE);
		}
		else {
			if (is_delete) {
				Intent intent = new Intent();
				if (into_from.equals("user_coupon_list") && !exist)
					intent.putExtra("delete", true);
				setResult(ActionCode.COUPON_DETAIL, intent);
				Log.e("coupondetail", "callback");
			}
			finish();
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The claim is retried only when the login screen reports USER_IS_LOGIN and the stored
		// login flag is "true".
		if(resultCode == ActionCode.USER_IS_LOGIN&&DingdingData.getData("isLogin", this).equals("true")){
			MobclickAgent.onEvent(activity, "CouponLoginToGet_1_3");
			GetCoupon();	
		}
	}
	
	/**
	 * A worker thread sleeps 1000 ms and then sends message 3 to hide the note. If the sleep is
	 * interrupted, the message is sent at once.
	 */
	private void NoteSynTask() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}.start(); 	
	}
}
