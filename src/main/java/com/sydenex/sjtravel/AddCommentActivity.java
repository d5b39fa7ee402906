/*
 * Lets the user write a new restaurant comment or edit an existing one, with up to 400 characters
 * of text, a one-to-five star score and up to four photos, then sends it to the server. Photo slot
 * state lives in parallel arrays: photo_info marks each slot as empty, newly chosen ("modify") or
 * holding a server image id, and picPaths holds the slot's URL or local file path. Server images
 * that are replaced or deleted collect in image_delete. Tapping complete starts a worker thread
 * that uploads each newly chosen photo, gathers the returned ids in image_add, then posts
 * IMAGE_UPLOAD_FINISH to mHandler, which calls Submit on the main thread to send the add or modify
 * request. The result dialog is given mHandler, whose FINISH case closes the screen and, after a
 * successful add, hands the new comment back to the caller.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.ImageUpload;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Comment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentActivity extends Activity implements View.OnClickListener,View.OnLongClickListener{

	/**
	 * Limit on comment length in characters, enforced by the text watcher in ContentEdit.
	 */
	private static int ContentMax = 400;
	private int[] stars = new int[]{1,1,1,0,0};
	/**
	 * Filled by StarInit in star order, so index i is star i+1; StarModify recolors the stars
	 * through this array.
	 */
	private ImageView[] starViews = new ImageView[5];
	private ImageView[] photoViews = new ImageView[4];
	/**
	 * Indexes 0 to 3 match photo1 to photo4; an entry is an http URL for a loaded server image or
	 * a local file path for a newly chosen photo.
	 */
	private String[] picPaths = new String[]{"","","","",""};
	/**
	 * Star count shown and sent; DataInit may replace it with the edited comment's score, and
	 * StarModify sets it to a whole number from 1.0 to 5.0.
	 */
	private Double score = 3.0;
	/**
	 * Whether AddComment also posts the comment to Weibo; it can only be toggled in add mode.
	 */
	private boolean share = false;

	/**
	 * "add" posts a new comment for rest_id; any other value edits comment_id, and only "modify"
	 * also updates MineFragment's data.
	 */
	private String opt_type = "add";
	private String rest_id = "";
    private String comment_id = "";
	private String content = "";
	/**
	 * Set in Submit and cleared by a failed request; while it is true the complete button does
	 * nothing.
	 */
	private boolean submit =false;

	/**
	 * Created in DataInit on the main thread, so messages posted from the upload thread are
	 * handled on the main thread.
	 */
	private Handler mHandler = null;
	/**
	 * JSON text of the saved comment taken from the server reply; returned to the caller after a
	 * successful add.
	 */
	private String com_detail = null;
	private boolean success = false;
    private ProgressHUD progresshud = null;
    
    /**
     * If any of these three flags is set, OnClose asks for confirmation before leaving.
     */
    private boolean content_modify = false;
    private boolean photo_modify = false;
    private boolean score_modify = false;
    
    //图片添加id
    private int photo_modify_id = R.id.photo1;
    /**
     * View id of the slot that shows the add icon, i.e. the first free slot; PhotoModify moves the
     * icon on when this slot is filled. photo_modify_id is the slot the next camera result goes
     * into.
     */
    private int photo_add_id = R.id.photo1;
    
    //图片信息信息
    private String[] photo_info = new String[]{"empty","empty","empty","empty","empty"}; // empty:为空  modify:修改或添加 image_id:展示本地图片或网上图片
	/**
	 * Ids returned by uploads of newly chosen photos, sent with either request and rebuilt on each
	 * upload run.
	 */
	private JSONArray image_add = new JSONArray();
	/**
	 * Server image ids to remove, gathered when a loaded photo is replaced or deleted; only
	 * ModifyComment sends them.
	 */
	private JSONArray image_delete = new JSONArray();

    //显示大图索引
    private int show_index = -1;
	/**
	 * Message codes for mHandler; REFRESH is handled as a no-op.
	 */
	private static final int REFRESH = 1;
	private static final int FINISH = 2;
	private static final int IMAGE_UPLOAD_FINISH = 5;


    /**
     * Used as the request code for the camera screen, as one of the two result codes accepted from
     * it, and as the result code for a successful add.
     */
    private static final int submit_success = 1001;
	/**
	 * DataInit runs after setContentView because it looks up and fills the views. It also creates
	 * mHandler, which must exist before any upload finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_add_comment);
		//加载数据
        Intent intent = getIntent();
        //绑定关闭按钮
        ImageView back = (ImageView)this.findViewById(R.id.back);
        //绑定完成提交按钮
        TextView complete = (TextView)this.findViewById(R.id.complete);
        //绑定分享按钮
        ImageView share_img = (ImageView)this.findViewById(R.id.share);
        complete.setOnClickListener(this);
        back.setOnClickListener(this);
        share_img.setOnClickListener(this);
        DataInit(intent);
        Bind();
	}
    //绑定控件
    private void Bind(){
        findViewById(R.id.back2).setOnClickListener(this);
        findViewById(R.id.image_delete).setOnClickListener(this);
    }
	//控件事件绑定
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.back){
			OnClose();
		}else if(view.getId()==R.id.image_delete){
            // Deleting only applies while the overlay shows a photo; the main layout comes back
            // before the slots are shifted.
            if(show_index!=-1){
                this.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.show_image).setVisibility(View.GONE);
                PhotoDelete(show_index);
                show_index = -1;
            }


        }else if(view.getId()==R.id.back2){
			this.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.show_image).setVisibility(View.GONE);
            show_index = -1;
		}
		else if(view.getId()==R.id.complete){
			// Once Submit has set submit, further taps are ignored until a failed request clears
			// it.
			if(!submit){
				EditText content_view = (EditText)findViewById(R.id.comment_edit);
				content = content_view.getText().toString();
				// Empty text shows an alert, and nothing is uploaded or sent.
				if(content.equals("")||content==null){
					AlertDialog.Builder builder = new AlertDialog.Builder(this); 
					builder.setTitle("请输入评论内容");
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
          	 public void onClick(DialogInterface dialog, int which) {
          	 }
          	 });
		         AlertDialog dialog = builder.create();
		         dialog.show(); 
		     }else{
					// The progress overlay is hidden by the success or failure callback of the
					// request.
					progresshud = ProgressHUD.show(AddCommentActivity.this, "", true, false, null);
		    	_imageUpload();
		 }
		}
		}else if(view.getId()==R.id.star1){
			StarModify(0);
		}
		else if(view.getId()==R.id.star2){
			StarModify(1);
		}
		else if(view.getId()==R.id.star3){
			StarModify(2);
		}
		else if(view.getId()==R.id.star4){
			StarModify(3);
		}
		else if(view.getId()==R.id.star5){
			StarModify(4);
		}else if(view.getId()==R.id.share){
			ImageView share_img = (ImageView)this.findViewById(R.id.share);
			// In edit mode the share button does nothing.
			if(opt_type.equals("add")){
			if(share){
				share = false;
				share_img.setImageResource(R.drawable.share_gray);
			}else{
				share = true;
				share_img.setImageResource(R.drawable.share_actice);
			}
			}
		}
		else if(view.getId()==R.id.photo1||
			view.getId()==R.id.photo2||
			view.getId()==R.id.photo3||
			view.getId()==R.id.photo4){
            // Remembered so the photo path coming back in onActivityResult lands in this slot.
            photo_modify_id = view.getId();
			int index = 0;
			if(view.getId()==R.id.photo1)index=0;
			else if(view.getId()==R.id.photo2)index=1;
			else if(view.getId()==R.id.photo3)index=2;
			else if(view.getId()==R.id.photo4)index=3;
			Log.e("picture paths",picPaths[index]);
			Log.e("photo info",photo_info[index]);
			// An empty slot opens the camera screen; a filled one opens the full-size overlay,
			// with show_index set to the slot.
			if(photo_info[index].equals("empty")){
                Intent intent = new Intent(this,CameraFilmActivity.class);
                this.startActivityForResult(intent,submit_success);
            }else {
                show_index = index;
                this.findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.show_image).setVisibility(View.VISIBLE);
                ImageView big_img = (ImageView) this.findViewById(R.id.big_image);
                String url = picPaths[index];
                // Paths that do not start with http are local files and get a file: prefix so
                // ImageLoader can load them.
                if(!url.subSequence(0,4).equals("http"))url = "file:/"+url;
                ImageLoader.getInstance().displayImage(url,big_img);
            }
		}
	}
	
	/**
	 * Reads "type" from the intent. Add mode needs "restaurant_id"; other types need "comment" as
	 * JSON text with id, content_dst or content, score and images.list.
	 */
	public void DataInit(Intent intent){
		opt_type = intent.getStringExtra("type");
		if(opt_type.equals("add")){
			rest_id = intent.getStringExtra("restaurant_id");
			ContentEdit("");
			PhotoInit(new JSONArray());
		}else{
			// A JSON error skips the rest of this block, so later fields keep their defaults;
			// StarInit still runs afterwards.
			try {
				JSONObject comment =new JSONObject(intent.getStringExtra("comment"));
				comment_id = comment.getString("id");
				// A non-empty content_dst is preferred over content.
				if(!comment.getString("content_dst").equals("")){
					content = comment.getString("content_dst");
				}else{
					content = comment.getString("content");
				}
				ContentEdit(content);
				// An empty score string falls back to three stars.
				if(!comment.getString("score").equals(""))
				score = comment.getDouble("score");
				else score = 3.0;
				JSONArray images = comment.getJSONObject("images").getJSONArray("list");
				PhotoInit(images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// Runs after score is final, so an edited comment opens with its saved star count.
		StarInit();
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case REFRESH:
                break;
                
				// Closes the wait dialog and the screen. Only a successful add returns the comment
				// JSON under "comment" with result code submit_success, so an edit returns no
				// data.
				case FINISH:
					DingdingDialog.closeWaitDialogWithBg();
					if(opt_type.equals("add")&&success){
						Intent intent = new Intent();
						intent.putExtra("comment", com_detail);
						setResult(submit_success, intent);
					}
				finish();
				  break;
				// Posted by the upload thread once every newly chosen photo has been tried; Submit
				// then sends the comment on the main thread.
				case IMAGE_UPLOAD_FINISH:
					Submit(); //评论文字提交
				break;
				}
			}	
		};
	}
	//照片展示控件初始化
	public void PhotoInit(JSONArray images){
		// Sizes the photo row, then fills one slot per loaded image.
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.comment_images_layout);

		Display display = this.getWindowManager().getDefaultDisplay();
		// Row height is a quarter of the screen width minus 38dp, plus 20dp. For example, with a
		// width of 1080 px and dip2px giving 114 and 60, the height is (1080-114)/4+60 = 241+60 =
		// 301 px.
		int heigh = (display.getWidth()-DingdingUtil.dip2px(this, 38f))/4+DingdingUtil.dip2px(this, 20f);
		int width = display.getWidth();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, heigh);
		layout.setLayoutParams(layoutParams);
		if(images.length()!=0)
		for(int i=0;i<images.length();i++){
            ImageView iv1 = null;
            ImageView iv2 = null;
            if(i==0){
                iv1 = (ImageView)findViewById(R.id.photo1);
                iv2 = (ImageView)findViewById(R.id.photo2);
                photo_add_id = R.id.photo2;
            }
            else if(i==1){
                iv1 = (ImageView)findViewById(R.id.photo2);
                iv2 = (ImageView)findViewById(R.id.photo3);
                photo_add_id = R.id.photo3;
            }
            else if(i==2){
                iv1 = (ImageView)findViewById(R.id.photo3);
                iv2 = (ImageView)findViewById(R.id.photo4);
                photo_add_id = R.id.photo4;
            }
            else if(i==3){
                iv1 = (ImageView)findViewById(R.id.photo4);
                photo_add_id = R.id.photo4;
            }
            iv1.setOnClickListener(this);
            iv1.setVisibility(View.VISIBLE);
			// The placeholder shows until ImageLoader replaces it with the image from the URL.
			iv1.setImageResource(R.drawable.placeholder1);
            if(iv2!=null){
				iv2.setOnClickListener(this);
                iv2.setImageResource(R.drawable.photo_add);
                iv2.setVisibility(View.VISIBLE);
            }
			try {
				JSONObject img = images.getJSONObject(i);
				String url = img.getString("url");
				String image_id = img.getString("image_id");
				// The server image id marks the slot as filled; it is what goes into image_delete
				// if the photo is later replaced or removed.
				photo_info[i] = image_id;
				picPaths[i] = url;
				ImageLoader.getInstance().displayImage(url, iv1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// With no images only photo1 gets a click listener; other slots get one when
			// PhotoModify reveals them.
			ImageView photo1 = (ImageView)this.findViewById(R.id.photo1);
			photo1.setOnClickListener(this);
		}
	}
	
	//照片修改
	public void PhotoModify(String path){
		// Puts a newly chosen photo at path into slot photo_modify_id: it shows a downsampled
		// copy, records the path and marks the slot "modify".
		photo_modify = true;
		int index = 0;
		if(photo_modify_id==R.id.photo1)index=0;
		else if(photo_modify_id==R.id.photo2)index=1;
		else if(photo_modify_id==R.id.photo3)index=2;
		else index=3;
		
		ImageView imageView = (ImageView)findViewById(photo_modify_id);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize=1;
        File file = new File(path);
        // The sample size depends on file size: under 300 KB the image decodes at full size, under
        // 800 KB with 3, otherwise with 6. For example, a 500 KB file decodes with 3.
        if(file.length()<300*1024){
        	opts.inSampleSize=1;
        }else if(file.length()<800*1024){
        	opts.inSampleSize=3;
        }else if (file.length()<1024*1024){
        	opts.inSampleSize=6;
        }else {
        	opts.inSampleSize=6;
        }
        opts.inJustDecodeBounds = false;
    	opts.inInputShareable=true;
    	opts.inPurgeable = true;
    	// The bitmap placed in the view is what _imageUpload and CommentShare later read back.
    	Bitmap bitmap = BitmapFactory.decodeFile(path,opts);
        imageView.setImageBitmap(bitmap);
        picPaths[index] = path;
		
		// A replaced server image is queued for deletion; a slot that was empty or already newly
		// chosen has nothing on the server.
		if((!photo_info[index].equals("empty"))&&(!photo_info[index].equals("modify"))){
			image_delete.put(photo_info[index]);
		}
			photo_info[index] = "modify";
		// Filling the add slot moves the add icon on to the next slot; photo4 has no next slot, so
		// the method returns there.
		if(photo_modify_id==photo_add_id){
			if(photo_add_id==R.id.photo1)photo_add_id = R.id.photo2;
			else if(photo_add_id==R.id.photo2) photo_add_id =R.id.photo3;
			else if(photo_add_id==R.id.photo3) photo_add_id =R.id.photo4;
			else return;
			ImageView photo = (ImageView)findViewById(photo_add_id);
			photo.setVisibility(View.VISIBLE);
			photo.setImageResource(R.drawable.photo_add);
			photo.setOnClickListener(this);
		}
	}
	
	//评论文字编辑
	public void ContentEdit(String _content){
		// Text set here comes before the watcher is added, so loading an edited comment does not
		// set content_modify.
		final EditText edit = (EditText)findViewById(R.id.comment_edit);
		if(!_content.isEmpty()){
		 edit.setText(_content); 
		}
		edit.addTextChangedListener(new TextWatcher(){
			private CharSequence temp;
			private int selectionStart ;
			private int selectionEnd ;
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				// Keeps content in step with the field for Submit and CommentShare.
				content = edit.getText().toString();
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// content_modify follows whether the field is non-empty, so clearing all the text
				// counts as unchanged for OnClose.
				if(!edit.getText().toString().equals("")){
					content_modify = true;
				}else{
					content_modify = false;
				}
				selectionStart = edit.getSelectionStart();
				selectionEnd = edit.getSelectionEnd();
				// Past ContentMax characters, the character just before the cursor is removed,
				// then the text and cursor are set again.
				if (temp.length() > ContentMax) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					edit.setText(s);
					edit.setSelection(tempSelection);
				}
			}
		});
	}
	
	//分数评定初始化
	public void StarInit(){
		// Collects the five star views in order, gives them click listeners and lights the first
		// ones according to score.
		ImageView star1 = (ImageView)this.findViewById(R.id.star1);
		ImageView star2 = (ImageView)this.findViewById(R.id.star2);
		ImageView star3 = (ImageView)this.findViewById(R.id.star3);
		ImageView star4 = (ImageView)this.findViewById(R.id.star4);
		ImageView star5 = (ImageView)this.findViewById(R.id.star5);
		star1.setOnClickListener(this);
		star2.setOnClickListener(this);
		star3.setOnClickListener(this);
		star4.setOnClickListener(this);
		star5.setOnClickListener(this);
		starViews[0] = star1;
		starViews[1] = star2;
		starViews[2] = star3;
		starViews[3] = star4;
		starViews[4] = star5;
		// Star i is lit when i <= score-1. For example, a score of 3.5 lights indexes 0 to 2,
		// because 3 <= 2.5 fails.
		for(int i = 0;i<5;i++){
            if(i<=score-1)
                starViews[i].setImageResource(R.drawable.star_avtive);
            else
			    starViews[i].setImageResource(R.drawable.star_gray);
		}
	}
	
	//分数修改
	public void StarModify(int index){
		// index is 0 to 4 for the tapped star; the score becomes index+1 and that many stars light
		// up.
		Log.e("star click index ", String.valueOf(index));
	    score = index+1.0;
	    score_modify = true;
		for(int i = 0;i<5;i++){
			if(i<=index){
				stars[i] = 1;
				starViews[i].setImageResource(R.drawable.star_avtive);
			}
			else{
				stars[i] = 0;
				starViews[i].setImageResource(R.drawable.star_gray);
			}
	   }
	}

	//评论提交
	public void Submit(){
		// Called on the main thread after the uploads, with image_add already filled; "add" mode
		// posts a new comment and any other mode edits one.
		submit = true;
		if(opt_type.equals("add")){
			AddComment(); //发布评论
		}else{
			ModifyComment(); //修改评论
		}
	}

    @Override
    public void onBackPressed(){
        // An open overlay is closed first; only when none is open does Back go through OnClose.
        if(show_index!=-1){
            show_index = -1;
            this.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.show_image).setVisibility(View.GONE);

        }
        else OnClose();
    }
	
	//关闭本页事件
	public void OnClose(){
		if(content_modify||photo_modify||score_modify){
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			  builder.setTitle("确定离开点评编辑页");
	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
          	 public void onClick(DialogInterface dialog, int which) {
          	   finish();
          	 }
          	 });
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	          	 public void onClick(DialogInterface dialog, int which) {
	          	 }
	          	 });
	         AlertDialog dialog = builder.create();
	         dialog.show(); 
		}else{
			finish();
		}
	}
	
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("on activity result", String.valueOf(requestCode));
        Log.e("on activity result", String.valueOf(resultCode));
        // requestCode is not checked. Result codes 1001 and 1002 both carry the chosen file in
        // "path"; any other result, such as a cancel, is ignored.
        if(resultCode==submit_success||resultCode==1002){
            String path = data.getStringExtra("path");
            PhotoModify(path);
        }
    }

	/**
	 * The Weibo post starts first and runs on its own; its outcome does not affect the comment
	 * request.
	 */
	public void AddComment(){
        if(share){
            CommentShare();
        }
		// Comment.comment_add builds the JSON body from the text, score, restaurant id and
		// image_add.
		ByteArrayEntity msg = Comment.comment_add(content,"",score,rest_id,image_add,this);
		AsyncHttp.post(this,Comment.comment_add_interface_url,msg,"application/json",new BaseJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
								  String rawJsonResponse, Object errorResponse) {
				progresshud.hide();
				// The screen stays open, so the complete button can send the comment again.
				submit = false;
				DingdingDialog.showToast(getApplicationContext(), "发表评论失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  String rawJsonResponse,
								  Object response) {
                submit = true;
				progresshud.hide();
				try{
					JSONObject result = new JSONObject(rawJsonResponse);
					// Only error_code "0" counts as success. Any other code, or a reply that
					// cannot be parsed, shows the failure dialog, which also goes through
					// mHandler.
					if(result.getString("error_code").equals("0")){
						com_detail = result.getString("comment");
                        Log.e("add success",com_detail);
						success = true;
                        DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"发表评论成功");
					}else{
                        DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"发表评论失败");
                    }
                    Log.e("result",rawJsonResponse);
				}catch(JSONException e){
                    e.printStackTrace();
                    DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"发表评论失败");
                }
			}

			@Override
			protected Object parseResponse(String arg0, boolean arg1)
					throws Throwable {
				// Returning null leaves the parsed response object empty, so both callbacks read
				// rawJsonResponse themselves.
				return null;
			}
		});
 }
	
	public void ModifyComment(){

		// Unlike AddComment, this also sends image_delete, the server images that were removed or
		// replaced.
		ByteArrayEntity msg = Comment.comment_modify(content, score, comment_id, image_add, image_delete, this);
		AsyncHttp.post(this,Comment.comment_modify_interface_url,msg,"application/json",new BaseJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
								  String rawJsonResponse, Object errorResponse) {
				progresshud.hide();
				submit = false;
				DingdingDialog.showToast(getApplicationContext(), "修改评论失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  String rawJsonResponse,
								  Object response) {
				submit = true;
				progresshud.hide();
				Log.e("comment modify result",rawJsonResponse);
				try{
					JSONObject result = new JSONObject(rawJsonResponse);
					if(result.getString("error_code").equals("0")){
						// On an edit the updated comment comes under "detail", not "comment".
						com_detail = result.getString("detail");
						success = true;
						// Pushes the update into MineFragment's data only when the screen was
						// opened as "modify".
						if(opt_type.equals("modify")){
							  MineFragment.CommentDataModify(new JSONObject(com_detail));
						}
                        DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"修改评论成功");
					}else{
                        DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"修改评论失败");
                    }
				}catch(JSONException e)
				{e.printStackTrace();
                    DingdingDialog.popDialogCommentOptionFinish(AddCommentActivity.this,mHandler,"修改评论失败");
                }
			}

			@Override
			protected Object parseResponse(String responseBody,
					boolean isFailure) throws Throwable {
				return null;
			}
		});
 }
    //评论分享到微博
	public void CommentShare(){
		Bitmap bitmap = null;
		// The first newly chosen photo becomes the picture; without one, the splash image is used.
		for(int i =0;i<4;i++){
			if(photo_info[i].equals("modify")){
				ImageView imageView = null;
				if(i==0)imageView=(ImageView)this.findViewById(R.id.photo1);
				else if(i==1)imageView=(ImageView)this.findViewById(R.id.photo2);
				else if(i==2) imageView=(ImageView)this.findViewById(R.id.photo3);
				else imageView=(ImageView)this.findViewById(R.id.photo4);
				bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
				break;
			}
		}
		if(bitmap==null){
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
		}
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("status", content);
		params.put("access_token", DingdingData.getData("wb_access_token",this));
		String image_name = "share_image";
		ImageProcessing imageProcessing = new ImageProcessing();
		// The bitmap is saved to a file through ImageProcessing because the request attaches the
		// picture as a file.
		String _image_name = imageProcessing.saveImage(this,bitmap,image_name);
		try {
			params.put("pic", new File(_image_name));
		} catch (FileNotFoundException e1) {
			// If the file is missing, the pic part is left out and only the text and token are
			// sent.
			e1.printStackTrace();
		}
		client.post(this,"https://upload.api.weibo.com/2/statuses/upload.json",params,new AsyncHttpResponseHandler(){

			// Success is ignored; a failure only logs the reply body when there is one.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				if(responseBody==null){
					return;
				}
				try {
					Log.e("share error",new String(responseBody,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			});
	}
	
	//上传修改过的图片，完成后提交评论
	 public void _imageUpload(){
		 // Each try uploads the changed photos again, so the ids of an earlier, failed try go.
		 image_add = new JSONArray();
		 // Runs off the main thread so that the slot-by-slot calls to ImageUpload.UpLoad do not
		 // block the UI.
		 Thread Upload = new Thread(){
			   public void run(){
					try {
					  for(int i = 0;i<4;i++){
						  ImageView imageView = null;
						  if(i==0)imageView=(ImageView)AddCommentActivity.this.findViewById(R.id.photo1);
						  else if(i==1)imageView=(ImageView)AddCommentActivity.this.findViewById(R.id.photo2);
						  else if(i==2) imageView=(ImageView)AddCommentActivity.this.findViewById(R.id.photo3);
						  else imageView=(ImageView)AddCommentActivity.this.findViewById(R.id.photo4);
						  				
						  // Only newly chosen slots are uploaded; loaded server images keep their
						  // ids. Both the view's bitmap and the local path go to
						  // ImageUpload.UpLoad.
						  if(photo_info[i].equals("modify")){
							  Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
							  String img_path = picPaths[i];
							  String result = ImageUpload.UpLoad(img_path,bitmap,AddCommentActivity.this,"image_upload"+i);
							  // A null result drops that photo and the loop moves on, so the
							  // comment is still sent without it.
							  if(result==null){
								  Log.e("error","error");
								  continue;
							  }else{
								  image_add.put(result);
							  }
						  }
					  }
					  // The message hands the filled image_add over to the main thread, where
					  // Submit sends it.
					  Message msg = new Message();
		        	  msg.what = IMAGE_UPLOAD_FINISH;
		        	  mHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						// As for a refused upload, the comment goes on with the photos sent so far.
						mHandler.sendEmptyMessage(IMAGE_UPLOAD_FINISH);
					}
		        }
			 };
			 Upload.start();
	 }
	 
	 /**
	  * Removes the photo in slot index and shifts the later slots down by one. It then hides every
	  * slot after the first free one and makes the last visible slot the add slot.
	  */
	 public void PhotoDelete(int index){
         // Server images are queued for deletion; newly chosen photos were never uploaded, so they
         // have nothing to delete.
         if(!photo_info[index].equals("empty")&&!photo_info[index].equals("modify")){
				image_delete.put(photo_info[index]);
		 }
         int[] ids = new int[]{R.id.photo1,R.id.photo2,R.id.photo3,R.id.photo4};
         // Moves state and bitmaps from slot i+1 into slot i; a slot that showed the add icon
         // passes that icon down as well.
         for(int i = index;i<3;i++){
             ImageView img1 = (ImageView)findViewById(ids[i]);
             ImageView img2 = (ImageView)findViewById(ids[i+1]);
             photo_info[i] = photo_info[i+1];
             picPaths[i] = picPaths[i+1];
             photo_info[i+1] = "empty";
             img1.setImageBitmap(((BitmapDrawable)img2.getDrawable()).getBitmap());
         }
         // The last slot is empty after any delete, so it shows the add icon again.
         ImageView img3 = (ImageView)findViewById(ids[3]);
         img3.setImageResource(R.drawable.photo_add);
         photo_info[3] = "empty";
         photo_add_id = ids[0];
         photo_modify_id = ids[0];
         // For example, with A, B and C in slots 0 to 2 and the add icon in slot 3, deleting slot
         // 0 leaves B, C, add icon, add icon. The loop then sets photo_add_id to photo3 and hides
         // photo4, because slot 2 is empty.
         for(int i = 1;i<4;i++){
             Log.e("photo info ",photo_info[i]);
             if(photo_info[i-1].equals("empty")){
                 findViewById(ids[i]).setVisibility(View.INVISIBLE);
             }else{
                      photo_add_id = ids[i];
                      photo_modify_id = ids[i];
             }
         }
	 }
    /**
     * Reports session resume and pause to Umeng analytics.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
    	  MobclickAgent.onPause(this);
    }
	/**
	 * A long press on a slot deletes its photo; returning true consumes the press, so no click
	 * follows.
	 */
	@Override
	public boolean onLongClick(View view) {
		if(view.getId()==R.id.photo1){
			PhotoDelete(0);
		}else if(view.getId()==R.id.photo2)PhotoDelete(1);
		else if(view.getId()==R.id.photo3)PhotoDelete(2);
		else if(view.getId()==R.id.photo4)PhotoDelete(3);
		return true;
	}
}
