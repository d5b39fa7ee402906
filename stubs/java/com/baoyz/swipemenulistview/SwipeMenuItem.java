/*
 * Small working replacement of SwipeMenuListView (com.baoyz.swipemenulistview), written from the app's
 * calls: one button of a row's menu, a title (size in sp) on a background, width in px.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	private int width;
	private String title;
	private int titleSize;
	private int titleColor;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	TextView createView() {
		TextView view = new TextView(context);
		view.setBackground(background);
		view.setGravity(Gravity.CENTER);
		view.setText(title);
		view.setTextSize(titleSize);
		view.setTextColor(titleColor);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		return view;
	}
}
