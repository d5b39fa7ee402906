/*
 * Small working replacement of the Android-PullToRefresh library (com.handmark.pulltorefresh.library),
 * written from the app's calls: a frame around a scrolling view. Pulling that view down past its start,
 * or up past its end, in a direction the mode allows, starts a refresh: the indicator shows and
 * onRefresh is called once. The refresh lasts until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		/** Pull up at the end to load more: the same as PULL_FROM_END. */
		public static final Mode PULL_UP_TO_REFRESH = PULL_FROM_END;
	}

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final int touchSlop;
	/** How far (in px) the view must follow the finger before letting go starts a refresh. */
	private final float pullDistance;
	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> listener;
	private boolean refreshing;
	/** PULL_FROM_START or PULL_FROM_END while a pull is being followed, else null. */
	private Mode pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = 48 * getResources().getDisplayMetrics().density;
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** Shows or hides the indicator at the start or the end. */
	protected abstract void showRefreshing(Mode end, boolean show);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		if (!refreshing) {
			currentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
		}
	}

	/** The end the current (or last) refresh was pulled from. */
	public Mode getCurrentMode() {
		return currentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			showRefreshing(currentMode, false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (refreshing) {
			return false;
		}
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pulling = null;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == null) {
			float dy = e.getY() - downY;
			if (dy > touchSlop && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
				pulling = Mode.PULL_FROM_START;
			} else if (-dy > touchSlop && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
				pulling = Mode.PULL_FROM_END;
			}
		}
		return pulling != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (pulling == null) {
			return super.onTouchEvent(e);
		}
		float dy = (e.getY() - downY) / 2;
		float shift = pulling == Mode.PULL_FROM_START ? Math.max(0, dy) : Math.min(0, dy);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			refreshableView.setTranslationY(shift);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			refreshableView.setTranslationY(0);
			Mode end = pulling;
			pulling = null;
			if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(shift) >= pullDistance) {
				refreshing = true;
				currentMode = end;
				showRefreshing(end, true);
				if (listener != null) {
					listener.onRefresh(this);
				}
			}
			break;
		}
		return true;
	}
}
