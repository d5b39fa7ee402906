/*
 * Shows the user's new followers as a list that grows page by page. The follower ids come from
 * local storage through MessageManager, and each request sends the next slice of ids to the fans
 * endpoint, then appends the returned user objects to fans_list, which backs the FriendAdapter.
 * Pulling up from the bottom requests the next slice, and the refresh flag keeps only one request
 * in flight at a time. Leaving by either back control clears the stored fans through
 * MessageManager.FansClear before finishing.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydenex.sjtravel.adapter.FriendAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.MessageManager;
import com.sydenex.sjtravelmodel.Friend;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansListActivity extends Activity{
	private PullToRefreshListView fans_listView;
	private FriendAdapter fansAdapter;
	/**
	 * User objects returned by the server, in arrival order; onSuccess appends to this list and
	 * then calls notifyDataSetChanged, and item clicks read user_id from it.
	 */
	private ArrayList<JSONObject> fans_list = new ArrayList<JSONObject>();
	/**
	 * Filled with every stored id, but only used to decide whether to show the empty-state image
	 * at startup.
	 */
	private ArrayList<String> fans_ids = new ArrayList<String>();
	/**
	 * True while a request is in flight, so a pull meanwhile only closes the spinner through
	 * mhandler instead of requesting the same page again.
	 */
	private boolean refresh = false;
	
	/**
	 * Page size: the number of ids sent per request and the step by which index_start advances.
	 */
	private int nToReturn = 10;
	private int index_start = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans_list);
		DataInit();
		ListViewInit();
		bindClick();
		// Posting through this handler runs onRefreshComplete after onRefresh has returned instead
		// of from inside it.
		mhandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == 1){
					fans_listView.onRefreshComplete();
				}
			}
		};
		// The first page is requested even when DataInit found no ids, in which case an empty id
		// array is sent.
		getUserInfo();
	}
	private void DataInit(){
		// 本地粉丝文件（MessageManager）里的新粉丝；一个也没有时直接显示 no_new_fans
		fans_ids = MessageManager.GetFansList(this, 0, Integer.MAX_VALUE);
		if(fans_ids.size() == 0){
			findViewById(R.id.fans_list).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.error)).setImageResource(R.drawable.no_new_fans);
			findViewById(R.id.error).setVisibility(View.VISIBLE);
		}
	}
	
	private void ListViewInit() {
		 //下来更新列表
		fans_listView = (PullToRefreshListView)findViewById(R.id.fans_list);
	    fansAdapter = new FriendAdapter(this,this,fans_list,1);
		ListView listview = fans_listView.getRefreshableView();
		// Only pulling from the bottom is enabled, so the gesture loads more rows and never
		// reloads from the start.
		fans_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listview.setAdapter(fansAdapter);	
		listview.setDivider(null);
		
		
		/*设置监听器／*/
		
		fans_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(refresh){
					Message msg = new Message();
		        	msg.what = 1;
		        	mhandler.sendMessage(msg);				
				}else{
					getUserInfo();
				}
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are offset by one from fans_list: the first data row arrives as position 1.
				JSONObject object = fans_list.get(position - 1);
				String user_id;
				try {
					user_id = object.getString("user_id");
					Intent intent = new Intent(FansListActivity.this,UserCenterActivity.class);
					intent.putExtra("user_id", user_id);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void onBackPressed(){
		MessageManager.FansClear(this);
		finish();
	}
	private Handler mhandler;
	private void bindClick() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageManager.FansClear(FansListActivity.this);
				FansListActivity.this.finish();
			}
		});
	}
	private void getUserInfo() {
		
		final String user_id = DingdingData.getData("user_id", this);
		String token = DingdingData.getData("token", this);
		
		
		//得到需要用户的ids
		ArrayList<String> list_ids = MessageManager.GetFansList(this, index_start, nToReturn);	    	
		JSONArray json_ids = new JSONArray();
		for(int i = 0;i < list_ids.size(); i++){
			json_ids.put(list_ids.get(i));
		}
		Log.e("ids",list_ids.toString());
		// Advanced before the response arrives: the first call reads ids 0 to 9 and leaves
		// index_start at 10, so the next pull asks for 10 to 19 whatever the outcome of this one.
		index_start += nToReturn;
		refresh = true;
		AsyncHttp.post(FansListActivity.this,Friend.USER_FANS_LIST_URL,Friend.FansListByIds(token,user_id,json_ids),
				"application/json", new BaseJsonHttpResponseHandler() {
			
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,
					String arg3, Object arg4) {
				// A failed page hides the whole list, including rows already loaded, and shows the
				// error image.
				fans_listView.setVisibility(View.GONE);
				findViewById(R.id.error).setVisibility(View.VISIBLE);
				fans_listView.onRefreshComplete();
				refresh = false;
			}
			
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				fans_listView.onRefreshComplete();
				refresh = false;
				try {
					JSONObject msg = new JSONObject(rawJsonResponse);
					// error_code is compared as a string; any other code appends nothing but still
					// falls through to the empty check below.
					if(msg.getString("error_code").equals("0")){
						JSONArray list = msg.getJSONArray("list");
						for(int i = 0;i < list.length(); i++){
							fans_list.add(list.getJSONObject(i));
						}
						fansAdapter.notifyDataSetChanged();
					}
					// Checked after every successful response, so the no_new_fans image also
					// appears when stored ids exist but the server returns no users for them.
					if(fans_list.size() == 0){
						findViewById(R.id.fans_list).setVisibility(View.GONE);
						((ImageView)findViewById(R.id.error)).setImageResource(R.drawable.no_new_fans);
						findViewById(R.id.error).setVisibility(View.VISIBLE);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Returning null leaves the parsed-response argument of onSuccess null; the body is
			// parsed from rawJsonResponse instead.
			protected Object parseResponse(String arg0, boolean arg1)
					throws Throwable {
				return null;
			}
		});
	}

}
