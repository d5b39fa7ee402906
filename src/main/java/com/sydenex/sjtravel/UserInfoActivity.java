/*
 * Shows the logged-in user's head image, nickname, sex and address from DingdingData and lets each
 * one be changed. Nickname and address edits open UserInfoModifyActivity and return through
 * onActivityResult. Sex is picked in a dialog and posted straight to the server. A new head image
 * takes three round trips through onActivityResult: CameraFilmActivity returns a path, the system
 * crop activity squares it to 360 by 360, and the cropped bitmap is uploaded and shown once the
 * server replies Success.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenex.sjtravel.makeramen.RoundedImageView;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UserInfoActivity extends android.app.Activity {
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the three flows apart by
	 * these values, so they must stay distinct.
	 */
	private int ACTION_MODIFY = 0;
	private int ACTION_CAMERA = 1;
	private int ACTION_CROPIMAGE = 2;
	/**
	 * Indexed by the dialog's msg.what: 0 selects the first entry and 1 the second. The chosen
	 * text is what gets sent and stored.
	 */
	private String[] sexString = new String[]{"女", "男"};
	/**
	 * Replaced by each request. A callback hides whichever HUD the field holds when it runs.
	 */
	private ProgressHUD progressHUD;
	private Activity activity;
	private ImageProcessing imageProcessing;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		activity = this;
		imageProcessing = new ImageProcessing();
		
		initView();
		bindClick();
	}
	
	private void initView() {
		String isLogin = DingdingData.getData("isLogin", activity);
		// The fields are filled only when isLogin is exactly "true"; otherwise the layout's own
		// defaults stay.
		if(isLogin.equals("true")) {
			//If the user is already logged in
	    	//Get the UserInfo data
			ImageView headImageView = (ImageView)findViewById(R.id.user_head);
			TextView nicknameTextView = (TextView)findViewById(R.id.user_nickname_value);
			TextView sexTextView = (TextView)findViewById(R.id.user_sex_value);
			TextView addressTextView = (TextView)findViewById(R.id.user_address_value);
			HashMap<String, String> userinfoHashMap = DingdingData.getUserInfo(activity);
			ImageLoader.getInstance().displayImage(userinfoHashMap.get("head_image"), headImageView, DingDingOptions.options_user_default);
			nicknameTextView.setText(userinfoHashMap.get("user"));
			sexTextView.setText(userinfoHashMap.get("sex"));
			addressTextView.setText(userinfoHashMap.get("user_from"));
		}
	}
	
	private void bindClick() {
		//Exit the page
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//Modify the user head-icon
		findViewById(R.id.user_image_mod).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent startCameraFromlib = new Intent(activity, CameraFilmActivity.class);
				// The camera screen answers under ACTION_CAMERA with resultCode 1001 or 1002 and a
				// "path" extra.
				startActivityForResult(startCameraFromlib, ACTION_CAMERA);
			}
		});

		//Modify the user nickname
		findViewById(R.id.user_nickname_mod).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView nickname =(TextView)findViewById(R.id.user_nickname_value);
				//Start the action to modify user nickname
				Intent startForResult = new Intent(activity, UserInfoModifyActivity.class);
				// The current text goes along as "value" so the edit screen can show it. The edit
				// screen answers with a resultCode equal to this action code, which
				// onActivityResult matches.
				startForResult.putExtra("action", ActionCode.USER_NICKNAME_MODIFY);
				startForResult.putExtra("value", nickname.getText());
				activity.startActivityForResult(startForResult, ACTION_MODIFY);
			}
		});

		//Modify the user sex
		findViewById(R.id.user_sex_mod).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//Start the action to modify the user sex
				DingdingDialog.popDialogSexMod(activity, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						Log.e("Get SEX", ""+msg.what);
				    	// msg.what is the chosen index into sexString. The dialog is closed right
				    	// after the request starts, not when the request ends.
				    	modify_usersex(sexString[msg.what]);
				    	DingdingDialog.closeWaitDialogWithBg();
					}
				});
			}
		});

		//Modify the user From
		findViewById(R.id.user_address_mod).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TextView address =(TextView)findViewById(R.id.user_address_value);
				//Start the action to modify user address from
				Intent startForResult = new Intent(activity, UserInfoModifyActivity.class);
				startForResult.putExtra("action", ActionCode.USER_ADDRESS_MODIFY);
				startForResult.putExtra("value", address.getText().toString());
				activity.startActivityForResult(startForResult, ACTION_MODIFY);
			}
		});
	}
	
    /**
     * Asks the platform crop activity for a 1:1 image of outputX by outputY pixels. Because
     * return-data is true, the result comes back as a bitmap in the "data" extra. "output" names
     * the same uri, so the crop also writes over the input file. The answer arrives in
     * onActivityResult under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("output", uri); 
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        
        startActivityForResult(intent, requestCode);
    }
	
	/**
	 * Saves the bitmap as headimage_tmp and posts it with the stored user_id and token to
	 * UserInfo.user_modify. The head view changes only when error_code is 0 and result is
	 * "Success". Any other reply just hides the HUD and shows no message.
	 */
	private void modify_userheadimage(final Bitmap bitmap) {
    	String user_id = DingdingData.getData("user_id", activity);
    	String token = DingdingData.getData("token", activity);
		String filepathString = imageProcessing.saveImage(activity, bitmap, "headimage_tmp");
		final File localFile = new File(filepathString);
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	progressHUD = ProgressHUD.show(activity,"",true,true,null);
    	client.post(UserInfo.user_modify, UserInfo.edit_headimage(user_id, localFile, token), new AsyncHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
    	    	// Decoded with the platform default charset, which is UTF-8 on Android.
    	    	String res = new String(binaryData);
    			Log.e("action modify_userheadimage", res);
    			try {
					JSONObject jsonObject = new JSONObject(res);
					if (jsonObject.has("error_code")) {
						
						int error_code = jsonObject.getInt("error_code");
						if (error_code == 0) {
							if (jsonObject.has("result") && jsonObject.get("result").toString().equals("Success") ) {
								RoundedImageView headimageImageView = (RoundedImageView)findViewById(R.id.user_head);
								headimageImageView.setImageBitmap(bitmap);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			// This runs after the try, so the HUD hides even when the reply is not valid JSON.
    			progressHUD.hide();
    	    }
    	    @Override
    	    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
    	        Log.e("action modify_userheadimage", "failed" + binaryData);
    	    	progressHUD.hide();
    	    	DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
    	    }
    	});
	}
	
	/**
	 * Posts the new sex as JSON through AsyncHttp. Only on error_code 0 is the value saved with
	 * DingdingData.writeData and shown, so the stored and displayed values change only after the
	 * server accepts them.
	 */
	private void modify_usersex(final String usersex) {
    	String user_id = DingdingData.getData("user_id", activity);
    	String token = DingdingData.getData("token", activity);
    	
    	progressHUD = ProgressHUD.show(activity,"",true,true,null);
    	
    	AsyncHttp.post(activity, UserInfo.user_modify, 
    			UserInfo.edit_usersex(user_id, usersex, token), 
    			"application/json",
    			new BaseJsonHttpResponseHandler() {
    				@Override
    				protected Object parseResponse(String arg0, boolean arg1) throws Throwable {
    					// Returning null leaves the response argument null in onSuccess, which
    					// parses rawJsonResponse itself.
    					return null;
    				}

        			@Override
        			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
        				Log.e("action modify_usersex", rawJsonResponse);
        				try {
        					JSONObject jsonObject = new JSONObject(rawJsonResponse);
        					if (jsonObject.has("error_code")) {
        						int error_code = jsonObject.getInt("error_code");
        						if (error_code == 0) {
        							DingdingData.writeData("sex", usersex);
        							TextView sexTextView =(TextView)findViewById(R.id.user_sex_value);
        							sexTextView.setText(usersex);
        						}
        					}
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
            			progressHUD.hide();        				
        			}

        			@Override
        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
        				Log.e("action modify_usersex", "failed" + rawJsonData);
        		    	progressHUD.hide();
        		    	DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
        		    	// Throwing and catching at once only prints the throwable's stack trace.
        		    	try {
        		    		throw throwable;
        		    	} catch (Throwable e) {
        		    		e.printStackTrace();
        		    	}
        			}
    	});
	}
	
    /**
     * Branches first on the request code and then on resultCode. For ACTION_MODIFY the resultCode
     * is the ActionCode that was sent, and the new text is read from the "address" or "nickname"
     * extra.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == ACTION_MODIFY) {
    		if (resultCode == ActionCode.USER_ADDRESS_MODIFY){
    			Log.e("onActivityResult", data.getStringExtra("address"));
    			TextView addressTextView =(TextView)findViewById(R.id.user_address_value);
    			addressTextView.setText(data.getStringExtra("address"));
    		} else if (resultCode == ActionCode.USER_NICKNAME_MODIFY) {
    			Log.e("onActivityResult", data.getStringExtra("nickname"));
    			TextView nicknameTextView =(TextView)findViewById(R.id.user_nickname_value);
    			nicknameTextView.setText(data.getStringExtra("nickname"));
    		}
    	} else if (requestCode == ACTION_CAMERA) {
    		Log.e("onActivityResult", "" + resultCode);
    		// 1001: photo taken with the camera, 1002: photo picked from the library
    		if (resultCode == 1001) {
    			String path = data.getStringExtra("path"); 
    			Uri imageUri=Uri.parse("file://" + path);
    			cropImageUri(imageUri, 360, 360, ACTION_CROPIMAGE);
    		} else if (resultCode == 1002) {
    			String path = data.getStringExtra("path"); 
    	        // A library pick is decoded and saved again as headimage_tmp. Because the crop
    	        // request also names its input uri as output, the crop overwrites this saved copy
    	        // rather than the picked file.
    	        Bitmap bmap = BitmapFactory.decodeFile(path);
    			String filepathString = imageProcessing.saveImage(activity, bmap, "headimage_tmp");
    			Uri imageUri=Uri.parse("file://" + filepathString);
    			cropImageUri(imageUri, 360, 360, ACTION_CROPIMAGE);
    		}
    	} else if (requestCode == ACTION_CROPIMAGE) {
            Log.e("ACTION_CROPIMAGE", "CROP_BIG_PICTURE: data = " + data);
    		// Only RESULT_OK carries the "data" bitmap. A cancelled crop leaves the head image as
    		// it was.
    		if (resultCode == Activity.RESULT_OK) {
                Log.e("ACTION_CROPIMAGE", "CROP_BIG_PICTURE: data = " + data.toString());
                // This 360 by 360 bitmap is saved once more as headimage_tmp inside
                // modify_userheadimage before it is uploaded.
                Bitmap bitmap = data.getParcelableExtra("data");
                modify_userheadimage(bitmap);
    		}
    	}
    }

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
