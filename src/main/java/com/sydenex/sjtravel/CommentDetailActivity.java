/*
 * Shows one comment passed in as JSON through the launching Intent, lets the reader like it or
 * give it a flower, and, when opened in modify mode, lets its author edit or delete it. onCreate
 * calls DataInit, which parses the comment twice: one copy drives the first render, and the other,
 * kept in com_info, is the one that the toggle listeners, the modify intent and the delete request
 * read and change. Like and flower toggles update the views and a local flag at once, then post to
 * the server through CommentGood and CommentThanks without waiting for the reply. Delete runs
 * through mHandler, which the delete dialog is given, and ends the screen with result code 0,
 * while back ends it with 1002.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravelmodel.Comment;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Becomes the Intent's type extra; only "modify" shows the delete and edit icons and lets the
	 * toggles notify MineFragment.
	 */
	private String detail_type = "normal";
	/**
	 * Stays -1 unless the Intent carries an index extra, and -1 keeps MineFragment from being
	 * notified.
	 */
	private int index = -1;
	/**
	 * Mutable copy of the comment: the toggles rewrite its good_click, good_total, thanks_click
	 * and thanks_total, the modify screen receives it as a string, and the delete request reads
	 * its id.
	 */
	private JSONObject com_info;
	private ProgressHUD progresshud = null;
	private Handler mHandler;
	/**
	 * Message code that mHandler treats as a confirmed delete; a message with code 2 only closes
	 * the wait dialog.
	 */
	private static int DELETE = 1;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_detail);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		// DataInit must run after setContentView, since it looks up com_detail_layout and the
		// delete and modify icons in this layout.
		DataInit(getIntent());
		
		// Built after DataInit, so com_info has been filled by the time a delete message arrives.
		mHandler =  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == DELETE) {
					//删除
					JSONArray comids = new JSONArray();
					try {
						comids.put(com_info.get("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ByteArrayEntity info = Comment.comment_delete(comids, CommentDetailActivity.this);
					
					// The spinner is shown before posting and is hidden in both the failure and
					// the success callback.
					progresshud = ProgressHUD.show(CommentDetailActivity.this,
							"", true, true, null);
					
					AsyncHttp.post(CommentDetailActivity.this, Comment.comment_delete_interface_url, info, "application/json",
							new BaseJsonHttpResponseHandler() {

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										String rawData, Object errorObject) {
									progresshud.hide();
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String rawResponse,
										Object response) {
									DingdingDialog.closeWaitDialogWithBg();
									progresshud.hide();
									// Result code 0 tells the opening list to clear its rows and
									// reload from the first page.
									setResult(0);
									finish();
								}

								@Override
								protected Object parseResponse(
										String rawResponse, boolean isFailure)
										throws Throwable {
									// Returning null means the callbacks receive no parsed object;
									// they act only on success or failure.
									return null;
								}
							});
					DingdingDialog.closeWaitDialogWithBg();
				} else if (msg.what == 2) {
					DingdingDialog.closeWaitDialogWithBg();
				}
			}
		};
	
	}
	
	/**
	 * Fills an item_comment row from the Intent's comment extra and adds it to com_detail_layout.
	 * A JSONException, such as a missing user_info, images, datetime, good_click or thanks_click
	 * key, jumps to the catch before addView, so no row is shown.
	 */
	public void DataInit(Intent intent) {
		LinearLayout comment_layout = (LinearLayout) findViewById(R.id.com_detail_layout);
		
        View view = getLayoutInflater().inflate(R.layout.item_comment, null);
        
        ImageView dashline=(ImageView)view.findViewById(R.id.dashline);
        
		ImageView dashline2=(ImageView)view.findViewById(R.id.dashline2);
		dashline2.setVisibility(View.VISIBLE);
		dashline.setVisibility(View.GONE);
		try {
			final JSONObject jsonObject = new JSONObject(intent.getStringExtra("comment"));
			// The caller must supply a type extra, since its value is compared with equals just
			// below.
			detail_type = intent.getStringExtra("type");
			
			if(intent.hasExtra("index")) {
				index = intent.getIntExtra("index", -1);
			}
			if(detail_type.equals("modify")) {
				ImageView deleteView = (ImageView) findViewById(R.id.delete);
				ImageView modifyView = (ImageView) findViewById(R.id.modify);
				deleteView.setOnClickListener(this);
				modifyView.setOnClickListener(this);
				deleteView.setVisibility(View.VISIBLE);
				modifyView.setVisibility(View.VISIBLE);
			}
			
			// Parsed a second time from the same extra, so the toggles can change com_info without
			// altering jsonObject.
			com_info = new JSONObject(intent.getStringExtra("comment"));
			final JSONObject usrObject = jsonObject.getJSONObject("user_info");
			final JSONObject ImageObject = jsonObject.getJSONObject("images");
            
			ImageObject.getInt("count");
			final JSONArray images_list = ImageObject.getJSONArray("list");
			LinearLayout starLinearLayout = (LinearLayout)view.findViewById(R.id.starContainer);
			TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);

			String com_id = com_info.getString("id");
			
			// Liked and flowered state is kept on the device under "<id>_good" and "<id>_thanks".
			// Any non-empty stored value marks the action as done, both for the first render
			// (jsonObject) and for the toggles (com_info).
			if(!DingdingData.getData(com_id + "_good", CommentDetailActivity.this).equals("")) {
				//点赞
				jsonObject.put("good_click", true);
				com_info.put("good_click", true);
			}
			
			if(!DingdingData.getData(com_id + "_thanks", CommentDetailActivity.this).equals("")) {
				//献花
				jsonObject.put("thanks_click", true);
				com_info.put("thanks_click", true);
			}
			
			final TextView thanks_count = (TextView) view.findViewById(R.id.thanks_count);
			final TextView good_count = (TextView) view.findViewById(R.id.good_count);
			
			if (usrObject.has("user")) {
    
				nameLabel.setText(usrObject.getString("user"));
			
			} else {
				
				nameLabel.setText("\u03b4\u05aa\u03b8\u0511");
			
			}
			
			TextView dateLabel=(TextView) view.findViewById(R.id.commentDate);
			dateLabel.setText(jsonObject.getString("datetime"));
			ImageView headView = (ImageView) view.findViewById(R.id.item_headimg);
			// The avatar is loaded only when a non-empty URL is given; otherwise headView keeps
			// the image from its layout.
			if (usrObject.has("head_image") && !usrObject.getString("head_image").equals("")) {
				
				Log.e("user head image", usrObject.getString("head_image"));
				
				ImageLoader.getInstance().displayImage(usrObject.getString("head_image"), headView);
				
			} 
			// Tapping the avatar opens UserCenterActivity for user_id; if user_info has no
			// user_id, getString throws, the catch runs and nothing opens.
			headView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentDetailActivity.this,
							UserCenterActivity.class);

					try {
						intent.putExtra("user_id", usrObject.getString("user_id"));

						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			
			TextView descLabel=(TextView) view.findViewById(R.id.descLabel);

			// content_dst is shown when it is non-empty; otherwise the plain content field is
			// used.
			if (!jsonObject.getString("content_dst").equals("")) {
				descLabel.setText(jsonObject.getString("content_dst"));
			}
			else
			{
				descLabel.setText(jsonObject.getString("content"));
			}
			int tk_count = jsonObject.getInt("thanks_total");
			int gd_count = jsonObject.getInt("good_total");
			
			final TextView thanksText = (TextView) view.findViewById(R.id.thanks);
			final TextView goodText = (TextView) view.findViewById(R.id.good);
			// Counts are shown in parentheses, e.g. a thanks_total of 3 reads "(3)".
			thanks_count.setText("(" + String.valueOf(tk_count) + ")");
			good_count.setText("(" + String.valueOf(gd_count) + ")");
			
			int[] star_tags = {R.id.star1, R.id.star2, R.id.star3, R.id.star4,
					R.id.star5};
			
			// Starhandler.getStar turns the numeric score into image resources, and the loop reads
			// five of them, one per star view, so the list it returns must hold at least five
			// entries.
			if (jsonObject.has("score") && !jsonObject.get("score").toString().equals("")) {

				ArrayList<Integer> starArrayList = Starhandler.getStar(Double
						.parseDouble(jsonObject.get("score").toString()));

				for (int j = 0; j < star_tags.length; j++) {

					((ImageView) starLinearLayout.findViewById(star_tags[j]))
							.setImageResource(starArrayList.get(j));
				}
			}
			
			if(images_list.length() == 0) {
				view.findViewById(R.id.comment_images_layout).setVisibility(View.GONE);
			} else {
				ImageView com_img = null;
				// At most four images are shown: j chooses comment_image1 to comment_image4, and
				// any further entries in the list are ignored.
				for(int j = 0; j < images_list.length() && j < 4; ++j) {
					JSONObject img = images_list.getJSONObject(j);
					String url = img.getString("url");
					
					if(j == 0) {
						com_img = (ImageView) view.findViewById(R.id.comment_image1);
					} else if(j == 1) {
						com_img = (ImageView) view.findViewById(R.id.comment_image2);
					} else if(j == 2) {
						com_img = (ImageView) view.findViewById(R.id.comment_image3);
					} else {
						com_img = (ImageView) view.findViewById(R.id.comment_image4);
					}
					
					// Each thumbnail is a square whose side is a quarter of MainActivity.width
					// after the 38dp amount is taken off, e.g. if width is 1080 and dip2px gives
					// 114 for 38, the side is (1080 - 114) / 4 = 241.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				               (MainActivity.width-DingdingUtil.dip2px(CommentDetailActivity.this,38))/4, (MainActivity.width-DingdingUtil.dip2px(CommentDetailActivity.this,38))/4);
					// The first three thumbnails get a 6dp right gap; the fourth, at the row's
					// end, gets none.
					if( j != 3 )
						layoutParams.rightMargin = DingdingUtil.dip2px(CommentDetailActivity.this,6);
					
					com_img.setLayoutParams(layoutParams);
					
					// The placeholder stays visible until ImageLoader finishes loading the URL.
					com_img.setImageResource(R.drawable.placeholder1);
					
					ImageLoader.getInstance().displayImage(url, com_img);
				}
			}
			
			final RelativeLayout good_container = (RelativeLayout) view.findViewById(R.id.good_container);
			final RelativeLayout thanks_container = (RelativeLayout) view.findViewById(R.id.thanks_container);
			
			final ImageView good_img = (ImageView) view.findViewById(R.id.good_image);
			final ImageView thanks_img = (ImageView) view.findViewById(R.id.thanks_image); 
			
			// The first highlight comes from jsonObject, which was marked above whenever the local
			// flag exists.
			if(jsonObject.getBoolean("good_click")) {
				good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
				good_img.setImageResource(R.drawable.like_actice);
				((TextView) view.findViewById(R.id.good)).setTextColor(Color.rgb(245, 108, 60));
				good_count.setTextColor(Color.rgb(245, 108, 60));
			}
			
			if(jsonObject.getBoolean("thanks_click")) {
				thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
				thanks_img.setImageResource(R.drawable.flower_actice);
				((TextView) view.findViewById(R.id.thanks)).setTextColor(Color.rgb(245, 108, 60));
				thanks_count.setTextColor(Color.rgb(245, 108, 60));
			}
			
			good_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The toggle reads com_info, not jsonObject, so repeated taps alternate
						// between states: a liked comment with good_total 5 goes to unliked with
						// 4, then back to liked with 5.
						if(com_info.getBoolean("good_click")) {
							good_container.setBackgroundResource(R.drawable.comment_opt_bg);
							good_img.setImageResource(R.drawable.like);
							com_info.put("good_click", false);
							com_info.put("good_total", com_info.getInt("good_total")-1);
							goodText.setTextColor(Color.rgb(180, 192, 204));
							// CommentGood with -1 deletes the local flag and posts the undo; the
							// other branch passes 1 to store the flag and post the like.
							CommentGood(com_info.getString("id"), -1);
							good_count.setTextColor(Color.rgb(180, 192, 204));
						} else {
							good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
							good_img.setImageResource(R.drawable.like_actice);
							com_info.put("good_click", true);
							com_info.put("good_total", com_info.getInt("good_total")+1);
							goodText.setTextColor(Color.rgb(245, 108, 60));
							CommentGood(com_info.getString("id"), 1);
							good_count.setTextColor(Color.rgb(245, 108, 60));
						}
						
						// The label is redrawn from com_info after either branch, so it shows the
						// updated total.
						good_count.setText("(" + String.valueOf(com_info.getInt("good_total")) + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			
			// The same toggle as the like button, applied to thanks_click, thanks_total and the
			// flower images.
			thanks_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if(com_info.getBoolean("thanks_click")) {
							thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
							thanks_img.setImageResource(R.drawable.flower);
							com_info.put("thanks_click", false);
							com_info.put("thanks_total", com_info.getInt("thanks_total")-1);
							thanksText.setTextColor(Color.rgb(180, 192, 204));
							CommentThanks(com_info.getString("id"), -1);
							thanks_count.setTextColor(Color.rgb(180, 192, 204));
						} else {
							thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
							thanks_img.setImageResource(R.drawable.flower_actice);
							com_info.put("thanks_click", true);
							com_info.put("thanks_total", com_info.getInt("thanks_total")+1);
							thanksText.setTextColor(Color.rgb(245, 108, 60));
							CommentThanks(com_info.getString("id"), 1);
							thanks_count.setTextColor(Color.rgb(245, 108, 60));
						}
						
						thanks_count.setText("(" + String.valueOf(com_info.getInt("thanks_total")) + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		
			view.setTop(DingdingUtil.dip2px(this, 10f));
			
			// The row is added only after every field has been filled in.
			comment_layout.addView(view);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.back ) {
			// Back sets result 1002 before finishing, so the caller can tell a plain return from a
			// delete, which returns 0.
			Back();
			finish();
		} else if( v.getId() == R.id.delete ) {
			// The confirmation dialog receives mHandler; the delete request is sent only when that
			// handler gets a DELETE message.
			DingdingDialog.popDialogComentDelete(CommentDetailActivity.this,
                    mHandler);
		} else if( v.getId() == R.id.modify ) {
			// The editor gets com_info, so it sees the current like and flower state and their
			// totals.
			Intent intent = new Intent(this, AddCommentActivity.class);
			intent.putExtra("comment", com_info.toString());
			intent.putExtra("type", "modify");
			// Whatever the editor returns, onActivityResult closes this screen.
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void onBackPressed() {
		Back();
		finish();
	}
	
	/**
	 * Sets result 1002 without finishing; both callers finish right afterwards.
	 */
	public void Back() {
		Intent intent = new Intent();
		
		setResult(1002, intent);
	}
	
	/**
	 * Records or withdraws a flower: code 1 stores the "<id>_thanks" flag and -1 removes it, and
	 * then the change is posted to the server. The views and the flag change before the request is
	 * sent, and its reply does not touch them.
	 */
	public void CommentThanks(String comment_id, int code) {
		ByteArrayEntity msg = Comment.comment_thanks(comment_id, code, CommentDetailActivity.this);
		
		if( code==1 )
			DingdingData.writeData(comment_id+"_thanks", "Yes");
		else 
			DingdingData.delData(comment_id+"_thanks");
		
		// Only a comment opened from the user's own list, with an index, tells MineFragment that
		// its data changed.
		if( detail_type.equals("modify") && index != -1 ) {
			MineFragment.CommentDataChange(this);
		}
		
		if( detail_type.equals("normal") ) {
		}
			
		AsyncHttp.post(this, Comment.comment_thanks_interface_url, msg, "application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawData,
							Object errorObject) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawResponse, Object response) {

					}

					@Override
					protected Object parseResponse(String rawResponse,
							boolean isFailure) throws Throwable {
						return null;
					}
				});
	}
	
	/**
	 * Like counterpart of CommentThanks, using the "<id>_good" flag and the good endpoint.
	 */
	public void CommentGood(String comment_id, int code) {
		ByteArrayEntity msg = Comment.comment_good(comment_id, code, CommentDetailActivity.this);
		
		if( code==1 )
			DingdingData.writeData(comment_id+"_good", "Yes");
		else
			DingdingData.delData(comment_id+"_good");
		
		if( detail_type.equals("modify") && index != -1 ) {
			MineFragment.CommentDataChange(this);
		}
		
		if( detail_type.equals("normal") ) {
		}
			
		AsyncHttp.post(this, Comment.comment_good_interface_url, msg, "application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawData,
							Object errorObject) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawResponse, Object response) {

					}

					@Override
					protected Object parseResponse(String rawResponse,
							boolean isFailure) throws Throwable {
						return null;
					}
				});
	}
	
	/**
	 * Closes this screen after the editor returns, without setting a result, so the caller gets
	 * RESULT_CANCELED, which is 0, and the list reloads.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
	
	public void onResume() {
		super.onResume();
		
		// Reports resume and pause to MobclickAgent for usage statistics.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
}
