/*
 * Shows JSON comment records as rows with the author's name and avatar, date, text, a five-star
 * score, up to four thumbnails and two toggles, good and thanks, with counts. Each toggle's state
 * lives in the record, as good_click/good_total or thanks_click/thanks_total, and in local storage
 * through DingdingData. The storage key is the comment id plus _good or _thanks, and a non-empty
 * value counts as set. A toggle tap flips the record and restyles the row; CommentGood or
 * CommentThanks then updates storage and posts to the server. A row tap records click_index and
 * opens CommentDetailActivity for result, and DataChange reconciles the record at click_index with
 * storage.
 */
package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.CommentDetailActivity;
import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.UserCenterActivity;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravelmodel.Comment;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {
	private Activity activity;
    private Context context;
	public int type;
    /**
     * Index of the last row tapped, written by the row listener in getView and read by DataChange;
     * it is 0 until a row is tapped.
     */
    private int click_index = 0;
	/**
	 * Screen size in pixels of the activity's default display, read once by getScreen in the
	 * constructor.
	 */
	public int SCREEN_WIDTH, SCREEN_HEIGHT;
	private FinalBitmap fbBitmap;
	ArrayList<JSONObject> listItems;

	public CommentAdapter(Context context, Activity activity,
			ArrayList<JSONObject> listItems) {
		// One placeholder covers both loading and failed comment images.
		fbBitmap = FinalBitmap.create(context);
		fbBitmap.configLoadingImage(R.drawable.placeholder1)
                .configLoadfailImage(R.drawable.placeholder1);
		this.listItems = listItems;
		this.activity = activity;
        this.context = context;
		// getScreen uses activity, so it runs after that field is set.
		this.getScreen();
	}
	 protected void getScreen(){
	        WindowManager wm = activity.getWindowManager();  
	        Display display = wm.getDefaultDisplay();  
	        SCREEN_WIDTH = display.getWidth();
	  
	        SCREEN_HEIGHT = display.getHeight();
	    }
    
	  // Syncs the last clicked comment with the locally stored good/thanks state
	  public void DataChange() {
		  try{
			  // Records must hold id, good_click, thanks_click, good_total and thanks_total; a
			  // missing one throws JSONException and skips the remaining updates.
			  String com_id = listItems.get(click_index).getString("id");
		      JSONObject com_info = listItems.get(click_index);

              if( !DingdingData.getData(com_id+"_good", activity).equals("")) {
                  if (!com_info.getBoolean("good_click")){
                      com_info.put("good_click", true);
                      com_info.put("good_total", com_info.getInt("good_total") + 1);
                  }
              }  

              if( DingdingData.getData(com_id+"_good", activity).equals("")) {
                  if (com_info.getBoolean("good_click")){
                      com_info.put("good_click", false);
                      com_info.put("good_total", com_info.getInt("good_total") - 1);
                  }
              }  

              if( !DingdingData.getData(com_id+"_thanks", activity).equals("")) {
                  if (!com_info.getBoolean("thanks_click")){
                      com_info.put("thanks_click", true);
                      com_info.put("thanks_total", com_info.getInt("thanks_total") + 1);
                  }
              }  

              if( DingdingData.getData(com_id+"_thanks", activity).equals("")) {
                  if (com_info.getBoolean("thanks_click")){
                      com_info.put("thanks_click", false);
                      com_info.put("thanks_total", com_info.getInt("thanks_total") - 1);
                  }
              }

			  listItems.set(click_index, com_info);
		  } catch (JSONException e){
			  e.printStackTrace();
		  }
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
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// comment and com_info name the same JSONObject. Flags and totals put through com_info are
		// therefore what listItems, the listeners and DataChange see.
		final JSONObject comment = listItems.get(position);
        final JSONObject com_info = listItems.get(position);
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.item_comment, null);
		}		
        convertView.setTop(DingdingUtil.dip2px(context, 10));
		ImageView dashline = (ImageView) convertView.findViewById(R.id.dashline);
		// Both views are set to a fixed state on every bind, whatever visibility a recycled view
		// arrives with.
		dashline.setVisibility(View.GONE);
        LinearLayout space = (LinearLayout) convertView.findViewById(R.id.space);
        space.setVisibility(View.VISIBLE);
		try {	
            // user_info, images and images.list are required. If one is missing, the JSONException
            // jumps to the catch and leaves the rest of the row, including its toggle listeners,
            // as the recycled view had it.
            final JSONObject usrObject = comment.getJSONObject("user_info");
            JSONObject ImageObject = comment.getJSONObject("images");
            ImageObject.getInt("count");
            JSONArray images_list = ImageObject.getJSONArray("list");
           
            LinearLayout starLinearLayout = (LinearLayout) convertView.findViewById(R.id.starContainer);                       	
            TextView nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
            final String com_id = comment.getString("id");
            // A stored key forces the flag true here but leaves the total as the record holds it.
            // Nothing in getView sets a flag false; clearing is left to DataChange and the toggle
            // listeners.
            if( !DingdingData.getData(com_id+"_good", activity).equals("")) {
                com_info.put("good_click", true);
            }  

            if( !DingdingData.getData(com_id+"_thanks", activity).equals("")) {
                com_info.put("thanks_click", true);
            }  

            final TextView thanks_count = (TextView) convertView.findViewById(R.id.thanks_count);
            final TextView good_count = (TextView) convertView.findViewById(R.id.good_count);

            // Without a user key, a fixed fallback name is shown.
            if(usrObject.has("user")){
                nameLabel.setText(usrObject.getString("user"));
            } else {
                nameLabel.setText("\u03b4\u05aa\u03b8\u0511");
            }
			
            TextView dateLabel = (TextView) convertView.findViewById(R.id.commentDate);
            dateLabel.setText(comment.getString("datetime"));
            ImageView headView = (ImageView)convertView.findViewById(R.id.item_headimg);
			// Without a head image URL the default avatar is shown, and a load still running for
			// the row this view showed before is cancelled.
			if (usrObject.has("head_image") && !usrObject.getString("head_image").equals("")){
                Log.e("user head image", usrObject.getString("head_image"));
                ImageLoader.getInstance().displayImage(usrObject.getString("head_image"), headView);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(headView);
                headView.setImageResource(R.drawable.user_default);
            }
            // A missing user_id is printed, and no screen is opened.
            headView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,UserCenterActivity.class);
                    try{
                        intent.putExtra("user_id", usrObject.getString("user_id"));
                        activity.startActivity(intent);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }           
            });

            TextView descLabel = (TextView) convertView.findViewById(R.id.descLabel);
            // content_dst is preferred when it is non-empty; otherwise the plain content is shown.
            if(!comment.getString("content_dst").equals("")){
                descLabel.setText(comment.getString("content_dst"));
            } else {
                descLabel.setText(comment.getString("content"));
            }

            int tk_count = comment.getInt("thanks_total");
            int gd_count = comment.getInt("good_total");

            thanks_count.setText("(" + String.valueOf(tk_count) + ")");
            good_count.setText("(" + String.valueOf(gd_count) + ")");

            // Star views in the order star1 to star5; view i receives entry i of the star list.
            int[] star_tags = new int[]{R.id.star1,R.id.star2,R.id.star3,R.id.star4,R.id.star5};

			// A comment without a score shows five gray stars, as a new row does.
			if(comment.has("score") && !comment.get("score").toString().equals("")){
			    // The score is parsed from its string form, so a number and a numeric string both
			    // work. Text that is not a number throws NumberFormatException, which the
			    // JSONException catch does not handle. The loop reads five entries, so getStar's
			    // list must hold at least five drawable ids.
			    ArrayList<Integer> starArrayList = Starhandler.getStar(Double.parseDouble(comment.get("score").toString()));
                for (int i = 0; i < star_tags.length; i++) {
                    ((ImageView) starLinearLayout.findViewById(star_tags[i])).setImageResource(starArrayList.get(i));
                }
			} else {
                for (int i = 0; i < star_tags.length; i++) {
                    ((ImageView) starLinearLayout.findViewById(star_tags[i])).setImageResource(R.drawable.star_gray);
                }
			}

            // Images 5 and up are ignored. A recycled row may have hidden the container or filled
            // the slots this comment leaves unused, so both are reset here.
            if(images_list.length() == 0){
                View image_container = convertView.findViewById(R.id.comment_images_layout);
                image_container.setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.comment_images_layout).setVisibility(View.VISIBLE);
                // At most four thumbnails, sized to a quarter of the row width
                for(int i = 0; i < images_list.length() && i < 4; i++){
                    JSONObject img = images_list.getJSONObject(i);
	                String url = img.getString("url");
	                ImageView com_img = null;
	                // Slot i maps to comment_image i+1; i never exceeds 3 here, so the else branch
	                // is the fourth slot.
	                if(i == 0){
	                    com_img = (ImageView) convertView.findViewById(R.id.comment_image1);
	                } else if(i == 1){
	                    com_img = (ImageView) convertView.findViewById(R.id.comment_image2);
	                } else if(i == 2){
	                    com_img = (ImageView) convertView.findViewById(R.id.comment_image3);
	                } else {
	                    com_img = (ImageView) convertView.findViewById(R.id.comment_image4);
	                }
	                // Each thumbnail is a square whose side is a quarter of MainActivity.width
	                // minus 38dp. For example, a width of 1080 and 38dp of 114 px give (1080 -
	                // 114) / 4 = 241 px, with integer division dropping the half.
	                LayoutParams layoutParams = new LayoutParams((MainActivity.width-DingdingUtil.dip2px(activity, 38))/4, (MainActivity.width-DingdingUtil.dip2px(activity, 38))/4);
	                // Only the first three thumbnails get a 6dp right margin, so the gaps fall
	                // between thumbnails and not after the last one.
	                if(i != 3){
                        layoutParams.rightMargin = DingdingUtil.dip2px(activity, 6);
	                }
	                com_img.setLayoutParams(layoutParams);
                    // The placeholder goes in first so a recycled slot does not show the previous
                    // comment's picture while the new one loads.
                    com_img.setImageResource(R.drawable.placeholder1);
                    fbBitmap.display(com_img, url);
                }
                // Slots past the image count are cleared. With two images, slots three and four
                // are emptied; with four or more, the loop does not run.
                int[] image_tags = new int[]{R.id.comment_image1,R.id.comment_image2,R.id.comment_image3,R.id.comment_image4};
                for(int i = images_list.length(); i < 4; i++){
                    ((ImageView) convertView.findViewById(image_tags[i])).setImageDrawable(null);
                }
            }

            //Good and Thanks button
            final RelativeLayout good_container = (RelativeLayout) convertView.findViewById(R.id.good_container);
            final RelativeLayout thanks_container = (RelativeLayout) convertView.findViewById(R.id.thanks_container);
            final ImageView good_img = (ImageView) convertView.findViewById(R.id.good_image);
            final ImageView thanks_img = (ImageView) convertView.findViewById(R.id.thanks_image);

            // The active state uses the orange text color and the active background; the inactive
            // state uses the gray-blue color. Both branches set every styled view, so a recycled
            // row keeps none of the last item's look.
            if (com_info.getBoolean("good_click")){
                good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
                good_img.setImageResource(R.drawable.like_actice);
                ((TextView) convertView.findViewById(R.id.good)).setTextColor(Color.rgb(245, 108, 60));
                good_count.setTextColor(Color.rgb(245, 108, 60));
            } else {
                good_container.setBackgroundResource(R.drawable.comment_opt_bg);
                good_img.setImageResource(R.drawable.like);
                ((TextView) convertView.findViewById(R.id.good)).setTextColor(Color.rgb(180, 192, 204));
                good_count.setTextColor(Color.rgb(180, 192, 204));
            }

            if (com_info.getBoolean("thanks_click")){
                thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
                thanks_img.setImageResource(R.drawable.flower_actice);
                ((TextView) convertView.findViewById(R.id.thanks)).setTextColor(Color.rgb(245, 108, 60));
                thanks_count.setTextColor(Color.rgb(245, 108, 60));
            } else {
                thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
                thanks_img.setImageResource(R.drawable.flower);
                ((TextView) convertView.findViewById(R.id.thanks)).setTextColor(Color.rgb(180, 192, 204));
                thanks_count.setTextColor(Color.rgb(180, 192, 204));
            }

            final TextView thanksText = (TextView) convertView.findViewById(R.id.thanks);
            final TextView goodText = (TextView) convertView.findViewById(R.id.good);

            // Each tap flips good_click, moves good_total by one, restyles the views captured in
            // this bind and calls CommentGood with 1 or -1. The count text is rewritten after
            // either branch; for example, a tap on an inactive toggle with total 7 shows (8).
            good_container.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    try{
                        if (com_info.getBoolean("good_click")){
                            good_container.setBackgroundResource(R.drawable.comment_opt_bg);
                            good_img.setImageResource(R.drawable.like);
                            com_info.put("good_click", false);
                            com_info.put("good_total", com_info.getInt("good_total") - 1);
                            goodText.setTextColor(Color.rgb(180, 192, 204));
                            CommentGood(comment.getString("id"), -1);
                            good_count.setTextColor(Color.rgb(180, 192, 204));
                        } else {
                            good_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
                            good_img.setImageResource(R.drawable.like_actice);
                            com_info.put("good_click", true);
                            com_info.put("good_total", com_info.getInt("good_total") + 1);
                            goodText.setTextColor(Color.rgb(245, 108, 60));
                            CommentGood(comment.getString("id"), 1);
                            good_count.setTextColor(Color.rgb(245, 108, 60));
                        }
                        good_count.setText("(" + String.valueOf(com_info.getInt("good_total")) + ")");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }           
            });

            // Works like the good toggle, for thanks_click, thanks_total and CommentThanks.
            thanks_container.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    try{
                        if (com_info.getBoolean("thanks_click")){
                            thanks_container.setBackgroundResource(R.drawable.comment_opt_bg);
                            thanks_img.setImageResource(R.drawable.flower);
                            com_info.put("thanks_click", false);
                            com_info.put("thanks_total", com_info.getInt("thanks_total") - 1);
                            thanksText.setTextColor(Color.rgb(180, 192, 204));
                            CommentThanks(comment.getString("id"), -1);
                            thanks_count.setTextColor(Color.rgb(180, 192, 204));
                        } else {
                            thanks_container.setBackgroundResource(R.drawable.comment_opt_active_bg);
                            thanks_img.setImageResource(R.drawable.flower_actice);
                            com_info.put("thanks_click", true);
                            com_info.put("thanks_total", com_info.getInt("thanks_total") + 1);
                            thanksText.setTextColor(Color.rgb(245, 108, 60));
                            CommentThanks(comment.getString("id"), 1);
                            thanks_count.setTextColor(Color.rgb(245, 108, 60));
                        }
                        thanks_count.setText("(" + String.valueOf(com_info.getInt("thanks_total")) + ")");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }           
            });
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// This listener is set outside the try, so a row whose JSON failed still opens the detail
		// screen. click_index is stored before the start so DataChange knows which record to
		// reconcile. The detail screen gets the whole record as a string, with type normal.
		convertView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                click_index = position;
                Intent intent = new Intent(activity, CommentDetailActivity.class);
                intent.putExtra("comment", comment.toString());
                intent.putExtra("type", "normal");
                activity.startActivityForResult(intent, 1002);
            }
        });
		return convertView;
	}

    //Comment Thanks
    public void CommentThanks(String comment_id , int code){

        ByteArrayEntity msg = Comment.comment_thanks(comment_id, code, activity);

        //Store the state locally
        if(code == 1){
            DingdingData.writeData(comment_id+"_thanks", "Yes");
        } else {
            DingdingData.delData(comment_id+"_thanks");
        }

        AsyncHttp.post(activity, Comment.comment_thanks_interface_url, msg, "application/json", new BaseJsonHttpResponseHandler<Object>() {

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                                  String responseString, Object arg4) {

            }

            @Override
                public void onSuccess(int arg0, Header[] arg1,
                                      String responseString, Object arg3) {
            }

            @Override
            protected Object parseResponse(String arg0,
                                           boolean arg1) throws Throwable {
                return null;
            }
        });

        return;
    }

    //Comment Good
    public void CommentGood(String comment_id , int code){

        ByteArrayEntity msg = Comment.comment_good(comment_id, code, activity);

        //Store the state locally
        if(code == 1){
            DingdingData.writeData(comment_id+"_good", "Yes");
        } else {
            DingdingData.delData(comment_id+"_good");
        }

        AsyncHttp.post(activity, Comment.comment_good_interface_url, msg, "application/json", new BaseJsonHttpResponseHandler<Object>() {

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                                  String responseString, Object arg4) {

            }

            @Override
                public void onSuccess(int arg0, Header[] arg1,
                                      String responseString, Object arg3) {
            }

            @Override
            protected Object parseResponse(String arg0,
                                           boolean arg1) throws Throwable {
                return null;
            }
        });

        return;
    }
}
