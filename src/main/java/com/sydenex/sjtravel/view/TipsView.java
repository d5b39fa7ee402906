/*
 * Shows a tip image in a dimmed dialog sized from MainActivity's stored width and height, once per
 * tipKey. DingdingData holds a marker for each key that is checked before showing and written
 * right after.
 */
package com.sydenex.sjtravel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.DingdingData;

/**
 * 提示图片自定义对话框，每个tipKey只显示一次
 */
public class TipsView extends Dialog {

	public TipsView(Context context) {
		super(context);
	}

	public TipsView(Context context, int theme) {
		super(context, theme);
	}

	public static void show(final Activity activity, Integer ImageId, String tipKey,
			DialogInterface.OnCancelListener cancelListener) {
		if (DingdingData.getData(tipKey, activity).equals("IS_SHOWN"))
			return;

		final TipsView dialog = new TipsView(activity, R.style.TipsView);

		/* 隐藏标题条 */
		dialog.setTitle("");
		dialog.setContentView(R.layout.tipsview);
		/* 设置各个图片 */
		ImageView tipImageView = (ImageView) dialog.findViewById(R.id.tipImageView);
		// A null or zero ImageId leaves the background defined by the tipsview layout.
		if (ImageId != null && ImageId != 0) {
			tipImageView.setBackgroundResource(ImageId);
		}

		tipImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Any touch dismisses the dialog; dismissing, unlike cancelling, does not call
				// cancelListener, which fires only on back key or other cancels. Returning false
				// leaves the event unconsumed.
				dialog.dismiss();
				return false;
			}
		});


		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        lp.width = MainActivity.width;
        lp.height=MainActivity.height;
        dialog.getWindow().setAttributes(lp);
		dialog.show();
		// The marker is written as soon as the dialog is shown, so the tip counts as seen even if
		// it is closed at once.
		DingdingData.writeData(tipKey, "IS_SHOWN");

	}

}
