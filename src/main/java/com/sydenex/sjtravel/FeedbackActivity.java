/*
 * Collects free-text feedback and contact details and posts them to the settings feedback
 * endpoint. A text watcher shows a live character count against a 500-character mark, and the
 * submit button refuses empty content and asks for confirmation before sending without contact
 * details. updateFeedback shows a progress HUD during the request, and on error_code 0 shows a
 * thank-you dialog whose accept closes the screen. Resume and pause are reported to Umeng
 * MobclickAgent for session statistics.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Setting;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	/**
	 * Holds this Activity so anonymous listeners and handlers can pass it as the context.
	 */
	private Activity activity;
	
	private EditText feedback_content_edit_text;
	
	private EditText  feedback_contact_edit_text;
	
	private TextView feedback_font_count;
	
	/**
	 * Set in updateFeedback and hidden in both the success and failure callbacks.
	 */
	private ProgressHUD progressHUD;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		activity = this;
		initView();
		bindClick();
	}

	private void initView(){
		this.feedback_content_edit_text = (EditText) this.findViewById(R.id.feedback_content_edit_text);
		this.feedback_contact_edit_text = (EditText) this.findViewById(R.id.feedback_contact_edit_text);
		this.feedback_font_count = (TextView) this.findViewById(R.id.feedback_font_count);
	}
	
	private void bindClick(){
		this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FeedbackActivity.this.finish();
			}
		});
		
		this.feedback_content_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            	// The count is for display only; submission is not blocked past 500. For 523
            	// characters the label shows an overflow of 23 in orange, and at 500 or fewer it
            	// shows the count over 500 in grey.
            	int font_count = s.length();
            	if(font_count > 500){
            		FeedbackActivity.this.feedback_font_count.setText("已超出" + (font_count - 500) + "字");
            		FeedbackActivity.this.feedback_font_count.setTextColor(Color.parseColor("#f56c3b"));
            	}else{
            		FeedbackActivity.this.feedback_font_count.setText(font_count + "/500");
            		FeedbackActivity.this.feedback_font_count.setTextColor(Color.parseColor("#b4c0cc"));
            	}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            	
            }
            @Override
            public void afterTextChanged(Editable s){
            	
            }
          });
		
		this.findViewById(R.id.feedback_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty string is refused; whitespace-only content is sent.
				if(FeedbackActivity.this.feedback_content_edit_text.getText().toString().equals("")){
					//提示用户输入反馈信息
					DingdingDialog.popDialogMessage(activity, "啥内容也没写哦~亲", null, null, null, false, true);
				}else if(FeedbackActivity.this.feedback_contact_edit_text.getText().toString().equals("")){
					//提示用户未写联系的信息
					DingdingDialog.popDialogMessage(activity, "留下联系方式才有机会获得我们的小礼物哦\n(该信息完全保密，仅用于舌尖旅行礼物发放联系使用)", 19, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == ActionCode.ACTION_MSSAGE_ACCEPT){
								updateFeedback(FeedbackActivity.this.feedback_content_edit_text.getText().toString(), FeedbackActivity.this.feedback_contact_edit_text.getText().toString());
							}
							// Runs for every message from the dialog, so the dialog closes whether
							// the user continues or returns to editing.
							DingdingDialog.closeWaitDialogWithBg();
						}
					}, "继续提交", "返回编辑", true, true);
				}else{
					updateFeedback(FeedbackActivity.this.feedback_content_edit_text.getText().toString(), FeedbackActivity.this.feedback_contact_edit_text.getText().toString());
				}
			}
		});
	}
	
	private void updateFeedback(String content, String contact){
		// Shown before the request so the user sees progress until one of the callbacks hides it.
		progressHUD = ProgressHUD.show(activity, "", true, true, null);
		AsyncHttp.post(activity, Setting.setting_feedback, Setting.user_feedback(content, contact), "application/json", new BaseJsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String response, Object parsedResponse) {
				Log.e("action updateFeedback", response);
				try {
					// Hidden before parsing so the HUD closes even when the body is not valid
					// JSON.
					progressHUD.hide();
					JSONObject jsonObject = new JSONObject(response);
					// A body without error_code, or with a code other than 0 or 2, produces no
					// message; only the HUD closes.
					if(jsonObject.has("error_code")){
						int error_code = jsonObject.getInt("error_code");
						if(error_code == 0){
							//成功后关闭反馈页面
							DingdingDialog.popDialogMessage(activity, "信息提交成功，感谢您的反馈", new Handler(){
								@Override
								public void handleMessage(Message msg) {
									if(msg.what == ActionCode.ACTION_MSSAGE_ACCEPT){
										DingdingDialog.closeWaitDialogWithBg();
										FeedbackActivity.this.finish();
									}
								}
							}, null, null, false, false);
						}else if(error_code == 2){
							// error_code 2 is reported to the user as a network problem.
							DingdingDialog.popDialogMessage(activity, "网络异常，请稍后尝试", null, null, true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected Object parseResponse(String arg0, boolean arg1) throws Throwable {
				return null;
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String response, Object errorResponse) {
				Log.e("action updateFeedback", "failed");
				progressHUD.hide();
				DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
				// Rethrowing and catching the throwable just prints its stack trace after the
				// toast is shown.
				try {
					throw throwable;
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	@Override
    public void onResume() {
   	 super.onResume();
   	 // MobclickAgent expects onResume and onPause to be called in pairs from the matching
   	 // lifecycle methods.
   	 MobclickAgent.onResume(this);
   	}

    /**
     * Overrides Activity.onPause and closes the Umeng session that onResume opened.
     */
    public void onPause() {
   	 super.onPause();
   	 MobclickAgent.onPause(this);
   	}
}
