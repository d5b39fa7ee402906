/*
 * Binds a list of comment JSON objects to rows of R.layout.item_personal_comment. Each row shows
 * the restaurant name, five star images built from the score, the date, the text, up to four
 * photos, and two toggles, good and thanks. Each toggle's state lives in the row's JSONObject,
 * which getView both reads and edits in place. It is also kept in local DingdingData entries keyed
 * by the comment id plus "_good" or "_thanks". A click flips the flag, moves the total by one,
 * rewrites that entry through CommentGood or CommentThanks and posts the change with AsyncHttp
 * without reading the reply.
 */
package com.sydenex.sjtravel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.MerchantDetailActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravelmodel.Comment;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UserCommentListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The caller's list is kept as given, and the toggle listeners change its JSONObjects in
     * place, so edits made here are visible to the caller too.
     */
    ArrayList<JSONObject> listItems;
    public int SCREEN_WIDTH;
    public int SCREEN_HEIGHT;
    public int type;
    /**
     * Shared by every photo in every row: one placeholder covers loading, failure and an empty
     * URI, decoded images are cached in memory, and large images are downsampled by powers of two.
     */
    private DisplayImageOptions options =new DisplayImageOptions.Builder()
    .showImageOnFail(R.drawable.placeholder1)
    .showImageForEmptyUri(R.drawable.placeholder1)
    .showImageOnLoading(R.drawable.placeholder1)
    .resetViewBeforeLoading(false)
    .cacheInMemory(true)
    .considerExifParams(false)
    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
    .build();
    private FinalBitmap fbBitmap;
    public UserCommentListAdapter(Context context,Activity activity,ArrayList<JSONObject> listItems) {
    	fbBitmap = FinalBitmap.create(context);
    	fbBitmap.configLoadingImage(R.drawable.default1)
		.configLoadfailImage(R.drawable.default1);
    	
        this.listItems = listItems;
        this.activity = activity;
        // getScreen reads the window through activity, so it must run after activity is assigned
        // above.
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
    	// Logs the size at error level on every call, which the list view makes often.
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
    	// Declared final so the click listeners below can capture it; it is the same object held
    	// in listItems, so a toggle survives scrolling the row away and back.
    	final JSONObject jsonObject = listItems.get(position);

    	// A recycled row keeps its old views and listeners, so everything below must set each
    	// field again, or it shows the previous comment's data.
    	if (convertView == null)
    		convertView = activity.getLayoutInflater().inflate(
    				R.layout.item_personal_comment, null);
    	
    	//点赞和献花状态
    	try{
    	
    		String com_id = jsonObject.getString("id");
    		//得到本地点赞数据
    		
    		
    		
    		if(!DingdingData.getData(com_id+"_good", activity).equals("")){
    			if(jsonObject.getBoolean("good_click")!=true){
    				jsonObject.put("good_click", true);
    			}
    		}
    		if(!DingdingData.getData(com_id+"_thanks", activity).equals("")){
    			if(jsonObject.getBoolean("thanks_click")!=true){
    				jsonObject.put("thanks_click", true);
    			}
    		}
    		
    	
    	final TextView thanks_count=(TextView)convertView.findViewById(R.id.thanks_count);
    	final TextView good_count=(TextView)convertView.findViewById(R.id.good_count);
    	final RelativeLayout good_container=(RelativeLayout)convertView.findViewById(R.id.good_container);
    	final RelativeLayout thanks_container=(RelativeLayout)convertView.findViewById(R.id.thanks_container);
    	final ImageView good_img=(ImageView)convertView.findViewById(R.id.good_image);
    	final ImageView thanks_img=(ImageView)convertView.findViewById(R.id.thanks_image);
    	
    	final TextView thanksText=(TextView)convertView.findViewById(R.id.thanks);
    	final TextView goodText=(TextView)convertView.findViewById(R.id.good);
    	
    	
    		// getInt throws if a total is missing, which jumps to the catch at the end of this
    		// block, so neither the colors nor the click listeners are set for that row.
    		final int  tk_count = jsonObject.getInt("thanks_total");
    		final int  gd_count = jsonObject.getInt("good_total");
    		
    		
    		thanks_count.setText("("+String.valueOf(tk_count)+")");
    		good_count.setText("("+String.valueOf(gd_count)+")");
    		// Active state uses the orange color rgb(245,108,60) and the "actice" drawables,
    		// inactive uses gray rgb(180,192,204); the listeners below apply the same pair.
    		if(jsonObject.getBoolean("good_click") == true){
        		good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
        		good_img.setImageResource(R.drawable.like_actice);
        		((TextView)convertView.findViewById(R.id.good)).setTextColor(Color.rgb(245, 108, 60));
        		good_count.setTextColor(Color.rgb(245, 108, 60));
        	}else{
        		good_container.setBackgroundResource(R.drawable.comment_opt_bg);
        		good_img.setImageResource(R.drawable.like);
        		((TextView)convertView.findViewById(R.id.good)).setTextColor(Color.rgb(180, 192, 204));
        		good_count.setTextColor(Color.rgb(180, 192, 204));
        	}
    		
    		
    		
        	if(jsonObject.getBoolean("thanks_click") == true){
        		thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
        		thanks_img.setImageResource(R.drawable.flower_actice);
        		((TextView)convertView.findViewById(R.id.thanks)).setTextColor(Color.rgb(245, 108, 60));
        		thanks_count.setTextColor(Color.rgb(245, 108, 60));
        		
        	}else{
        		thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
        		thanks_img.setImageResource(R.drawable.flower);
        		((TextView)convertView.findViewById(R.id.thanks)).setTextColor(Color.rgb(180, 192, 204));
        		thanks_count.setTextColor(Color.rgb(180, 192, 204));
        	}
        	
        	
        	
        	
        	
        	
	    	// Example: good_total 5 and good_click false; a tap sets the flag true, the total to
	    	// 6, sends code 1 and writes the "_good" entry; a second tap returns to 5, sends code
	    	// -1 and deletes the entry.
	    	good_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						if(jsonObject.getBoolean("good_click") == true){
							good_container.setBackgroundResource(R.drawable.comment_opt_bg);
							good_img.setImageResource(R.drawable.like);
							jsonObject.put("good_click", false);
							jsonObject.put("good_total", jsonObject.getInt("good_total") - 1);
							goodText.setTextColor(Color.rgb(180, 192, 204));
							// The JSON is already updated before the request, so the row shows the
							// new state whatever the server answers.
							CommentGood(jsonObject.getString("id"),-1);
							good_count.setTextColor(Color.rgb(180, 192, 204));
						}
						else{
							good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
							good_img.setImageResource(R.drawable.like_actice);
							jsonObject.put("good_click", true);
							jsonObject.put("good_total", jsonObject.getInt("good_total") + 1);
							goodText.setTextColor(Color.rgb(245, 108, 60));
							CommentGood(jsonObject.getString("id"),1);
							good_count.setTextColor(Color.rgb(245, 108, 60));
							
						}
						// The count is redrawn from the updated JSON rather than from gd_count,
						// which still holds the value from when the row was bound.
						good_count.setText("("+String.valueOf(jsonObject.getInt("good_total"))+")");
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	    	});
	    	
	    	// Same toggle as good, but on thanks_click and thanks_total, reported through
	    	// CommentThanks.
	    	thanks_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						if(jsonObject.getBoolean("thanks_click") == true){
							thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
							thanks_img.setImageResource(R.drawable.flower);
							jsonObject.put("thanks_click", false);
							jsonObject.put("thanks_total", jsonObject.getInt("thanks_total") - 1);
							thanksText.setTextColor(Color.rgb(180, 192, 204));
							CommentThanks(jsonObject.getString("id"),-1);
							thanks_count.setTextColor(Color.rgb(180, 192, 204));
						}
						else{
							thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
							thanks_img.setImageResource(R.drawable.flower_actice);
							jsonObject.put("thanks_click", true);
							jsonObject.put("thanks_total", jsonObject.getInt("thanks_total") + 1);
							thanksText.setTextColor(Color.rgb(245, 108, 60));
							CommentThanks(jsonObject.getString("id"),1);
							thanks_count.setTextColor(Color.rgb(245, 108, 60));
							
						}
						thanks_count.setText("("+String.valueOf(jsonObject.getInt("thanks_total"))+")");
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	    	});
        	
        	
    	}catch (JSONException e1) {
    		
    		e1.printStackTrace();
    	}
    	
    	//商家名称
    	TextView item_name = (TextView) convertView.findViewById(R.id.item_name);
	    try {
			item_name.setText(jsonObject.getString("restaurant_name"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	    
	    //分数
	   int[] star_tags =new int[]{
	    		R.id.star1,
	    		R.id.star2,
	    		R.id.star3,
	    		R.id.star4,
	    		R.id.star5,
	    }; 
	    
	    // A score that is not a number throws NumberFormatException and leaves the stars as the
	    // recycled row had them.
	    try {
			// Starhandler maps the numeric score to one drawable per star; this expects at least
			// five entries, one for each star view. A comment without a score gets five gray stars.
			String score = jsonObject.has("score") ? jsonObject.getString("score") : "";
			ArrayList<Integer> starArrayList =Starhandler.getStar(score.equals("") ? 0 : Double.parseDouble(score));
			for (int i = 0; i < star_tags.length; i++) {
				ImageView imageView_star=(ImageView) convertView.findViewById(star_tags[i]);
				imageView_star.setImageResource(starArrayList.get(i));
				
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    //日期
	    
	    TextView commentDateView = (TextView) convertView.findViewById(R.id.commentDate);
	    try {
	    	commentDateView.setText(jsonObject.getString("datetime"));
		} catch (JSONException e2) {
			
			e2.printStackTrace();
		}
	    
	  //评论内容
	    
	    TextView descView = (TextView) convertView.findViewById(R.id.descLabel);
	    try {
	    	// The content_dst text is shown when it is non-empty, otherwise the plain content; a
	    	// missing content_dst key throws and leaves the text unset.
	    	if(jsonObject.getString("content_dst").equals(""))
	    		descView.setText(jsonObject.getString("content"));
	    	else
	    		descView.setText(jsonObject.getString("content_dst"));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	    
	    //评论图片
	    try {
			// Expects images to be an object whose list field is an array of objects, each with a
			// url string.
			JSONObject ImageObject =jsonObject.getJSONObject("images");
			JSONArray images_list = ImageObject.getJSONArray("list");
			// With no images the whole area is hidden, so a recycled row needs it made visible
			// again in the other branch.
			if(images_list.length()==0){
				convertView.findViewById(R.id.comment_images_layout).setVisibility(View.GONE);
			}else{
				// a recycled row may have hidden the image area
				convertView.findViewById(R.id.comment_images_layout).setVisibility(View.VISIBLE);
				// At most four images are shown; with fewer than four, the unused image views get
				// the layout's placeholder back below, not what a recycled row last put in them.
				for(int j=0;j<images_list.length()&&j<4;j++){
					JSONObject img=images_list.getJSONObject(j);
					String url=img.getString("url");
					ImageView com_img = null;
					if(j==0)
						com_img = (ImageView)convertView.findViewById(R.id.comment_image1);
					else if(j==1)
						com_img = (ImageView)convertView.findViewById(R.id.comment_image2);
					else if(j==2)
						com_img = (ImageView)convertView.findViewById(R.id.comment_image3);
					else 
						com_img = (ImageView)convertView.findViewById(R.id.comment_image4);
					// The width is a quarter of the screen width minus 38dp, and the height a
					// quarter of it minus 50dp. Example: with MainActivity.width 1080 and dip2px
					// returning 114 and 150, that gives 966/4 = 241 by 930/4 = 232 pixels after
					// integer division. The first three images also get a 6dp right margin.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((MainActivity.width -DingdingUtil.dip2px(activity,38))/4,(MainActivity.width -DingdingUtil.dip2px(activity, 50))/4);
					if(j!=3)
						layoutParams.rightMargin=DingdingUtil.dip2px(activity, 6);
					com_img.setLayoutParams(layoutParams);
					ImageLoader.getInstance().displayImage(url,com_img,options);
					
				}
				int[] image_tags = new int[]{R.id.comment_image1,R.id.comment_image2,R.id.comment_image3,R.id.comment_image4};
				// Starts at the number of images, so with four or more images this loop does
				// nothing; cancelling first stops a pending load from a recycled row overwriting
				// the placeholder.
				for(int j=images_list.length();j<4;j++){
					ImageView unused = (ImageView)convertView.findViewById(image_tags[j]);
					ImageLoader.getInstance().cancelDisplayTask(unused);
					unused.setImageResource(R.drawable.placeholder1);
				}
			}
			
			
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
	  //查看详细,跳转到店铺
	    View rDetail=convertView.findViewById(R.id.viewDetail);
	    // Opens the restaurant's detail screen, passing its id as "_id" and its name as "_title";
	    // if either key is missing, nothing opens.
	    rDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						 MerchantDetailActivity.class);
						
				try {
					
					intent.putExtra("_id", jsonObject.getString("restaurant_id"));
					intent.putExtra("_title", jsonObject.getString("restaurant_name"));
					
					activity.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
        return convertView;
    }
    
    /**
     * 
     * 评论献花
     * 
     **/
    
    public void CommentThanks(String comment_id,int code){
    	 // Comment.comment_thanks builds the request body from the id and code, where code 1 adds
    	 // thanks and -1 removes it.
    	 ByteArrayEntity msg = Comment.comment_thanks(comment_id,code ,activity); 
    	 
    	 // The local entry changes before the request is sent and is not rolled back, so the next
    	 // getView trusts it even if the post fails.
    	 if(code == 1){
	    	// 本地保存标识献花
	    	 DingdingData.writeData(comment_id+"_thanks","Yes");
	     }else
	     {
	    	 DingdingData.delData(comment_id+"_thanks");
	     }
    	 
     	// Sent as JSON; every handler below is empty, so the reply and any failure are ignored.
     	AsyncHttp.post(activity, Comment.comment_thanks_interface_url, msg, "application/json", new BaseJsonHttpResponseHandler() {
	    	

			
			@Override
			protected Object parseResponse(String arg0, boolean arg1)
					throws Throwable {
				// Returning null means onSuccess and onFailure always get a null parsed response.
				return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
					Object response) {
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String rawJsonData, Object errorResponse) {
				
			}
		});
    }
    
    /**
     * 
     * 评论点赞
     * 
     **/
    
    public void CommentGood(String comment_id,int code){
    	 // Same flow as CommentThanks, using Comment.comment_good, its own interface URL and the
    	 // "_good" local entry.
    	 ByteArrayEntity msg = Comment.comment_good(comment_id,code ,activity); 
    	 
    	 if(code == 1){
	    	// 本地保存标识点赞
	    	 DingdingData.writeData(comment_id+"_good","Yes");
	     }else
	     {
	    	 DingdingData.delData(comment_id+"_good");
	     }
    	 
     	// The server's reply, success or failure, has no effect on the row or on local data.
     	AsyncHttp.post(activity, Comment.comment_good_interface_url, msg, "application/json", new BaseJsonHttpResponseHandler() {
	    	

			
			@Override
			protected Object parseResponse(String arg0, boolean arg1)
					throws Throwable {
				return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
					Object response) {
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String rawJsonData, Object errorResponse) {
				
			}
		});
    }
    
}
