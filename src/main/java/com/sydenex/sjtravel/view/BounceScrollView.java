package com.sydenex.sjtravel.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView whose content can be pulled past the top or bottom edge (following the finger at
 * half speed) and springs back when released.
 */
public class BounceScrollView extends ScrollView {

	private static final int BOUNCE_DURATION = 300;

	private float lastY;

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down event is recorded here as well, because when a child consumes it, onTouchEvent
		// may never see the down.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View inner = getChildAt(0);
		if (inner != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - lastY;
				lastY = ev.getY();
				float offset = inner.getTranslationY();
				// This is 0 when the content is shorter than the view, so both edges count as
				// reached.
				int maxScroll = Math.max(0, inner.getHeight() - getHeight());
				// A pull starts only at an edge moving outward, and continues while the content is
				// still offset.
				if (offset != 0 || (dy > 0 && getScrollY() <= 0) || (dy < 0 && getScrollY() >= maxScroll)) {
					// Half the finger movement, for example 40 px down moves the content 20 px.
					float next = offset + dy / 2;
					// pushing the content back past its resting place ends the pull
					inner.setTranslationY(offset * next < 0 ? 0 : next);
					// The event is consumed, so the ScrollView does not also scroll during a pull.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (inner.getTranslationY() != 0) {
					inner.animate().translationY(0).setDuration(BOUNCE_DURATION);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Scrolls to the top and slides the content up from the top padding IndexFragment.inProgress
	 * gave it (a screen height plus the old scroll offset) to no padding.
	 */
	public void smoothScrollToTop() {
		final View inner = getChildAt(0);
		scrollTo(0, 0);
		// A child must exist, because the view is dereferenced here.
		ValueAnimator animator = ValueAnimator.ofInt(inner.getPaddingTop(), 0);
		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				inner.setPadding(inner.getPaddingLeft(), (Integer) animation.getAnimatedValue(),
						inner.getPaddingRight(), inner.getPaddingBottom());
			}
		});
		animator.start();
	}
}
