/*
 * Builds one list row per user JSON object, showing name, level, comment and want-to-eat counts
 * and an avatar. With type 0 each row shows an enter arrow; with any other type it shows a follow
 * button styled from the object's "follow" flag. Tapping an unfollowed button sets that flag to
 * true in the object, posts an add-follow request built from the stored user id and token, and
 * restyles the button. The list is the caller's own, held by reference, so a flag written on tap
 * is seen by every later getView for that position.
 */
package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravelmodel.Friend;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends BaseAdapter {

	private Context context;
	private Activity activity;
	/**
	 * Caller's list held by reference; getCount, getItem, getView and the tap handler all read or
	 * write it directly.
	 */
	private ArrayList<JSONObject> userList;
	/**
	 * 0 shows the enter arrow; every other value shows the follow button instead.
	 */
	private int type = 0;
	
	public FriendAdapter(Context context , Activity activity, ArrayList<JSONObject> userList , int type){
		this.context = context;
		this.activity = activity;
		this.userList = userList;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View view, ViewGroup viewgroup) {
		
		// A fresh row is inflated on each call, so everything set below starts from the layout's
		// defaults.
		view = activity.getLayoutInflater().inflate(R.layout.item_friend,null);
		
		final JSONObject friend = userList.get(index);
		
		TextView nickname = (TextView) view.findViewById(R.id.nickname);
		TextView rank = (TextView) view.findViewById(R.id.rank);
		TextView comment_count = (TextView) view.findViewById(R.id.comment_count);
		TextView wanteat_count = (TextView) view.findViewById(R.id.wanteat_count);
		ImageView headImage = (ImageView) view.findViewById(R.id.head_img);
		final RelativeLayout follow_layout = (RelativeLayout) view.findViewById(R.id.follow_layout);
		
		// A missing key throws JSONException and leaves the rest of the row at layout defaults;
		// fields set before it keep their values and the row is still returned.
		try{
			nickname.setText(friend.getString("user"));
			// e.g. a rank of "3" shows as "LV3".
			rank.setText("LV"+friend.getString("rank"));
			comment_count.setText(""+friend.getInt("comment_total"));
			// An empty head_image leaves the layout's default avatar.
			if(!friend.getString("head_image").equals("")){
				ImageLoader.getInstance().displayImage(friend.getString("head_image"), headImage, DingDingOptions.options);
			}
			wanteat_count.setText(""+friend.getInt("wanteat_total"));
			// Only the last row shows line1 in place of line2.
			if (index == userList.size() - 1) {
				view.findViewById(R.id.line1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.line2).setVisibility(View.GONE);
			}
			
			int width = view.findViewById(R.id.info_layout).getMeasuredWidth() - view.findViewById(R.id.rank).getMeasuredWidth() - 6;
			Log.e("info width : nickname width", "" + view.findViewById(R.id.info_layout).getMeasuredWidth() + " : " + width );
			// An object with no "follow" key counts as not followed.
			boolean follow = false;
			if(friend.has("follow")){
				follow = friend.getBoolean("follow");
			}
			if(type == 0){
				view.findViewById(R.id.enter_into).setVisibility(View.VISIBLE);
				view.findViewById(R.id.follow_layout).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.enter_into).setVisibility(View.GONE);
				view.findViewById(R.id.follow_layout).setVisibility(View.VISIBLE);
				final TextView textView = (TextView) view.findViewById(R.id.follow_text);
				// Followed look: no icon, grey text, four_corner29 background, the same styling
				// the tap handler applies.
				if(follow){
						
					textView.setCompoundDrawables(null, null, null, null);
					textView.setCompoundDrawablePadding(0);
					textView.setTextColor(Color.parseColor("#999999"));
					textView.setText("已关注");
					view.findViewById(R.id.follow_layout).setBackgroundResource(R.drawable.four_corner29);
					
				}
				else{	
					// setCompoundDrawables draws only within bounds already set, so the icon gets
					// its minimum size first.
					Drawable drawable= activity.getResources().getDrawable(R.drawable.follow_add_icon);
					drawable.setBounds(0, 0,  drawable.getMinimumWidth(),drawable.getMinimumHeight()); 
					textView.setCompoundDrawables(drawable, null, null, null);
					textView.setText("关注");
					textView.setCompoundDrawablePadding(DingdingUtil.dip2px(activity,6));
					textView.setTextColor(Color.parseColor("#ffffff"));
					view.findViewById(R.id.follow_layout).setBackgroundResource(R.drawable.four_corner28);
				}
				view.findViewById(R.id.follow_layout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//重新判断一次, 以免重复增加
						boolean follow = false;
						try {
							if(friend.has("follow")){
								follow = friend.getBoolean("follow");
							}
							if(!follow){
								// The flag is written before the request is posted, so a second
								// tap on this row finds it true and sends nothing.
								friend.put("follow", true);
								AddFollow(friend.getString("user_id"));
								textView.setCompoundDrawables(null, null, null, null);
								textView.setCompoundDrawablePadding(0);
								textView.setTextColor(Color.parseColor("#999999"));
								textView.setText("已关注");
								follow_layout.setBackgroundResource(R.drawable.four_corner29);	
							}
							
							// The list already holds this same object, so this keeps the position
							// pointing at the updated entry.
							userList.set(index,friend);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
								
					}
				});
				
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return view;
	}
	
	//添加订阅
	private void AddFollow(String follow_id){
		// Reads this user's id and token from stored data and posts the JSON body from
		// Friend.AddFollow; the handlers do nothing and parseResponse returns null, so neither
		// success nor failure changes the row.
		String mine_id = DingdingData.getData("user_id", activity);
		String token = DingdingData.getData("token", activity);
		AsyncHttp.post(activity, Friend.USER_ADD_FOLLOW,
				Friend.AddFollow(token, mine_id, follow_id),
				"application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, Object response) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							Object errorResponse) {

					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return null;
					}
				}); 
		
	}
	//删除订阅
	private void CancelFollow(String follow_id){
		// Same shape as AddFollow, posting the body from Friend.CancelFollow to the cancel
		// endpoint.
		String mine_id = DingdingData.getData("user_id", activity);
		String token = DingdingData.getData("token", activity);
		AsyncHttp.post(activity, Friend.USER_CANCEL_FOLLOW,
				Friend.CancelFollow(token, mine_id, follow_id),
				"application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, Object response) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							Object errorResponse) {

					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return null;
					}
				}); 
	}
}
