/*
 * Pages are ImageViews built once per setImageResources call and handed to a PagerAdapter that
 * adds and removes those same views; the cycle Runnable, posted on this view's handler, is the
 * only timer. Posting is reset on each new image list, finger lift and attach, and removed on
 * finger down and detach.
 */
package com.sydenex.sjtravel.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner carousel: one page per image URL, in list order, moving to the next page every few
 * seconds (wrapping to the first) except while a finger is down. A tap reports the page's index.
 */
public class ImageCycleView extends LinearLayout {

	private static final long CYCLE_DELAY = 4000;

	private final ViewPager viewPager;
	private final List<ImageView> pages = new ArrayList<ImageView>();

	/**
	 * Advances one page and reposts itself; with 3 pages, page 2 goes to (2+1)%3 = 0. With zero or
	 * one page it does nothing and the chain stops.
	 */
	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			if (pages.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
				postDelayed(this, CYCLE_DELAY);
			}
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * listener must not be null: it loads each image and receives clicks with the page index
	 * captured when that page was built.
	 */
	public void setImageResources(ArrayList<String> imageUrls, final ImageCycleViewListener listener) {
		pages.clear();
		for (int i = 0; i < imageUrls.size(); i++) {
			final int position = i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onImageClick(position, v);
				}
			});
			listener.displayImage(imageUrls.get(i), imageView);
			pages.add(imageView);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The stored view itself is the page object, which isViewFromObject compares by
				// identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		startCycle();
	}

	/**
	 * Removing before posting keeps a single chain; two chains would advance pages twice per
	 * delay.
	 */
	private void startCycle() {
		removeCallbacks(cycle);
		postDelayed(cycle, CYCLE_DELAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch events reach this before the ViewPager, so the timer pauses during a drag and
		// restarts a full delay after release.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			removeCallbacks(cycle);
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			startCycle();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startCycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(cycle);
		super.onDetachedFromWindow();
	}

	public static interface ImageCycleViewListener {
		void displayImage(String imageURL, ImageView imageView);

		void onImageClick(int position, View imageView);
	}
}
