/*
 * Lists comments either for a restaurant or for the signed-in user, chosen by the Intent's type
 * extra, and pages through them ten at a time when the user pulls from the list's end. DataInit
 * reads the type and sends the first request, and BindClick then sets the matching adapter over
 * the shared arraylist. This order relies on the reply arriving after onCreate has returned. Each
 * reply appends its rows to arraylist before the adapter is notified. User comments open
 * CommentDetailActivity in modify mode, and a result code of 0 from it clears the list and reloads
 * from the start.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydenex.sjtravel.adapter.CommentAdapter;
import com.sydenex.sjtravel.adapter.UserCommentListAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Comment;
import com.sydenex.sjtravelmodel.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared by both adapters and filled only by appending each reply, so it holds every page
	 * loaded so far.
	 */
	public ArrayList<JSONObject> arraylist = new ArrayList<JSONObject>();

	private CommentAdapter commentListAdapter = null;
	
	private UserCommentListAdapter usercommentAdapter = null;
		
	/**
	 * Offset of the page to request next; it grows by page_total on each pull and steps back on
	 * failure.
	 */
	private int ntoskip = 0;
	private int ntoreturn = 10;
	/**
	 * Page size sent with each request, and also the step by which ntoskip moves.
	 */
	private int page_total = 10;
	private String restaurant_id = "";
	private ListView listView;
	
	private ProgressHUD progresshud = null;
	
	/**
	 * Either "restaurant" or "user"; it picks the request, the adapter and whether rows can be
	 * opened.
	 */
	private String type = "restaurant";

	private PullToRefreshListView mPullRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		
		DataInit();
		
		BindClick();
	}
	
	
	public void DataInit()
	{
		Intent intent = this.getIntent();
		
		// Callers must pass a type extra, since equals is called on it right away.
		type = intent.getStringExtra("type");
		
		if(type.equals("restaurant")) {
			restaurant_id = intent.getStringExtra("restaurant_id");
		}
		
		// For user lists restaurant_id stays empty, and the user request does not send it.
		Log.e("restaurant_id",restaurant_id);
				
		CommentList();
		
		// The spinner shows after the request is queued and is dismissed when the reply or the
		// failure arrives.
		progresshud = ProgressHUD.show(CommentListActivity.this, "", true,
				true, null);
		
	}
	
	public void BindClick()
	{
		
		findViewById(R.id.back).setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_listview);
		
		listView = mPullRefreshListView.getRefreshableView();
		
		if(type.equals("restaurant")) {
			commentListAdapter = new CommentAdapter(
					CommentListActivity.this, this, arraylist);
			listView.setAdapter(commentListAdapter);
		} else if(type.equals("user")) {
			usercommentAdapter = new UserCommentListAdapter(
					CommentListActivity.this, this, arraylist);
			listView.setAdapter(usercommentAdapter);
		}
	
		listView.setDivider(null);
		
		// Set a listener to be invoked when the list
		// should be refreshed.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Each pull from the end moves ntoskip forward by one page before requesting it, e.g. 0 to
		// 10 to 20.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						ntoskip = ntoskip + page_total;
						CommentList();
					}
				});
	
		if(type.equals("user")) {
			mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					Intent intent = new Intent(CommentListActivity.this, CommentDetailActivity.class);
					// position runs one ahead of arraylist, so subtracting one maps the first
					// comment row, position 1, to index 0.
					intent.putExtra("comment", arraylist.get(position-1).toString());
					intent.putExtra("index", position-1);
					intent.putExtra("type", "modify");
					// Opened with request code 3; a result code of 0 from deletion or from a
					// return through the editor reloads the list.
					startActivityForResult(intent, 3);
				}
				
			});
		}
		
	}
	
	
	public void CommentList()
	{	
		Log.e("get comment data", restaurant_id);
		
		String url = Comment.comment_list_url;
		StringEntity body = Comment.comment_list(restaurant_id, ntoskip, page_total);
		
		// User lists switch both the URL and the body, sending the stored user_id with the same
		// offset and page size.
		if(type.equals("user")) {
			url = UserInfo.USER_COMMENT_LIST;
			body = UserInfo.getWantEat(DingdingData.getData("user_id", CommentListActivity.this), ntoskip, page_total);
		}
			
		AsyncHttp.post(CommentListActivity.this, url, body, "application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawData,
							Object errorObject) {
						ImageView error = (ImageView) findViewById(R.id.error);
						error.setImageResource(R.drawable.net_error);
						error.setVisibility(View.VISIBLE);
						progresshud.dismiss();
						mPullRefreshListView.onRefreshComplete();
						// The page that failed is asked for again on the next pull.
						ntoskip = Math.max(0, ntoskip - page_total);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawResponse, Object response) {

						ImageView error = (ImageView) findViewById(R.id.error);
						
						Log.e("result", rawResponse);
						try {
							JSONObject jsonObject = new JSONObject(rawResponse);
							JSONArray jsonArray = jsonObject.getJSONArray("list");
						
							// An empty user list hides the list and shows the no-comment image; an
							// empty restaurant list just stays empty.
							if( jsonObject.getInt("count") == 0 && type.equals("user") ) {
								findViewById(R.id.comment_listview).setVisibility(View.GONE);
								error.setVisibility(View.VISIBLE);
								error.setImageResource(R.drawable.no_y_comm);
							}
							
							// Rows are appended, so earlier pages stay in place.
							for (int i = 0; i < jsonArray.length(); i++) {

								arraylist.add(jsonArray.getJSONObject(i));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						progresshud.dismiss();
						
						if(type.equals("user")) {
							usercommentAdapter.notifyDataSetChanged();
						}  else {
							commentListAdapter.notifyDataSetChanged();
						}
						
						mPullRefreshListView.onRefreshComplete();
						
					}

					@Override
					protected Object parseResponse(String rawResponse,
							boolean isFailure) throws Throwable {
						Log.e("result", "parseResponse");
						
						return null;
					}
				});
	}
	
	public void onClose()
	{
		Intent intent = new Intent();
		setResult(1002, intent);
		finish();
		
	}
	
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.back) {

			onClose();
		}
	}
	
	@Override
	public void onBackPressed(){

		onClose();
    
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 empties arraylist, notifies whichever adapter is set so the rows
		// disappear, and requests the first page again.
		if(resultCode == 0) {
			arraylist.clear();
			if(commentListAdapter != null) {
				commentListAdapter.notifyDataSetChanged();
			} else if(usercommentAdapter != null) {
				usercommentAdapter.notifyDataSetChanged();
			}
			// reload from the first page
			ntoskip = 0;
			CommentList();
		} else if(requestCode == 1002 && commentListAdapter != null) {
			// back from a comment opened in the restaurant list: its like/flower marks may have changed
			commentListAdapter.DataChange();
			commentListAdapter.notifyDataSetChanged();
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
}
