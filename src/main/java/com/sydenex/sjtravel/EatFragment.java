/*
 * Runs a two-list eating screen: list 1 shows restaurants stored in the local database, list 2
 * pages the current city's restaurants from the server. All state is static and shared, so
 * onCreateView must set view before setView builds both lists on it; isLoad keeps setView from
 * rebuilding them until the view is destroyed or an empty load fails. refreshData reloads list 1
 * from the database through GetDataTask, and downloadResource posts the city request and appends
 * the rows to the list chosen by its flag. The two labels switch which list's panel is visible.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.WantEatAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Wanteat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class EatFragment extends Fragment {
	/**
	 * Set by onCreateView; setView and the label handlers look every widget up through it, so it
	 * must be set before setView runs.
	 */
	public static View view;
	/**
	 * Shown by setView and dismissed by either downloadResource callback.
	 */
	public static ProgressHUD mProgressHUD;
	public static int flag = 0;
	/**
	 * Set to 1 once setView has built the lists. It goes back to 0 when the view is destroyed, when
	 * a city is loaded, or when list 2 fails to load while empty, so setView builds them again.
	 */
	public static int isLoad = 0;
	public static PullToRefreshListView mPullRefreshListView1,
			mPullRefreshListView2;
	public static WantEatAdapter eatAdapter1, eatAdapter2;
	public static ListView listView1, listView2;
	/**
	 * Rows read from the local database; cleared and refilled by GetDataTask and also appended to
	 * by downloadResource with flag 1.
	 */
	public static ArrayList<HashMap<String, Object>> arrayList1 = new ArrayList<HashMap<String, Object>>();
	/**
	 * Server rows for the city; cleared only when setView rebuilds.
	 */
	public static ArrayList<HashMap<String, Object>> arrayList2 = new ArrayList<HashMap<String, Object>>();
	/**
	 * page_total is the page size sent with every request; skip2 is the offset sent and follows
	 * the size of arrayList2.
	 */
	public static int skip1 = 0, skip2 = 0, page_total = 10;
	private static Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		view = inflater.inflate(R.layout.eat_fragment, container, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The lists and adapters were built on the old view; the next setView builds them on the new one.
		isLoad = 0;
	}

	/**
	 * Does nothing while isLoad is 1; otherwise it builds both lists on the current view and
	 * starts the first load of list 2.
	 */
	public static void setView(final Activity activity) {
		if (isLoad == 0) {
			// list 2 starts again from offset 0 on every rebuild, while list 1 is refilled only
			// through refreshData.
			arrayList2.clear();
			skip2 = 0;
			mProgressHUD = ProgressHUD.show(activity, "", true, true, null);
			isLoad = 1;
			mPullRefreshListView1 = (PullToRefreshListView) view
					.findViewById(R.id.list_items1);
			eatAdapter1 = new WantEatAdapter(activity, activity, arrayList1, 0);
			listView1 = mPullRefreshListView1.getRefreshableView();
			listView1.setAdapter(eatAdapter1);
			listView1.setDivider(null);
			listView1.setEmptyView(view.findViewById(R.id.noResultView));
			// Pulling down reloads list 1 from the database; pulling up fetches a server page into
			// list 1.
			mPullRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			mPullRefreshListView1
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
								eatAdapter1.type = 0;
								EatFragment.refreshData();
							} else {
								skip1 = skip1 + page_total;
								downloadResource(1, activity);
							}
						}
					});

			listView1
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent(activity,
									MerchantDetailActivity.class);
							// Same one-row offset between list positions and the backing array as
							// in list 2 below.
							HashMap<String, Object> hashMap = arrayList1
									.get(position - 1);
							intent.putExtra("_id",
									hashMap.get("item_id").toString());
							intent.putExtra("_title", hashMap.get("item_name")
									.toString());
							activity.startActivity(intent);
						}
					});
			mPullRefreshListView2 = (PullToRefreshListView) view
					.findViewById(R.id.list_items2);
			eatAdapter2 = new WantEatAdapter(activity, activity, arrayList2, 1);
			listView2 = mPullRefreshListView2.getRefreshableView();
			listView2.setAdapter(eatAdapter2);
			listView2.setDivider(null);
			// List 2 only pages forward; rows are never reloaded from the top.
			mPullRefreshListView2.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			mPullRefreshListView2
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// The next page starts after the rows already shown.
							skip2 = arrayList2.size();
							downloadResource(2, activity);
						}
					});
			listView2
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent(activity,
									MerchantDetailActivity.class);
							HashMap<String, Object> hashMap = arrayList2
									.get(position - 1);
							intent.putExtra("_id",
									hashMap.get("item_id").toString());
							intent.putExtra("_title", hashMap.get("item_name")
									.toString());
							activity.startActivity(intent);
						}
					});

			view.findViewById(R.id.rela).setVisibility(View.VISIBLE);
			mPullRefreshListView2.setVisibility(View.VISIBLE);
			view.findViewById(R.id.label1).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(activity, "EatMine");
							// The label shows how many ids the cache map holds, then list 1 is
							// reloaded from the database and its panel shown.
							DataApplication dataApplication = (DataApplication) activity
									.getApplication();
							((TextView) v).setText("我想吃("
									+ dataApplication.getCacheMap()
											.size() + ")");
							EatFragment.refreshData();
							((TextView) EatFragment.view
									.findViewById(R.id.label2))
									.setTextColor(Color.BLACK);
							((TextView) v).setTextColor(Color
									.rgb(240, 85, 45));
							EatFragment.view.findViewById(R.id.rela).setVisibility(
									View.GONE);
							EatFragment.view.findViewById(R.id.list1)
									.setVisibility(View.VISIBLE);

						}
					});
			view.findViewById(R.id.label2).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(activity, "EatAll");

							((TextView) EatFragment.view
									.findViewById(R.id.label1))
									.setTextColor(Color.BLACK);
							((TextView) v).setTextColor(Color
									.rgb(240, 85, 45));
							EatFragment.view.findViewById(R.id.list1).setVisibility(
									View.GONE);
							EatFragment.view.findViewById(R.id.rela)
									.setVisibility(View.VISIBLE);
						}
					});
			DataApplication dataApplication = (DataApplication) activity
					.getApplication();
			// The first page of list 2 is requested whichever label ends up selected.
			downloadResource(2, activity);
			// With no cached ids the first label only shows a count of 0 and list 2 stays in view;
			// otherwise a simulated tap on it loads list 1 and makes that panel visible.
			if (dataApplication.getCacheMap()
					.size() == 0) {
				((TextView) view.findViewById(R.id.label1)).setText("我想吃("
						+ dataApplication.getCacheMap()
								.size() + ")");
			} else {
				view.findViewById(R.id.label1).callOnClick();
				view.findViewById(R.id.list1).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requires setView to have run, since it uses the adapter and list built there. Setting
	 * PULL_FROM_START leaves only pull-down enabled on list 1 from then on.
	 */
	public static void refreshData() {
		mPullRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		eatAdapter1.type = 0;
		new GetDataTask(activity).execute();
	}

	private static class GetDataTask extends AsyncTask<Void, Void, String[]> {
		private Activity activity;

		public GetDataTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The background step does no work; the database read happens in onPostExecute on the
			// main thread.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Clearing before adding replaces list 1 with the current database rows instead of
			// appending duplicates.
			arrayList1.clear();
			arrayList1.addAll(getOffLineData(activity));
			eatAdapter1.notifyDataSetChanged();
			mPullRefreshListView1.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	// 下载餐厅
	public static void downloadResource(final int flag, final Activity activity) {

		DataApplication dataApplication = (DataApplication) activity
				.getApplication();

		// The offset sent is always skip2 with page size page_total, and the city comes from
		// DataApplication; flag only decides which list receives the rows.
		AsyncHttp.post(
				activity,
				Wanteat.city_want_eat_list_url,
				Wanteat.request_city_want_eat(dataApplication.getCity(),
						skip2, page_total), "application/json",
				new BaseJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, Object response) {
						// A response hides both the no-result and no-network views before rows are
						// added.
						mProgressHUD.dismiss();
						activity.findViewById(R.id.no_result).setVisibility(
								View.GONE);
						activity.findViewById(R.id.no_net).setVisibility(
								View.GONE);
						if (flag == 1) {

							arrayList1.addAll(Wanteat
									.restaurant_list(rawJsonResponse));

							eatAdapter1.notifyDataSetChanged();
							mPullRefreshListView1.onRefreshComplete();

						} else {
							arrayList2.addAll(Wanteat
									.restaurant_list(rawJsonResponse));

							eatAdapter2.notifyDataSetChanged();
							mPullRefreshListView2.onRefreshComplete();
							// The next offset is the actual row count, so 25 rows give 25.
							skip2 = arrayList2.size();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							Object errorResponse) {
						// Only a failure while list 2 is still empty shows the no-network view and
						// resets isLoad, so the next setView rebuilds and retries; a failure with
						// rows present keeps them shown.
						if (arrayList2.size() == 0) {
							activity.findViewById(R.id.no_result).setVisibility(
									View.GONE);
							activity.findViewById(R.id.no_net).setVisibility(
									View.VISIBLE);
							isLoad = 0;
						}
						mProgressHUD.dismiss();
						eatAdapter2.notifyDataSetChanged();
						mPullRefreshListView2.onRefreshComplete();
						// The offset stays at the row count after a failed pull-up.
						skip2 = arrayList2.size();
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return null;
					}

				});

	}

	/**
	 * Reads the stored restaurant rows through the application context, so the result does not
	 * depend on which activity is passed.
	 */
	public static ArrayList<HashMap<String, Object>> getOffLineData(
			Activity activity) {
		return DBHandler.select(activity.getApplicationContext());
	}
}
