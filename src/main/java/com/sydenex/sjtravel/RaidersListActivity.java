/*
 * Pages through the city's articles with POST requests and shows them in a pull-up list backed by
 * article_list. The list's size doubles as the paging offset, so each page that loads is appended
 * and the next request starts after the last row shown. The loading flag keeps a pull from
 * starting a second request while one is running. Done clears that flag, ends the pull animation
 * and closes the first-load spinner.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.RaiderAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Article;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current city's travel articles as cover rows, a page at a time (pull up for the next page).
 * A tap opens the article with the extras IndexFragment.raiderClick passes.
 */
public class RaidersListActivity extends Activity {

	/**
	 * Shared with RaiderAdapter and only ever appended to, so its size is the offset of the next
	 * page.
	 */
	private ArrayList<JSONObject> article_list = new ArrayList<JSONObject>();
	private RaiderAdapter adapter;
	private PullToRefreshListView listView;
	private ProgressHUD mProgressHUD;
	/**
	 * Page size: with 20 articles shown, the next request asks for offset 20 and count 10.
	 */
	private int nToReturn = 10;
	/**
	 * GetArticleList sets this flag, and Done clears it after either success or failure.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raiders_list);

		listView = (PullToRefreshListView) findViewById(R.id.raiders_list);
		adapter = new RaiderAdapter(this, this, article_list, 0);
		ListView list = listView.getRefreshableView();
		list.setAdapter(adapter);
		list.setDivider(null);
		// Only the pull from the end is enabled, so the list is never reloaded from the top; it
		// only grows.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull made while a request is running is ended at once rather than queued.
				if (loading) {
					listView.onRefreshComplete();
				} else {
					GetArticleList();
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its header row, so position 1 is index 0.
				try {
					JSONObject article = article_list.get(position - 1);
					Intent intent = new Intent(RaidersListActivity.this, ArticleDetailActivity.class);
					intent.putExtra("article_id", article.getString("article_id"));
					intent.putExtra("article_title", article.getString("title"));
					intent.putExtra("abstract", article.getString("abstract"));
					// A suffix is added to the cover URL here, and ArticleDetailActivity passes it
					// unchanged to the share helpers as the thumbnail.
					intent.putExtra("cover", article.getString("cover") + "@100w_100h.jpg");
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// With no network no request is made here, but a later pull still calls GetArticleList.
		if (DingdingUtil.isNetworkAvailable(this)) {
			// The spinner is shown for the first load only; later pages show just the pull
			// indicator.
			mProgressHUD = ProgressHUD.show(this, "", true, true, null);
			GetArticleList();
		} else {
			ShowMessage("网络不可用，请检查网络设置");
		}
	}

	/**
	 * Asks for the next page, offset by the articles already shown.
	 */
	private void GetArticleList() {
		loading = true;
		AsyncHttp.post(this, Article.ARTICLE_LIST_URL, Article.article_list_params(article_list.size(), nToReturn, this),
				"application/json", new BaseJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
						// Done runs before parsing, so the flag and spinner clear even if the JSON
						// is malformed.
						Done();
						try {
							JSONObject jsonobject = new JSONObject(rawJsonResponse);
							// Any other error_code adds no rows, but the empty check below still
							// runs.
							if (jsonobject.getString("error_code").equals("0")) {
								JSONArray list = jsonobject.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									article_list.add(list.getJSONObject(i));
								}
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The message shows only when nothing at all has loaded; an empty later
						// page after earlier rows shows nothing.
						if (article_list.isEmpty()) {
							ShowMessage("暂无攻略");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
							Object errorResponse) {
						Done();
						ShowMessage("加载失败，请稍后再试");
					}

					@Override
					protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
						// Returning null leaves the parsed response unused; both callbacks read
						// the raw JSON text instead.
						return null;
					}
				});
	}

	/**
	 * Both callbacks call this; setting the HUD to null keeps it from being dismissed twice.
	 */
	private void Done() {
		loading = false;
		listView.onRefreshComplete();
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
	}

	private void ShowMessage(String message) {
		((TextView) findViewById(R.id.no_result)).setText(message);
		findViewById(R.id.no_result).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
