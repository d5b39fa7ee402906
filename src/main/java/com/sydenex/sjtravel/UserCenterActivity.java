/*
 * Shows one user's profile: a header with avatar, rank and follow and fan counts, then two
 * switchable tabs listing that user's comments and the restaurants they want to eat at. onCreate
 * reads the target id from the intent and requests the profile. It then wires the buttons and asks
 * for the first page of both lists. Later pages load from the ScrollView's touch listener when the
 * content bottom is reached. Each page request uses the current list size as its offset, and a
 * per-tab loading flag stops overlapping requests. Follow and unfollow go through AddFollow and
 * CancelFollow. Close tells the caller when a follow request was sent.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.UserCommentListAdapter;
import com.sydenex.sjtravel.adapter.WantEatAdapter;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravelmodel.Comment;
import com.sydenex.sjtravelmodel.Friend;
import com.sydenex.sjtravelmodel.UserInfo;
import com.sydenex.sjtravelmodel.Wanteat;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends Activity {
	/**
	 * Id of the profile shown, read from the "user_id" intent extra in initData. Every request
	 * body uses it, and it is compared with the logged-in id to detect the viewer's own profile.
	 */
	private String user_id = "";
	/**
	 * Parsed profile response, null until updateView succeeds. Click handlers treat null as
	 * "profile not loaded yet". AddFollow and CancelFollow update its "fans_total" and "follow"
	 * entries.
	 */
	private JSONObject user_msg;
	public int SCREEN_WIDTH,SCREEN_HEIGHT;//记录当前屏幕的宽度、高度
	
	/**
	 * Every restaurant row AddWantEat has built. Its size is the offset for the next page and the
	 * position captured by each row's button listener.
	 */
	public ArrayList<HashMap<String,Object>> wantEatList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Static, so it is shared by every instance of this screen. It holds each comment object
	 * AddComment has shown, and its size is the offset for the next comment page.
	 */
	public static ArrayList<JSONObject> commentList = new ArrayList<JSONObject>();
	private int skip1 = 0;
	private int skip2 = 0;
	/**
	 * Page size sent with both list requests, so each request asks for at most 3 items.
	 */
	private int page_total = 3;
	/**
	 * Whether the viewer follows this profile. It comes from the profile response and is flipped
	 * only by a successful follow or unfollow, and it chooses which of the two requests a tap
	 * sends.
	 */
	private boolean follow = false;
	private boolean execute = false;//表示正在关注或取消关注操作中
	/**
	 * Set on every tap that sends a follow or unfollow request, whether or not the request later
	 * succeeds. Close reads it.
	 */
	private boolean change = false;//表示关注状态有变化
	
	private FinalBitmap fbBitmap;
	
	private ScrollView scrollView;//主布局滚动子View布局
	
	private LinearLayout comment_layout;//点评布局
	private LinearLayout wanteat_layout;//想吃布局
	
	private int follow_total = 0;//存储关注个数信息
	private int fans_total = 0;//存储粉丝个数信息
	private boolean table_display = false;//用来标识当前浮动的table是显示还是隐藏
	
	private static UserCommentListAdapter commentListAdapter;//点评评论列表
	private WantEatAdapter eatAdapter;//想吃列表
	
	/**
	 * Guards against duplicate page requests while one is in flight, the first pages included. It
	 * is cleared in both the success and failure callbacks.
	 */
	private boolean comment_loading = false;
	/**
	 * Same in-flight guard as comment_loading, for the want-eat list.
	 */
	private boolean wanteat_loading = false;
	
	private DisplayImageOptions options;//显示图片的属性
	
	/**
	 * Row style for AddWantEat. onCreate sets it to 0, which hides each row's avatar and user name
	 * and turns the row button into a "write a comment" button.
	 */
	public int type;
	public static int comm_click_index = 0;
	
	private PullToRefreshListView mPullRefreshListView1,mPullRefreshListView2;//下拉列表
	private ListView listView1,listView2;//列表
	
	/*
	 * 以下四个值分别记录了ScrollView内部listview的滑动事件
	 */
	private float commentLastMotionY;// 按下去的Y方向上的坐标
    private float wanteatLastMotionY;// 按下去的Y方向上的坐标
    private float mLastMotionX;// 按下去的X方向上的坐标
    private float mLastMotionY;// 按下去的Y方向上的坐标
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercenter);
		
		commentLastMotionY = 0;
		wanteatLastMotionY = 0;
		// FinalBitmap loads the restaurant pictures in AddWantEat, showing default1 while loading
		// and on failure.
		fbBitmap = FinalBitmap.create(this);
		fbBitmap.configLoadingImage(R.drawable.default1)
		.configLoadfailImage(R.drawable.default1);//设置图片下载中、下载出错的背景图
		
		//获取当前屏幕分辨率大小
		WindowManager wm = this.getWindowManager();  
        Display display = wm.getDefaultDisplay();   
        // SCREEN_WIDTH goes into each restaurant image URL in AddWantEat.
        SCREEN_WIDTH  =  display.getWidth();   
        SCREEN_HEIGHT  =  display.getHeight();   
		
		// Must be set before the first want-eat page arrives, because AddWantEat reads it for
		// every row.
		type = 0;
		comment_layout = (LinearLayout) findViewById(R.id.commentLayout);
		wanteat_layout = (LinearLayout) findViewById(R.id.wanteatLayout);
		// initData has to run before the list requests. It sets user_id, which both request bodies
		// use, and it clears commentList, so the first comment request asks for offset 0.
		initData();
		bindClick();
		
		// Both flags are raised before the first requests. A touch that reaches the bottom while
		// they are in flight then cannot make DataLoad send the same first page again.
		wanteat_loading = true;
		comment_loading = true;
		getWantEat();
		getComment();
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Posting defers the jump to the top until the view has been laid out.
		scrollView.post(new Runnable() {
		    public void run() {
		    	scrollView.scrollTo(0, 0);
		    }
		});
		
		setListViewHeightBasedOnChildren();
		 
		//滑动事件监听
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			// Message code for the polling messages. The handler ignores any message with a
			// different what.
			private int touchEventId = -9983761;
			// Runs after a finger lift while the view may still be flinging. Each message compares
			// scrollY with 220 dp. A message that flips the header between transparent and white
			// ends the chain with return. A message that finds the header already in the matching
			// state reposts itself after 1 ms.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					View scroller = (View) msg.obj;
					if (msg.what == touchEventId) {
						int scrollY = scroller.getScrollY();
						// This threshold is 220 dp, while the drag code in onTouch uses 180 dp.
						// Between the two heights a drag shows the floating bar and the polling
						// after release hides it again.
						int img_hight = DingdingUtil.dip2px(getApplicationContext(), 220);//得到用户头像背景图的高度，转成px
						if(scrollY >= img_hight){
							//显示
							findViewById(R.id.table_layout2).setVisibility(View.VISIBLE);//表明布局
							if(!table_display){
								table_display = true;
								findViewById(R.id.titlelayout).setBackgroundColor(Color.parseColor("#ffffff"));
								((TextView)findViewById(R.id.user_name)).setTextColor(Color.parseColor("#333333"));
								((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.back);
								findViewById(R.id.baseLine).setVisibility(View.VISIBLE);
								return;
							}
						}
						else{
							//隐藏
							findViewById(R.id.table_layout2).setVisibility(View.GONE);//表明布局
							if(table_display){
								table_display = false;
								findViewById(R.id.titlelayout).setBackgroundColor(Color.parseColor("#00ffffff"));
								((TextView)findViewById(R.id.user_name)).setTextColor(Color.parseColor("#ffffff"));
								((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.back_white);
								findViewById(R.id.baseLine).setVisibility(View.GONE);
								return;
							}
						}
						// Reposts with the same scroller, so the next check reads the scroll
						// position again about 1 ms later.
						handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
					}
				}
			};
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false for every event, so the ScrollView still scrolls normally. This
				// listener only watches.
				float x = event.getX();
				float y = event.getY();
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				    // The down position is recorded for the move and up cases.
				    mLastMotionX = x;
				    mLastMotionY = y;
				    break;
				case MotionEvent.ACTION_MOVE: {
					// Bottom check: the single child's measured height is at most the visible
					// height plus the scroll offset. For example, a 2000 px child in an 800 px
					// view at scrollY 1200 gives 2000 <= 2000, so DataLoad runs.
					int scrollY = v.getScrollY();//得到当前相对于父View的滚动距离
					//如果当前scrollview中的布局为屏幕高度+当前view相对顶部的滚动距离
					 if(scrollView.getChildAt(0).getMeasuredHeight() <= v.getHeight()+scrollY){
						 //加载数据
						 DataLoad();
					 }
					int deltaY = (int) (mLastMotionY - y);
					
					int img_hight = DingdingUtil.dip2px(getApplicationContext(), 180);//得到用户头像背景图的高度，转成px
					// While dragging, the header switches on every move event at 180 dp, with no
					// polling.
					if(scrollY >= img_hight){
						//显示
						findViewById(R.id.table_layout2).setVisibility(View.VISIBLE);//表明布局
						table_display = true;
						findViewById(R.id.titlelayout).setBackgroundColor(Color.parseColor("#ffffff"));
						((TextView)findViewById(R.id.user_name)).setTextColor(Color.parseColor("#333333"));
						((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.back);
						findViewById(R.id.baseLine).setVisibility(View.VISIBLE);
					}
					else{
						//隐藏
						table_display = false;
						findViewById(R.id.table_layout2).setVisibility(View.GONE);//表明布局
						findViewById(R.id.titlelayout).setBackgroundColor(Color.parseColor("#00ffffff"));
						((TextView)findViewById(R.id.user_name)).setTextColor(Color.parseColor("#ffffff"));
						((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.back_white);
						findViewById(R.id.baseLine).setVisibility(View.GONE);
					}
				    break;
				}
				case MotionEvent.ACTION_UP: {
					int deltaY = (int) (mLastMotionY - y);
					int deltaX = (int) (mLastMotionX - x);
					// Starts the polling chain on release, because the ScrollView can keep moving
					// after ACTION_UP.
					handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 1);
				    break;
				}
				}
				return false;
			}
		});
	}
	/**
	 * Loads the next page only for the tab whose layout is visible, and only when that tab's flag
	 * is clear. The flag is raised before the request, so the burst of move events at the bottom
	 * sends one request, which the callback later releases.
	 */
	public void DataLoad(){
		if(comment_layout.getVisibility() == View.VISIBLE && !comment_loading){
			comment_loading = true;
			getComment();
		}
		if(wanteat_layout.getVisibility() == View.VISIBLE && !wanteat_loading){
			wanteat_loading = true;
			getWantEat();
		}
	}
	/**
	 * commentList must be cleared before loading begins. Otherwise the static list would carry over
	 * entries from an earlier profile and skew the offset.
	 */
	public void initData(){
		commentList.clear();
		user_id = getIntent().getStringExtra("user_id");
		// Starts the profile request. The header fields and user_msg fill in when it answers.
		updateView(user_id);
	}
	/**
	 * Wires every static button once. Handlers read user_msg, follow and execute when tapped, so
	 * they act on whatever the latest responses left there.
	 */
	public void bindClick(){
		//关注用户及取消关注
		findViewById(R.id.add_follow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a follow request is running. A logged-out user goes to
				// login instead. A logged-in user's tap does nothing on their own profile, or
				// before the profile has arrived with the follow state.
				if(!execute){
					if(DingdingData.getData("isLogin", UserCenterActivity.this).equals("true")){
						if(user_msg != null && !DingdingData.getData("user_id",UserCenterActivity.this).equals(user_id)){
							// Set before the outcome is known, so Close reports a change even if
							// the request then fails.
							change = true;
							if(follow){
								CancelFollow();
							}else{
								AddFollow();
							}
						}
					}else{
						LoginActivity.actionLoginActivity(UserCenterActivity.this);
					}
				}
			}
		});
		//私信用户
		findViewById(R.id.send_message).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String isLogin = DingdingData.getData("isLogin", UserCenterActivity.this);
				// Opens chat unless the logged-in user is viewing their own profile. user_msg is
				// set only after updateView succeeds, so before that a tap does nothing.
				if(user_msg != null && (!isLogin.equals("true") || !DingdingData.getData("user_id", UserCenterActivity.this).equals(user_id))){
					Intent intent = new Intent(UserCenterActivity.this, ChatActivity.class);
					// The chat screen gets a JSON string under "info": the target "id" and a
					// "message" object with user_id, user_name, head_image and empty content.
					JSONObject content = new JSONObject();
					// If the profile lacks "user" or "head_image", the exception is only printed
					// and the partly built payload is still sent.
					try {
						content.put("id", user_id);
						JSONObject message = new JSONObject();
						message.put("user_id", user_id);
						message.put("user_name", user_msg.getString("user"));
						message.put("head_image", user_msg.getString("head_image"));
						message.put("content", "");
						content.put("message", message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("info", content.toString());
					startActivity(intent);
				}
			}
		});
		//返回跳转
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Close();
			}
		});
		//查看关注用户
		findViewById(R.id.follow_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserCenterActivity.this,FriendListActivity.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("follow_count", follow_total);
				intent.putExtra("fans_count", fans_total);
				intent.putExtra("follow", true);
				intent.putExtra("fans", false);
				intent.putExtra("mine", false);
				startActivity(intent);
			}
		});
		//查看粉丝
		findViewById(R.id.fans_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserCenterActivity.this,FriendListActivity.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("follow_count", follow_total);
				intent.putExtra("fans_count", fans_total);
				intent.putExtra("follow", false);
				intent.putExtra("fans", true);
				intent.putExtra("mine", false);
				startActivity(intent);
			}
		});
		//点击大图，隐藏大图
		final ImageView bigHeadImage = (ImageView)findViewById(R.id.bigHeadImage);
		bigHeadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bigHeadImage.setVisibility(View.INVISIBLE);
			}
		});
		// There are two copies of the tab labels, the inline pair and the pair in the floating
		// table_layout2. Each of the four handlers recolors both pairs: orange (240,85,45) for the
		// active tab and grey (86,94,102) for the other. They only swap which layout is visible.
		// No request is sent, and the next DataLoad loads whichever tab is showing.
		findViewById(R.id.wanteat_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.comment_count)).setTextColor(Color.rgb(86,94,102));
				((TextView)v).setTextColor(Color.rgb(240,85,45));
				wanteat_layout.setVisibility(View.VISIBLE);
				comment_layout.setVisibility(View.GONE);
				((TextView)findViewById(R.id.comment_count2)).setTextColor(Color.rgb(86,94,102));
				((TextView)findViewById(R.id.wanteat_count2)).setTextColor(Color.rgb(240,85,45));
			}
		});
		findViewById(R.id.wanteat_count2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.comment_count)).setTextColor(Color.rgb(86,94,102));
				((TextView)findViewById(R.id.wanteat_count)).setTextColor(Color.rgb(240,85,45));
				wanteat_layout.setVisibility(View.VISIBLE);
				comment_layout.setVisibility(View.GONE);
				((TextView)findViewById(R.id.comment_count2)).setTextColor(Color.rgb(86,94,102));
				((TextView)findViewById(R.id.wanteat_count2)).setTextColor(Color.rgb(240,85,45));
			}
		});
		findViewById(R.id.comment_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.wanteat_count)).setTextColor(Color.rgb(86,94,102));
				((TextView)v).setTextColor(Color.rgb(240,85,45));
				wanteat_layout.setVisibility(View.GONE);
				comment_layout.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.comment_count2)).setTextColor(Color.rgb(240,85,45));
				((TextView)findViewById(R.id.wanteat_count2)).setTextColor(Color.rgb(86,94,102));
			}
		});
		findViewById(R.id.comment_count2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.wanteat_count)).setTextColor(Color.rgb(86,94,102));
				((TextView)findViewById(R.id.comment_count)).setTextColor(Color.rgb(240,85,45));
				wanteat_layout.setVisibility(View.GONE);
				comment_layout.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.comment_count2)).setTextColor(Color.rgb(240,85,45));
				((TextView)findViewById(R.id.wanteat_count2)).setTextColor(Color.rgb(86,94,102));
			}
		});
	}
	public void getComment(){
		// Built by the same UserInfo.getWantEat helper as the want-eat request. Only the URL tells
		// the two apart. After two full pages the offset is 6.
		StringEntity arg = UserInfo.getWantEat(user_id, commentList.size(), page_total);
		AsyncHttp.post(UserCenterActivity.this, UserInfo.USER_COMMENT_LIST, arg,"application/json",new BaseJsonHttpResponseHandler<Object>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Object response) {
				// Cleared first, so the next bottom-reach can request again even if parsing below
				// throws.
				comment_loading = false;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(rawJsonResponse);
					// A zero "count" shows the no-comments image, and any other count hides the
					// error image. The list is appended either way.
					if(jsonObject.getInt("count") == 0){
						ImageView img = (ImageView)findViewById(R.id.comment_error);
						img.setImageResource(R.drawable.no_h_comm);
						img.setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.comment_error).setVisibility(View.GONE);
					}
					// If "list" is missing, the JSONException is caught and no rows are added.
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					AddComment(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				comment_loading = false;
				// The network-error image takes the place of the empty-list image.
				ImageView img = (ImageView)findViewById(R.id.comment_error);
				img.setImageResource(R.drawable.net_error);
				img.setVisibility(View.VISIBLE);
				try {
					// Rethrowing inside try is just a way to print the stack trace.
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	public void getWantEat(){
		// The offset is the number of restaurants already added to wantEatList.
		StringEntity arg = UserInfo.getWantEat(user_id, wantEatList.size(), page_total);
		AsyncHttp.post(UserCenterActivity.this, UserInfo.USER_WANT_EAT_LIST, arg,"application/json",new BaseJsonHttpResponseHandler<Object>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Object response) {
				wanteat_loading = false;
				try {
					// The parse here only picks the empty or non-empty image.
					// Wanteat.restaurant_list below parses the same raw text for the rows.
					if(new JSONObject(rawJsonResponse).getInt("count") == 0){
						ImageView img = (ImageView)findViewById(R.id.wanteat_error);
						img.setImageResource(R.drawable.no_h_eat);
						img.setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.wanteat_error).setVisibility(View.GONE);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				AddWantEat(Wanteat.restaurant_list(rawJsonResponse));
				Log.e("data", wantEatList.toString());
				int want_eat_count = wantEatList.size();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				// Clearing the flag on failure lets the next bottom-reach retry the same offset,
				// since wantEatList did not grow.
				wanteat_loading = false;
				ImageView img = (ImageView)findViewById(R.id.wanteat_error);
				img.setImageResource(R.drawable.net_error);
				img.setVisibility(View.VISIBLE);
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	public void updateView(String user_id){
		Log.e("user_id",user_id);
		// The body carries both the viewed id and the logged-in id stored in DingdingData.
		AsyncHttp.post(UserCenterActivity.this, UserInfo.USER_BASE_INFO_URL, UserInfo.check_user(user_id,DingdingData.getData("user_id", this)),"application/json",new BaseJsonHttpResponseHandler<Object>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Object response) {
				Log.e("request result", rawJsonResponse);
				try {
					// Shared by the small and the enlarged avatar: user_default is shown while
					// loading, for an empty URI and on failure, and images are kept in memory.
					final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.user_default)	//设置图片加载/解码过程中错误时候显示的图片
					.showImageForEmptyUri(R.drawable.user_default)//设置图片Uri为空或是错误的时候显示的图片
					.showImageOnLoading(R.drawable.user_default)	//设置图片在下载期间显示的图片
					.resetViewBeforeLoading(false)	// default设置图片在下载前是否重置，复位
					.cacheInMemory(true)			// default设置下载的图片是否缓存在内存中
					.considerExifParams(false)		// default
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)	// default
					.build();	
				
					final JSONObject userinfoObject = new JSONObject(rawJsonResponse);
					// user_msg is assigned before any field is read. If a later getter throws,
					// user_msg is non-null anyway, so the buttons respond while the header is only
					// partly filled.
					user_msg = userinfoObject;
					
					ImageView headImageView = (ImageView)findViewById(R.id.head_img);//行头像
					// The enlarged view uses the same head_image URL as the small avatar.
					headImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageView bigHeadImage = (ImageView)findViewById(R.id.bigHeadImage);
							bigHeadImage.setVisibility(View.VISIBLE);
							try {
								ImageLoader.getInstance().displayImage(userinfoObject.getString("head_image"), bigHeadImage, options);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					
					TextView nicknamView = (TextView)findViewById(R.id.user_name);
					TextView rankView = (TextView)findViewById(R.id.rank);
					TextView rankDescView = (TextView)findViewById(R.id.rank_dsc);
					TextView commentCountView = (TextView)findViewById(R.id.comment_count);
					TextView wanteatCountView = (TextView)findViewById(R.id.wanteat_count);
					TextView commentCountView2 = (TextView)findViewById(R.id.comment_count2);
					TextView wanteatCountView2 = (TextView)findViewById(R.id.wanteat_count2);
					TextView follow_count_text = (TextView)findViewById(R.id.follow_count);
					TextView fans_count_text = (TextView)findViewById(R.id.fans_count);
					ImageView add_follow = (ImageView)findViewById(R.id.add_follow);
					
					// getBoolean throws when "follow" is absent. The catch then skips every field
					// after this line: counts, name, rank and tab totals.
					follow = userinfoObject.getBoolean("follow");
					if(userinfoObject.getBoolean("follow")){
						add_follow.setImageResource(R.drawable.already_follow);
					}
					
					ImageLoader.getInstance().displayImage(userinfoObject.getString("head_image"), headImageView, options);
					
					// The stored totals are what the follow and fans list buttons pass on.
					follow_count_text.setText(""+ userinfoObject.getInt("follow_total"));
					fans_count_text.setText(""+ userinfoObject.getInt("fans_total"));
					follow_total = userinfoObject.getInt("follow_total");
					fans_total = userinfoObject.getInt("fans_total");
					
					nicknamView.setText(userinfoObject.getString("user"));
					rankView.setText("LV"+ userinfoObject.getInt("rank"));
					rankDescView.setText(userinfoObject.getString("rank_dsc"));
					
					if(userinfoObject.has("follow")){
						follow = userinfoObject.getBoolean("follow");
					}
					ImageView add_follow_img = (ImageView)findViewById(R.id.add_follow);
					// The icon is set in both states, so a profile loaded with follow false shows
					// add_follow1.
					if(follow){
						add_follow_img.setImageResource(R.drawable.already_follow);
					}else{
						add_follow_img.setImageResource(R.drawable.add_follow1);
					}
					
					// Tab labels show the server's totals, not how many rows are loaded, and both
					// label copies get the same text.
					wanteatCountView.setText("想吃(" + userinfoObject.getInt("wanteat_total") +")");
					commentCountView.setText("点评(" + userinfoObject.getInt("comment_total") +")");
					
					wanteatCountView2.setText("想吃(" + userinfoObject.getInt("wanteat_total") +")");
					commentCountView2.setText("点评(" + userinfoObject.getInt("comment_total") +")");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	
	private void setListViewHeightBasedOnChildren() {
	}
	//页面加载评论列表
	private void AddComment(JSONArray arrayobject) {
		for (int i = 0; i < arrayobject.length(); i++) {
			//初始化变量
			View view;
			
			view = getLayoutInflater().inflate(R.layout.item_personal_comment, null);
			
			JSONObject jsonobject = null;

			try {
				jsonobject = arrayobject.getJSONObject(i);//得到当前评论
				
				//读取本地缓存以判断
				String com_id = jsonobject.getString("id");
				// A non-empty cached value under "<id>_good", written by CommentGood, forces the
				// flag to true. The cache never forces it to false, so a server-side true stays.
				if(!DingdingData.getData(com_id+"_good", this).equals("")){
					//表明本地缓存中保存有赞操作
					if(!jsonobject.getBoolean("good_click")){
						jsonobject.put("good_click", true);
					}
				}
				if(!DingdingData.getData(com_id+"_thanks", this).equals("")){
					//表明本地缓存中保存有感谢操作
					if(!jsonobject.getBoolean("thanks_click")){
						jsonobject.put("thanks_click", true);
					}
				}
				
				//赞美感谢点击事件
				final TextView thanks_count,good_count,thanksText,goodText;
				final int gd_count,tk_count;
				final RelativeLayout good_container,thanks_container;
				final ImageView good_img,thanks_img;
				
				thanks_count = (TextView)view.findViewById(R.id.thanks_count);
				good_count = (TextView)view.findViewById(R.id.good_count);
				good_container = (RelativeLayout)view.findViewById(R.id.good_container);
				thanks_container = (RelativeLayout)view.findViewById(R.id.thanks_container);
				good_img = (ImageView)view.findViewById(R.id.good_image);
				thanks_img = (ImageView)view.findViewById(R.id.thanks_image);
				thanksText = (TextView)view.findViewById(R.id.thanks);
				goodText = (TextView)view.findViewById(R.id.good);
				
				tk_count = jsonobject.getInt("thanks_total");
				gd_count = jsonobject.getInt("good_total");
				
				thanks_count.setText("("+ String.valueOf(tk_count) +")");
				good_count.setText("("+ String.valueOf(gd_count) +")");
				
				// Active colors are (245,108,60) and inactive ones are (180,192,204), for both
				// like and thanks.
				if(jsonobject.getBoolean("good_click")){
					good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
					good_img.setImageResource(R.drawable.like_actice);
					((TextView)view.findViewById(R.id.good)).setTextColor(Color.rgb(245, 108, 60));
					good_count.setTextColor(Color.rgb(245, 108, 60));
				}else{
					good_container.setBackgroundResource(R.drawable.comment_opt_bg);
					good_img.setImageResource(R.drawable.like);
					((TextView)view.findViewById(R.id.good)).setTextColor(Color.rgb(180, 192, 204));
					good_count.setTextColor(Color.rgb(180, 192, 204));
				}
				if(jsonobject.getBoolean("thanks_click")){
					thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
					thanks_img.setImageResource(R.drawable.flower_actice);
					((TextView)view.findViewById(R.id.thanks)).setTextColor(Color.rgb(245, 108, 60));
					thanks_count.setTextColor(Color.rgb(245, 108, 60));
				}else{
					thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
					thanks_img.setImageResource(R.drawable.flower);
					((TextView)view.findViewById(R.id.thanks)).setTextColor(Color.rgb(180, 192, 204));
					thanks_count.setTextColor(Color.rgb(180, 192, 204));
				}
				
				// The listeners below edit this same JSONObject that is stored in commentList.
				// Toggled flags and totals stay with the row and travel to the detail screen.
				final JSONObject jsonObject = jsonobject;
				
				good_container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Each tap flips the flag, moves the total by one and sends the
							// matching code. A liked comment with total 5 becomes 4 and sends -1.
							// Another tap makes it 5 again and sends +1. Every tap sends its own
							// request.
							if(jsonObject.getBoolean("good_click")){
								good_container.setBackgroundResource(R.drawable.comment_opt_bg);
								good_img.setImageResource(R.drawable.like);
								jsonObject.put("good_click", false);
								jsonObject.put("good_total", jsonObject.getInt("good_total") - 1);
								goodText.setTextColor(Color.rgb(180, 192, 204));
								CommentGood(jsonObject.getString("id"),-1);
								good_count.setTextColor(Color.rgb(180, 192, 204));
							}else{
								//点击之后的背景色
								good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
								good_img.setImageResource(R.drawable.like_actice);
								jsonObject.put("good_click", true);
								jsonObject.put("good_total", jsonObject.getInt("good_total") + 1);
								goodText.setTextColor(Color.rgb(245, 108, 60));
								CommentGood(jsonObject.getString("id"),1);
								good_count.setTextColor(Color.rgb(245, 108, 60));
							}
							good_count.setText("("+ String.valueOf(jsonObject.getInt("good_total")) +")");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				thanks_container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Same toggle as the like button, with the thanks keys and
							// CommentThanks.
							if(jsonObject.getBoolean("thanks_click")){
								thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
								thanks_img.setImageResource(R.drawable.flower);
								jsonObject.put("thanks_click", false);
								jsonObject.put("thanks_total", jsonObject.getInt("thanks_total") - 1);
								thanksText.setTextColor(Color.rgb(180, 192, 204));
								CommentThanks(jsonObject.getString("id"),-1);
								thanks_count.setTextColor(Color.rgb(180, 192, 204));
							}else{
								//点击之后的背景色
								thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
								thanks_img.setImageResource(R.drawable.flower_actice);
								jsonObject.put("thanks_click", true);
								jsonObject.put("thanks_total", jsonObject.getInt("thanks_total") + 1);
								thanksText.setTextColor(Color.rgb(245, 108, 60));
								CommentThanks(jsonObject.getString("id"),1);
								thanks_count.setTextColor(Color.rgb(245, 108, 60));
							}
							thanks_count.setText("("+ String.valueOf(jsonObject.getInt("thanks_total")) +")");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				//餐厅名称
				TextView item_name = (TextView) view.findViewById(R.id.item_name);
				item_name.setText(jsonobject.getString("restaurant_name"));
				
				//跳转餐厅详情
				view.findViewById(R.id.viewDetail).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(UserCenterActivity.this, MerchantDetailActivity.class);
						try {
							intent.putExtra("_id", jsonObject.getString("restaurant_id").toString());
							intent.putExtra("_title", jsonObject.getString("restaurant_name").toString());
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				//星级评定
				int star_tags[] = {R.id.star1,R.id.star2,R.id.star3,R.id.star4,R.id.star5};//星级资源文件id
				//取得亮星序列
				ArrayList<Integer> starArrayList = Starhandler.getStar(Double.parseDouble(jsonobject.getString("score")));
				for(int k = 0;k < star_tags.length;k++){
					ImageView starView = (ImageView)view.findViewById(star_tags[k]);//获取当前需要修改资源的ImageView
					starView.setImageResource(starArrayList.get(k));//修改星级评定
				}
				
				//添加评论时间
				TextView commentDateView = (TextView)view.findViewById(R.id.commentDate);
				commentDateView.setText(jsonobject.getString("datetime"));
				
				//评论内容
				TextView descView = (TextView)view.findViewById(R.id.descLabel);
				// A non-empty content_dst is shown in place of content.
				if(jsonobject.getString("content_dst").equals("")){
					descView.setText(jsonobject.getString("content"));
				}else{
					descView.setText(jsonobject.getString("content_dst"));
				}//评论内容
				
				//显示评论图片
				JSONObject ImageObject = jsonobject.getJSONObject("images");//得到评论图片集合
				// With no images the whole image row is hidden. Otherwise at most the first four
				// URLs fill comment_image1 to comment_image4.
				JSONArray images_list = ImageObject.getJSONArray("list");
				if(images_list.length() == 0){
					//隐藏图片集合
					view.findViewById(R.id.comment_images_layout).setVisibility(View.GONE);
				}else{
					ImageView com_img = null;
					for(int k = 0;k < images_list.length() && k < 4;k++){
						JSONObject img = images_list.getJSONObject(k);//得到当前评论图片物件
						String url = img.getString("url");//得到当前评论图片地址
						
						//根据循环次数获取相应的ImageView组件并修改
						if(k == 0){
							com_img = ((ImageView)view.findViewById(R.id.comment_image1));
						}else if(k == 1){
							com_img = ((ImageView)view.findViewById(R.id.comment_image2));
						}else if(k == 2){
							com_img = ((ImageView)view.findViewById(R.id.comment_image3));
						}else{
							com_img = ((ImageView)view.findViewById(R.id.comment_image4));
						}
						// Width is (MainActivity.width - 38 dp) / 4 and height is
						// (MainActivity.width - 50 dp) / 4. If width is 1080 and dip2px(38) gives
						// 114, each image is 966 / 4 = 241 px wide.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((MainActivity.width-DingdingUtil.dip2px(this, 38))/4, (MainActivity.width-DingdingUtil.dip2px(this, 50))/4);
						// Only the first three images get a 6 dp right margin, so the fourth ends
						// flush.
						if(k != 3){
							layoutParams.rightMargin = DingdingUtil.dip2px(this, 6);
						}
						com_img.setLayoutParams(layoutParams);
						//使用UniversalImageLoader加载网络图片
						ImageLoader.getInstance().displayImage(url, com_img, DingDingOptions.options);
					}//多张评论图片填充循环
				}//评论存在图片

				// The row is added to the layout and to commentList only after every field has
				// been filled, so the offset counts only finished rows.
				comment_layout.addView(view);
				commentList.add(jsonobject);//将现在集合保存
				
				//行点击事件监听
				final JSONObject jsonObject2 = jsonobject;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(UserCenterActivity.this,CommentDetailActivity.class);// 指定跳转的页面
						// The detail screen gets this row's JSON as it is at tap time, toggled
						// flags and totals included, with request code 3.
						intent.putExtra("comment", jsonObject2.toString());
						intent.putExtra("index", 0);
						intent.putExtra("type", "normal");
						startActivityForResult(intent, 3);
					}
				});
			} catch (JSONException e) {// 添加单个评论失败
				e.printStackTrace();
			}
		}
	}
	//页面加载完成后加载所有商家列表用户想吃的列表
	private void AddWantEat(ArrayList<HashMap<String,Object>> arrayList){
		for (int i = 0; i < arrayList.size(); i++) {
			//初始化变量
			View view;
			
			view = getLayoutInflater().inflate(R.layout.item_eat, null);
			
			HashMap<String,Object> map = arrayList.get(i);
			
			//大图
			final ImageView imageView = (ImageView)view.findViewById(R.id.item_pic);
			if(map.containsKey("item_imgurl")){
				// The URL is the image address, "@", the screen width, then "w_100q". A 1080 px
				// screen gives "<url>@1080w_100q".
				fbBitmap.display(imageView,String.format("%s@%dw_100q", map.get("item_imgurl").toString(),SCREEN_WIDTH));//FinalBitmap加载图片
			}
			ImageView headImageView = (ImageView)view.findViewById(R.id.item_headimg);//点评用户头像
			TextView usernameTextView = (TextView)view.findViewById(R.id.item_username);
			final ImageView clickSCView = (ImageView)view.findViewById(R.id.click_sc);
			
			TextView nameView = (TextView)view.findViewById(R.id.item_name);//餐厅名称
			TextView comment_countView = (TextView)view.findViewById(R.id.item_comment_count);//想吃人数
			TextView priceView = (TextView)view.findViewById(R.id.item_price);//餐厅人均价格
			TextView descView = (TextView)view.findViewById(R.id.item_desc);//备注
			
			// A non-empty item_name_dst is shown. Otherwise item_name is used.
			if(!map.get("item_name_dst").toString().equals("")){
				nameView.setText(map.get("item_name_dst").toString());
			}else{
				nameView.setText(map.get("item_name").toString());
			}
			//想吃人数
			comment_countView.setText(map.get("wanteat_count").toString()+"人想吃");
			
			View price_after = view.findViewById(R.id.price_after);
			
			//行点击事件监听
			final HashMap<String,Object> hashMap = map;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(UserCenterActivity.this, MerchantDetailActivity.class);
					intent.putExtra("_id", hashMap.get("item_id").toString());
					// The title extra is always item_name_dst, even when the row shows item_name.
					intent.putExtra("_title", hashMap.get("item_name_dst").toString());
					startActivity(intent);
				}
			});
			//是否显示券
			if(map.containsKey("coupon") && (Boolean)map.get("coupon")){
				view.findViewById(R.id.coupon_icon).setVisibility(View.VISIBLE);
			}
			
			//是否显示人均价格
			if(!map.get("price").toString().equals("")){
				priceView.setText("￥" + map.get("price").toString());
				price_after.setVisibility(View.VISIBLE);
			}else{
				priceView.setText("");
				price_after.setVisibility(View.GONE);
			}
			
			//是否显示备注
			if(map.containsKey("desc")){
				if(!map.get("desc").toString().equals("")){
					descView.setText(map.get("desc").toString());
					descView.setVisibility(View.VISIBLE);
				}else{
					descView.setVisibility(View.GONE);
				}
			}else{
				if(!map.get("description").toString().equals("")){
					descView.setText(map.get("description").toString());
					descView.setVisibility(View.VISIBLE);
				}else{
					descView.setVisibility(View.GONE);
				}
			}
			
			//显示特色标签
			LinearLayout labelLayout = (LinearLayout)view.findViewById(R.id.label_container);
			labelLayout.removeAllViews();
			JSONArray labelArray = new JSONArray();
			
			// Labels come from an "item_label" JSONArray or from a "label" string split on four
			// spaces. At most 3 are shown. The first has no margin and a pale green background,
			// and the second and third get a 15 px left margin and pale red and pale blue
			// backgrounds.
			if(map.containsKey("item_label")){
				labelArray = (JSONArray)map.get("item_label");
			}else if(map.containsKey("label")){
				String labels[] = map.get("label").toString().split("    ");
				for(int k = 0;k < labels.length;k++){
					labelArray.put(labels[k]);
				}
			}
			
			int label_count = 0;
			if(labelArray.length() > 3){
				label_count = 3;
			}else{
				label_count = labelArray.length();
			}
			for(int k = 0 ; k < label_count ; k++ ){
				TextView v = new TextView(this);
				v.setTextSize(12);
				v.setTextColor(Color.parseColor("#949ea8"));
				v.setPadding(15, 3, 15, 3);
				v.setMaxLines(1);
				if(k == 0){
					v.setBackgroundColor(Color.rgb(245, 255, 245));
				}else{
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(15, 0, 0, 0);
					v.setLayoutParams(lp);
					if(k == 1){
						v.setBackgroundColor(Color.rgb(255, 245, 245));
					}else if(k == 2){
						v.setBackgroundColor(Color.rgb(245, 245, 255));
					}
				}
				try {
					v.setText(labelArray.getString(k));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				labelLayout.addView(v);
			}//结束标签填充循环
			
			//显示用户头像
			if(type == 0){//如果显示的是自己想吃的：1.取消头像显示；2.把click sc按钮改成点评按钮
				headImageView.setVisibility(View.GONE);
				usernameTextView.setVisibility(View.GONE);
				clickSCView.setImageResource(R.drawable.evaluation);
			}else if(type == 3 || type == 2 || type ==1){//如果是搜索、收藏想吃以及个人想吃的话，需要把用户头像取消掉
				DataApplication dataApplication = (DataApplication) UserCenterActivity.this.getApplication();
				// For types 1 to 3, the button state comes from the application cache: "1" under
				// this item_id means the restaurant is already marked.
				if(dataApplication.getCacheMap().containsKey(map.get("item_id").toString()) && dataApplication.getCacheMap().get(map.get("item_id").toString()).equals("1")){
					clickSCView.setImageResource(R.drawable.click_eat_active);
				}else{
					clickSCView.setImageResource(R.drawable.click_eat_normal);
				}
				
				headImageView.setVisibility(View.GONE);
				usernameTextView.setVisibility(View.GONE);
			}else{//其他显示头像
				headImageView.setVisibility(View.VISIBLE);
				usernameTextView.setVisibility(View.VISIBLE);
			}
			
			//星级评定
			int star_tags[] = {R.id.star1,R.id.star2,R.id.star3,R.id.star4,R.id.star5};//星级资源文件id
			//取得亮星序列
			ArrayList<Integer> starArrayList = Starhandler.getStar(Double.parseDouble(map.get("item_score").toString()));
			for(int k = 0;k < star_tags.length;k++){
				ImageView starView = (ImageView)view.findViewById(star_tags[k]);//获取当前需要修改资源的ImageView
				starView.setImageResource(starArrayList.get(k));//修改星级评定
			}
			
			TextView distanceView = (TextView)view.findViewById(R.id.item_distance);
			// Shows region and locality joined by a full-width comma.
			distanceView.setText(map.get("region").toString() + "，" + map.get("locality").toString());
			
			// Captured before wantEatList.add below, so it equals this row's index in wantEatList.
			final int position = wantEatList.size();
			clickSCView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For type 0, a logged-in user opens AddCommentActivity in "add" mode for this
					// restaurant, and a logged-out user goes to login.
					if(type == 0){
						if(DingdingData.getData("isLogin", UserCenterActivity.this).equals("true")){
							Intent intent = new Intent(UserCenterActivity.this, AddCommentActivity.class);
							intent.putExtra("type", "add");
							intent.putExtra("restaurant_id", hashMap.get("item_id").toString());
							startActivity(intent);
						}else{
							LoginActivity.actionLoginActivity(UserCenterActivity.this);
						}
					}else{
						DataApplication dataApplication = (DataApplication) UserCenterActivity.this.getApplication();
						if(dataApplication.getCacheMap().containsKey(hashMap.get("item_id").toString()) && dataApplication.getCacheMap().get(hashMap.get("item_id").toString()).equals("1")){
							// These branches change EatFragment's static list at this row's
							// position and refresh its adapter.
							EatFragment.arrayList2.get(position).put("wanteat_count", Integer.parseInt(EatFragment.arrayList2.get(position).get("wanteat_count").toString()) - 1);
							//如果已经点击了想吃则点击后变正常并更新列表信息
							
							dataApplication.getCacheMap().remove(hashMap.get("item_id").toString());
							clickSCView.setImageResource(R.drawable.click_eat_normal);
							DBHandler.deleteCollection(hashMap.get("item_id").toString(),UserCenterActivity.this);
							EatFragment.eatAdapter2.notifyDataSetChanged();
						}else if(type == 3 || type == 2 || type ==1){//如果是搜索、收藏想吃以及个人想吃的话
							//未点击状态则变为点击状态并保存
							clickSCView.setImageResource(R.drawable.click_eat_active);
							DBHandler.insert(UserCenterActivity.this, hashMap, 0);
							
							EatFragment.eatAdapter2.notifyDataSetChanged();
						}
					}
				}
			});
			
			wanteat_layout.addView(view);
			wantEatList.add(map);//保存以填充列表
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the analytics session on resume and on pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()  {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	//感谢
	public void CommentThanks(String comment_id,int code){
		// The body is built before the local record changes. Code 1 stores "<id>_thanks" and any
		// other code deletes it, so AddComment's next render follows the last tap whatever the
		// server answers. Both callbacks are empty.
		ByteArrayEntity arg = Comment.comment_thanks(comment_id,code,this);
		if(code == 1){
			DingdingData.writeData(comment_id+"_thanks", "Yes");
		}else{
			DingdingData.delData(comment_id+"_thanks");
		}
		AsyncHttp.post(this, Comment.comment_thanks_interface_url, arg, "application/json", new BaseJsonHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,String arg3, Object arg4) {}
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2, Object arg3) {}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	//点赞
	public void CommentGood(String comment_id,int code){
		// Same pattern as CommentThanks, with the "<id>_good" key and the like endpoint.
		ByteArrayEntity arg = Comment.comment_good(comment_id,code,this);
		if(code == 1){
			DingdingData.writeData(comment_id+"_good", "Yes");
		}else{
			DingdingData.delData(comment_id+"_good");
		}
		AsyncHttp.post(this, Comment.comment_good_interface_url, arg, "application/json", new BaseJsonHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,String arg3, Object arg4) {}
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2, Object arg3) {}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	//添加关注用户
	public void AddFollow(){
		// Raised before the request so the follow button ignores taps until a callback clears it.
		execute = true;
		String mine_id = DingdingData.getData("user_id", this);
		String token = DingdingData.getData("token", this);
		AsyncHttp.post(this, Friend.USER_ADD_FOLLOW, Friend.AddFollow(token, mine_id, user_id),"application/json",new BaseJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Object response) {
				execute = false;
				try {
					JSONObject result = new JSONObject(rawJsonResponse);
					Log.e("add follow result", rawJsonResponse);
					// error_code is compared as a string, and only "0" counts as success. Any
					// other value just clears execute and leaves the screen as it was.
					if(result.getString("error_code").equals("0")){
						// On success the fan count goes up by one in user_msg and on screen, for
						// example 10 to 11. The fans_total field passed to the friend list keeps
						// its profile value.
						int fans_count = user_msg.getInt("fans_total");
						user_msg.put("fans_total", fans_count + 1);
						user_msg.put("follow", true);
						follow = true;
						((TextView)findViewById(R.id.fans_count)).setText(""+ user_msg.getInt("fans_total"));
						((ImageView)findViewById(R.id.add_follow)).setImageResource(R.drawable.already_follow);
						DingdingDialog.showToast(UserCenterActivity.this, "关注成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				execute = false;
			}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	//取消关注用户
	public void CancelFollow(){
		// Mirrors AddFollow. On error_code "0" the fan count drops by one, for example 10 to 9,
		// and the icon returns to add_follow1.
		execute = true;
		String mine_id = DingdingData.getData("user_id", this);
		String token = DingdingData.getData("token", this);
		AsyncHttp.post(this, Friend.USER_CANCEL_FOLLOW, Friend.CancelFollow(token, mine_id, user_id),"application/json",new BaseJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Object response) {
				execute = false;
				try {
					JSONObject result = new JSONObject(rawJsonResponse);
					Log.e("cancel follow result", rawJsonResponse);
					if(result.getString("error_code").equals("0")){
						int fans_count = user_msg.getInt("fans_total");
						user_msg.put("fans_total", fans_count - 1);
						user_msg.put("follow", false);
						follow = false;
						((TextView)findViewById(R.id.fans_count)).setText(""+ user_msg.getInt("fans_total"));
						((ImageView)findViewById(R.id.add_follow)).setImageResource(R.drawable.add_follow1);
						DingdingDialog.showToast(UserCenterActivity.this, "取消关注成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				execute = false;
			}
			@Override
			protected Object parseResponse(String arg0, boolean arg1)throws Throwable {
				return null;
			}
		});
	}
	@Override
	public void onBackPressed() {
		// The back key goes through Close, like the on-screen back button.
		Close();
	}
	private void Close(){
		// The result is set only when a follow request was sent. It uses ActionCode.FRIEND_LIST
		// with "change" true. Otherwise no result is set and the caller gets the default
		// RESULT_CANCELED.
		if(change){
			Intent intent = new Intent();
			intent.putExtra("change", true);
			setResult(ActionCode.FRIEND_LIST, intent);
		}
		finish();
	}
}
