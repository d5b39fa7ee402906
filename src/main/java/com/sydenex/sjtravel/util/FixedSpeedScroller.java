/*
 * Scroller that makes every scroll run for mDuration, 250 ms, whatever length the caller asks for.
 */
package com.sydenex.sjtravel.util;

import android.content.Context;
import android.widget.Scroller;

/**
 * ViewPager 用的固定时长 Scroller，让翻页更快
 */
public class FixedSpeedScroller extends Scroller {

	private int mDuration = 250;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is dropped here too, so ViewPager's own timing never applies.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
