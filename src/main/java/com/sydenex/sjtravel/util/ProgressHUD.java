/*
 * Dialog factory that builds a spinner-and-text loading box in code and shows it at once: a
 * vertical layout on a rounded, translucent black shape, placed in a transparent, centered window.
 * The caller keeps the returned dialog so it can dismiss it later.
 */
package com.sydenex.sjtravel.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载提示框：转圈 + 文字，界面在代码中构建
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context);
	}

	public static ProgressHUD show(Context context, CharSequence message,
			boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		float density = context.getResources().getDisplayMetrics().density;
		// 16 dp converted to pixels: at density 1.5 this is 24.5, and the int cast truncates it to
		// 24 px. The text gets half of it above.
		int padding = (int) (16 * density + 0.5f);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.argb(200, 0, 0, 0));
		background.setCornerRadius(8 * density);
		layout.setBackgroundDrawable(background);

		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(indeterminate);
		layout.addView(spinner);

		// 文字为空时不显示
		if (message != null && message.length() > 0) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			text.setPadding(0, padding / 2, 0, 0);
			layout.addView(text);
		}

		dialog.setContentView(layout);
		// A transparent window background lets only the rounded shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Light dimming of 0.2 keeps the screen behind visible.
		dialog.getWindow().setDimAmount(0.2f);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
