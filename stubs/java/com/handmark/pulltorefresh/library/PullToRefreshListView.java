/*
 * Small working replacement of the Android-PullToRefresh library (com.handmark.pulltorefresh.library),
 * written from the app's calls: the pull-to-refresh frame around a ListView. The list carries one header
 * row and one footer row (neither clickable) that hold the refreshing indicators, so item positions
 * on the list count the header as row 0.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private final View startIndicator;
	private final View endIndicator;
	private View emptyView;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		endIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		getRefreshableView().addHeaderView(row(startIndicator), null, false);
		getRefreshableView().addFooterView(row(endIndicator), null, false);
	}

	/** A row that is as high as the indicator while it shows, and has no height while it is gone. */
	private View row(View indicator) {
		FrameLayout row = new FrameLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		params.topMargin = params.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
		indicator.setVisibility(View.GONE);
		row.addView(indicator, params);
		return row;
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int n = list.getChildCount();
		return n == 0 || list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	protected void showRefreshing(Mode end, boolean show) {
		ListView list = getRefreshableView();
		if (end == Mode.PULL_FROM_START) {
			startIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				list.setSelection(0);
			}
		} else {
			endIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				list.setSelection(list.getCount() - 1);
			}
		}
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/** Shows the view in place of the list while the list's adapter is empty, replacing any earlier one. */
	public void setEmptyView(View view) {
		if (emptyView != null) {
			removeView(emptyView);
		}
		emptyView = view;
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		getRefreshableView().setEmptyView(view);
	}
}
