/*
 * Static helpers that build the app's toasts, loading masks and bottom or centered choice dialogs,
 * keeping each shown Dialog in a shared static field so later calls can close it. The interactive
 * dialogs mostly do not dismiss themselves: a tap only posts an integer code to the caller's
 * Handler, and the caller ends the dialog with closeWaitDialogWithBg or closeWaitDialog. Every
 * choice dialog, the background mask and the message dialog all write popWaitDialogWithBg, so
 * opening one replaces the reference to the previous one and the close method reaches only the
 * most recent. showUpdateAttend builds on popDialogMessage with its own Handler to offer a
 * download of a new version.
 */
package com.sydenex.sjtravel.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenex.sjtravel.CityChooseActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravelmodel.Common;

@SuppressLint("InflateParams")
public class DingdingDialog {
	/**
	 * Only popWaitDialog and popWaitDialogWithBg are assigned in this class; each holds the last
	 * dialog created through it, and a new call overwrites the field without dismissing the dialog
	 * it held before.
	 */
	public static Dialog loginDialog=null,popWaitDialog=null,sortDialog=null,tagDescDialog=null,popWaitDialogWithBg=null;
	public static Toast mtoast;
	public static TextView textView;
	public static void showToast(Context context, String text){
		
        // The toast is created with null text and its default view is then restyled; the cast
        // assumes that view is a LinearLayout, to which a horizontal TextView carrying the real
        // text is appended.
        mtoast = Toast.makeText(context, null, Toast.LENGTH_LONG);
        LinearLayout toastView =(LinearLayout) mtoast.getView();
        toastView.setBackgroundResource(R.drawable.toast_frame);
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        toastView.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#ffffffff"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(0, 0, 0, 0);
        textView.setText(text);        
        toastView.addView(textView);

        // Pins the toast to the bottom edge with zero x and y offsets.
        mtoast.setGravity(Gravity.BOTTOM, 0, 0);
        mtoast.show();
    }
	/**
	 * Uses the same style and progressbar1 layout as popWaitDialogWithBg; the difference is that
	 * this mask closes when the user taps outside it, while that one does not.
	 */
	public static void popWaitDialog(Context context)
	{
		popWaitDialog=new Dialog(context,R.style.mask_dialog);
		popWaitDialog.setContentView(R.layout.progressbar1);
		popWaitDialog.show();
		popWaitDialog.setCanceledOnTouchOutside(true);
	}
	/**
	 * 浮层 2
	 * @param context
	 */
	public static void popWaitDialogWithBg(Context context)
	{
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.progressbar1);
		popWaitDialogWithBg.show();
		popWaitDialogWithBg.setCanceledOnTouchOutside(false);
	}
	
	
	/**
	 * Bottom sheet with two options: sex_mod_0 posts what=0 and sex_mod_1 posts what=1. Neither
	 * click closes the dialog, so the Handler must call closeWaitDialogWithBg.
	 */
	public static void popDialogSexMod(Context context, final Handler handler)
	{
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.dialog_usersex_modify);
		// The gravity is written into the window's attribute object and only takes effect together
		// with the dim amount when setAttributes is called below.
		popWaitDialogWithBg.getWindow().getAttributes().gravity=Gravity.BOTTOM;
		WindowManager.LayoutParams wl= popWaitDialogWithBg.getWindow().getAttributes();
		// 0.5 darkens the content behind the dialog to half strength.
		wl.dimAmount=0.5f;
		popWaitDialogWithBg.getWindow().setAttributes(wl);
    	
        TextView button_0 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.sex_mod_0);
        TextView button_1 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.sex_mod_1);
        
        button_0.setOnClickListener(new View.OnClickListener() {  @Override
        	public void onClick(View arg0) {
        		handler.sendEmptyMessage(0);
        	}
        });
        button_1.setOnClickListener(new View.OnClickListener() {
       	 @Override
       	 public void onClick(View arg0) {
       		 handler.sendEmptyMessage(1);
       	 }
       });
		popWaitDialogWithBg.show();
		popWaitDialogWithBg.setCanceledOnTouchOutside(true);
   }
	
	/**
	 * Codes differ from popDialogSexMod: delete posts what=1 and cancel posts what=2, so a Handler
	 * shared between the two dialogs cannot tell their clicks apart by code alone.
	 */
	public static void popDialogComentDelete(Context context, final Handler handler)
	{
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.dialog_comment_delete);
		popWaitDialogWithBg.getWindow().getAttributes().gravity=Gravity.BOTTOM;
		WindowManager.LayoutParams wl= popWaitDialogWithBg.getWindow().getAttributes();
		wl.dimAmount=0.5f;
		popWaitDialogWithBg.getWindow().setAttributes(wl);
    	
        TextView button_0 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.delete);
        TextView button_1 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.cancel);
        
        button_0.setOnClickListener(new View.OnClickListener() {  @Override
        	public void onClick(View arg0) {
        		handler.sendEmptyMessage(1);
        	}
        });
        button_1.setOnClickListener(new View.OnClickListener() {
       	 @Override
       	 public void onClick(View arg0) {
       		 handler.sendEmptyMessage(2);
       	 }
       });
		popWaitDialogWithBg.show();
		popWaitDialogWithBg.setCanceledOnTouchOutside(true);
		
   }
	/**
	 * Centered notice whose title is replaced by the caller's text; its only button posts what=2,
	 * and outside taps do not close it, so the Handler is responsible for dismissing it.
	 */
	public static void popDialogCommentOptionFinish(Context context, final Handler handler, String title)
	{
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.dialog_comment_modify);
		popWaitDialogWithBg.getWindow().getAttributes().gravity=Gravity.CENTER;
		WindowManager.LayoutParams wl= popWaitDialogWithBg.getWindow().getAttributes();
		wl.dimAmount=0.5f;
		popWaitDialogWithBg.getWindow().setAttributes(wl);
    	
        TextView button_0 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.cancel);
        TextView titleView = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.title);
        titleView.setText(title);
        
        button_0.setOnClickListener(new View.OnClickListener() {  @Override
        	public void onClick(View arg0) {
        		handler.sendEmptyMessage(2);
        	}
        });
		popWaitDialogWithBg.show();
		popWaitDialogWithBg.setCanceledOnTouchOutside(false);
		
   }
	
	/**
	 * Same layout and behaviour as popDialogCommentOptionFinish, except that the button posts the
	 * caller-chosen code; for example code=5 makes the Handler receive what=5.
	 */
	public static void popDialogCouponOptionFinish(Context context, final Handler handler, final int code, String title)
	{
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.dialog_comment_modify);
		popWaitDialogWithBg.getWindow().getAttributes().gravity=Gravity.CENTER;
		WindowManager.LayoutParams wl= popWaitDialogWithBg.getWindow().getAttributes();
		wl.dimAmount=0.5f;
		popWaitDialogWithBg.getWindow().setAttributes(wl);
    	
        TextView button_0 = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.cancel);
        TextView titleView = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.title);
        titleView.setText(title);
        
        button_0.setOnClickListener(new View.OnClickListener() {  @Override
        	public void onClick(View arg0) {
        		handler.sendEmptyMessage(code);
        	}
        });
		popWaitDialogWithBg.show();
		popWaitDialogWithBg.setCanceledOnTouchOutside(false);
		
   }
	
	/* 
	 * 浮层消息显示
	 * param context
	 * param contentString  主体内容
	 * param handler        处理事件
	 * param acceptString   确认消息文本
	 * param touchCancel 	点击浮层之外的效果 ，true = 取消弹框 
	 * */
	public static void popDialogMessage(Context context, String contentString, 
								final Handler handler, String acceptString,Boolean touchCancel)
	{
		// Delegates with isDouble=false, so only the single accept button
		// shows.
		popDialogMessage(context, contentString, Gravity.CENTER_HORIZONTAL, handler, acceptString, null, false,touchCancel);
   }
	
	/* 
	 * 浮层消息显示
	 * param context
	 * param contentString  主体内容
	 * param handler        处理事件
	 * param acceptString   确认消息文本
	 * param cancelString   取消消息文本 如果传入null 则保留布局中的文本
	 * param isDouble	        隐藏取消， true = 显示
	 * param touchCancel 	点击浮层之外的效果 ，true = 取消弹框 
	 * */
	public static void popDialogMessage(Context context, String contentString, 
			final Handler handler, String acceptString, String cancelString, Boolean isDouble,Boolean touchCancel)
	{
		popDialogMessage(context, contentString, Gravity.CENTER_HORIZONTAL, handler, acceptString,cancelString,isDouble,touchCancel);
	}
	
	/* 
	 * 浮层消息显示
	 * param 	context
	 * param 	contentString  主体内容
	 * param 	contentGravity 主体文本显示对其方式 ，比如为Gravity.LEFT 则为左对齐
	 * param 	handler        处理事件
	 * param 	acceptString   确认消息文本 如果传入null 则保留布局中的文本
	 * param 	cancelString   取消消息文本 如果传入null 则保留布局中的文本
	 * param 	isDouble	        隐藏取消， true = 显示
	 * param 	touchCancel 	点击浮层之外的效果 ，true = 取消弹框 
	 * */
	public static void popDialogMessage(Context context, String contentString, int contentGravity,
								final Handler handler, String acceptString, String cancelString, Boolean isDouble,Boolean touchCancel)
	{
		// Exactly one of the two button areas is visible: the single_accept button, or the
		// double_contorl panel that holds accept and cancel.
		popWaitDialogWithBg=new Dialog(context,R.style.mask_dialog);
		popWaitDialogWithBg.setContentView(R.layout.dialog_message);
		popWaitDialogWithBg.getWindow().getAttributes().gravity=Gravity.CENTER;
		WindowManager.LayoutParams wl= popWaitDialogWithBg.getWindow().getAttributes();
		wl.dimAmount=0.5f;
		popWaitDialogWithBg.getWindow().setAttributes(wl);
    	
        TextView contentTextView = (TextView) popWaitDialogWithBg.getWindow().findViewById(R.id.content);
        // button_0 is itself a TextView, while accept and cancel are containers whose child text
        // views accept_text and cancel_text carry the labels.
        View button_0 = popWaitDialogWithBg.getWindow().findViewById(R.id.single_accept);
        View button_panel= popWaitDialogWithBg.getWindow().findViewById(R.id.double_contorl);
        View button_1 = popWaitDialogWithBg.getWindow().findViewById(R.id.accept);
        View button_2 = popWaitDialogWithBg.getWindow().findViewById(R.id.cancel);
        contentTextView.setText(contentString);
        contentTextView.setGravity(contentGravity);
        // The accept label goes to both accept buttons, so whichever area is visible shows it.
        if (acceptString != null){
        	((TextView)button_0).setText(acceptString);
        	((TextView)button_1.findViewById(R.id.accept_text)).setText(acceptString);
        }
        if(cancelString != null)	((TextView)button_2.findViewById(R.id.cancel_text)).setText(cancelString);
        
        // A null isDouble counts as false and gives the single-button form.
        if (isDouble != null && isDouble){
        	// 显示取消按键
        	button_0.setVisibility(View.GONE);
        	button_panel.setVisibility(View.VISIBLE);
        } else {
        	// 默认不显示取消按键	
        	button_0.setVisibility(View.VISIBLE);
        	button_panel.setVisibility(View.GONE);
        }
        // A null touchCancel likewise becomes false, so outside taps are ignored.
        boolean cancelOnTouchOutside=touchCancel==null?
        		false:touchCancel;
        button_0.setOnClickListener(new View.OnClickListener() {  @Override
        	public void onClick(View arg0) {
        		// With a Handler, clicks only post a code and the dialog stays open until the
        		// caller closes it; with a null Handler each button simply dismisses the dialog.
        		if (handler != null){
        			handler.sendEmptyMessage(ActionCode.ACTION_MSSAGE_ACCEPT);
        		} else {
        			// Reads the static field at click time, so if another dialog was opened
        			// through popWaitDialogWithBg in the meantime, that newer dialog is the one
        			// dismissed.
        			popWaitDialogWithBg.dismiss();
        		}
        	}
        });
        button_1.setOnClickListener(new View.OnClickListener() {  @Override
	    	public void onClick(View arg0) {
	    		if (handler != null){
	    			handler.sendEmptyMessage(ActionCode.ACTION_MSSAGE_ACCEPT);
	    		} else {
	    			popWaitDialogWithBg.dismiss();
	    		}
	    	}
	    });
        button_2.setOnClickListener(new View.OnClickListener() {  @Override
	    	public void onClick(View arg0) {
	    		if (handler != null){
	    			handler.sendEmptyMessage(ActionCode.ACTION_MSSAGE_CANCEL);
	    		} else {
	    			popWaitDialogWithBg.dismiss();
	    		}
	    	}
	    });
		popWaitDialogWithBg.show();
		// Applied after show, as in the other builders here.
		popWaitDialogWithBg.setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
	
	public static void closeWaitDialogWithBg()
	{
		// Does nothing when no dialog was ever created or the current one is already hidden.
		if(popWaitDialogWithBg!=null&&popWaitDialogWithBg.isShowing())
			popWaitDialogWithBg.dismiss();
	}
	public static void closeWaitDialog()
	{
		if(popWaitDialog!=null&&popWaitDialog.isShowing())
			popWaitDialog.dismiss();
	}
	
	 /**
	  * Alert with only a positive button and outside taps disabled; confirming opens
	  * CityChooseActivity for a result under request code 1, so the calling activity receives its
	  * answer in onActivityResult with requestCode 1.
	  */
	 public static void showAttend(final Activity activity){
	        AlertDialog dialog=new AlertDialog.Builder(activity)
	        .setTitle("Attention！！！")
	        .setMessage("当前城市不在我们的推荐列表中，点击跳转到城市列表")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent=new Intent(activity,CityChooseActivity.class);
	                activity.startActivityForResult(intent,1);
	                // Must follow startActivityForResult so that the slide-in-from-bottom
	                // animation applies to this transition.
	                activity.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
	            }
	        }).create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	    }

	// 升级模块的弹框显示
	public static void showUpdateAttend(final Activity activity, final Bundle bundle, Boolean isStart){
		// A non-null bundle is treated as an available update: the message joins version and
		// description, is left-aligned, and offers two buttons with outside taps allowed to
		// cancel.
		if (bundle != null){
			DingdingDialog.popDialogMessage(activity, 
					 "检测到舌尖旅行新版本[V" + bundle.getString("version") + "]" + "\n" + bundle.getString("description")+ "\n是否立即升级？" , Gravity.LEFT | Gravity.CENTER_VERTICAL, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The dialog is closed first, then the download page is opened.
					if (msg.what==ActionCode.ACTION_MSSAGE_ACCEPT){
						closeWaitDialogWithBg();
						// With no "url" key, or an empty value, the link falls back to
						// Common.DOWNLOAD_URL; any non-empty url in the bundle replaces it.
						String updateUrl = "";
						if (bundle.containsKey("url")){
							updateUrl = bundle.getString("url");
						}
						Uri uri = Uri.parse(Common.DOWNLOAD_URL);
						if (! updateUrl.equals("")){
							uri = Uri.parse(updateUrl);
						}
				        Intent i = new Intent(Intent.ACTION_VIEW, uri);
				        // NEW_TASK is added so the viewer launched from this Intent starts in its
				        // own task.
				        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        activity.startActivity(i);
					} else if (msg.what==ActionCode.ACTION_MSSAGE_CANCEL){
						closeWaitDialogWithBg();
					} 
				}
			}, "立即下载", "下次再说", true,true);
		} else {
			// A null bundle during startup shows nothing; otherwise the message uses a null
			// Handler, so its button just dismisses it.
			if (!isStart)
				DingdingDialog.popDialogMessage(activity, "当前已是最新版本哟~", null,null, true);
		}
	}
}
