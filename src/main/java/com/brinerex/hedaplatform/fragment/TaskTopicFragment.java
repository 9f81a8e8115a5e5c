/*
 * Loads the user's patrol tasks from the server with a token POST and shows them in a
 * pull-to-refresh list that a radio group filters. getDataList runs on every resume and every
 * pull; on a zero Code it replaces mlist and sorts its items by state 0, 1 and 2 into dblist,
 * zblist and yblist. refresh() copies the list picked by listCase into list, which backs a new
 * adapter each time. The radio group changes listCase and calls refresh without a new request.
 * Tapping a row in state 0 or 1 opens TaskPointListActivity with that task's id.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.TaskPointListActivity;
import com.brinerex.hedaplatform.adapter.TaskTopicListAdapter;
import com.brinerex.hedaplatform.model.XunjListItem;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Extends BaseFragment, which supplies pref, getUrl and the progress dialog methods used here.
 */
public class TaskTopicFragment extends BaseFragment {
	private ImageView ivBack;
	private TextView rbAll;
	private TextView tvHeaderTitle;
	private RadioGroup rgType;
	private RadioButton rbPending, rbProcessing, rbProcessed;
	private PullToRefreshListView lvTaskXJ;
	/**
	 * Kept so onDestroy can cancel the last request; each getDataList call replaces it.
	 */
	private HttpHandler<String> httpHandler = null;
	private Gson gson = new Gson();
	/**
	 * mlist holds the full server reply, and dblist, zblist and yblist hold its items with state
	 * 0, 1 and 2; list is the copy being shown, and its indexes line up with the rows.
	 */
	private List<XunjListItem> mlist = new ArrayList<XunjListItem>();
	private List<XunjListItem> dblist = new ArrayList<XunjListItem>();
	private List<XunjListItem> zblist = new ArrayList<XunjListItem>();
	private List<XunjListItem> yblist = new ArrayList<XunjListItem>();
	private List<XunjListItem> list = new ArrayList<XunjListItem>();
	private TaskTopicListAdapter taskTopicListAdapter = null;
	/**
	 * 0 shows all items, and 1 to 3 show the state 0, 1 and 2 lists; the radio group sets it.
	 */
	private int listCase = 0; // 用于选择不同的list

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.activity_task_topic, container, false);
		initView(view);
		init();
		return view;
	}

	
	/**
	 * 各功能初始化
	 */
	private void initView(View v) {
		tvHeaderTitle = (TextView) v.findViewById(R.id.tv_header_title);
		ivBack = (ImageView) v.findViewById(R.id.iv_back);
		rgType = (RadioGroup) v.findViewById(R.id.rg_type);
		rbAll = (RadioButton) v.findViewById(R.id.rb_all);
		rbPending = (RadioButton) v.findViewById(R.id.rb_pending);
		rbProcessing = (RadioButton) v.findViewById(R.id.rb_processing);
		rbProcessed = (RadioButton) v.findViewById(R.id.rb_processed);
		lvTaskXJ = (PullToRefreshListView) v.findViewById(R.id.lv_task_xj);
		// A pull always sends a new request; the spinner is stopped by refresh() or by the error
		// paths.
		lvTaskXJ.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getDataList();
			}
		});

		lvTaskXJ.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one from position to reach the list index, which relies on the one
				// extra leading row of the pull-to-refresh list.
				XunjListItem xunjListItem = list.get(position - 1); 
				int type = xunjListItem.getState();
				// Only items in state 0 or 1 open the task's point list; taps on other states are
				// ignored.
				if(type==0||1==type){
					Intent i = new Intent(getContext(),TaskPointListActivity.class);
					i.putExtra("id", xunjListItem.getId());
					startActivity(i);
				}

			}

		});

	}
	
	private void init() {
		tvHeaderTitle.setText("任务中心");
		ivBack.setVisibility(View.GONE);
		// Changing the tab only refilters the data already loaded; no request is sent.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_all:
					listCase = 0;
					break;
				case R.id.rb_pending:
					listCase = 1;
					break;
				case R.id.rb_processing:
					listCase = 2;
					break;
				case R.id.rb_processed:
					listCase = 3;
					break;
				// Unknown ids keep the current listCase but still refresh.
				default:
					break;
				}
				refresh();
			}
		});
	}

	@Override
	public void onDestroy() {
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Data is fetched before super.onResume on every return to the fragment, so the list is
		// reloaded each time.
		getDataList(); // 请求网络数据
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * 请求网络数据
	 */
	private void getDataList() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// The body is a JSON object with one key, Token, taken from preferences; a missing
			// token sends an empty string.
			String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).endObject().toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			String url = getUrl("/szyj/patrol/tasks");
			// onStart opens the progress dialog that onSuccess and onFailure close.
			httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					stopProgressDialog();
					String data = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(data);
						// optInt gives 0 when Code is missing, so a reply without Code counts as
						// success.
						int code = jsonObject.optInt("Code");
						// Cleared only after a zero Code. With a non-zero Code all lists keep their
						// previous items.
						if (code == 0) {
							mlist.clear();
							jsonObject.optJSONArray("Response");
							// Gson returns null for an empty Response string, which is replaced by
							// an empty list so the loop and refresh() still work.
							mlist = gson.fromJson(jsonObject.optString("Response"), new TypeToken<List<XunjListItem>>() {
							}.getType());
							if (mlist == null) {
								mlist = new ArrayList<XunjListItem>();
							}
							dblist.clear();
							zblist.clear();
							yblist.clear();
							// Items in any state other than 0, 1 or 2 stay only in mlist and show
							// only under listCase 0.
							for (XunjListItem xunjListItem : mlist) {
								if (xunjListItem.getState() == 0) {
									dblist.add(xunjListItem);
								} else if(xunjListItem.getState() == 1) {
									zblist.add(xunjListItem);
								} else if(xunjListItem.getState() == 2){
									yblist.add(xunjListItem);
								}

							}
							refresh();

						} else {
							T.showShort(getActivity(), jsonObject.optString("Message"));
							lvTaskXJ.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not valid JSON lands here, and all lists keep their
						// previous items.
						T.showShort(getActivity(), getResources().getString(R.string.network_error));
						lvTaskXJ.onRefreshComplete();
					}

				}

				@Override
				public void onStart() {
					super.onStart();
					startProgressDialog("");
				}

				@Override
				public void onFailure(HttpException e, String s) {
					stopProgressDialog();
					T.showShort(getActivity(), getResources().getString(R.string.network_error));
					lvTaskXJ.onRefreshComplete();
				}
			});

		} catch (Exception e) {
			// Failures while building the request, such as encoding or JSON errors, are only
			// printed.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds list from the source picked by listCase; with nothing to show it adds one blank
	 * XunjListItem, so the list always has at least one row.
	 */
	private void refresh() {
		list.clear();
		switch (listCase) {
		case 0:
			list.addAll(mlist);
			break;
		case 1:
			list.addAll(dblist);
			break;
		case 2:
			list.addAll(zblist);
			break;
		case 3:
			list.addAll(yblist);
			break;
		default:
			break;
		}
		if(list == null || list.size() <= 0){
			XunjListItem xunjListItem = new XunjListItem();
			list.add(xunjListItem);
		}
		// A new adapter is created and set on every call.
		taskTopicListAdapter = new TaskTopicListAdapter(getContext(), list);
		lvTaskXJ.setAdapter(taskTopicListAdapter);
		// Ends the pull spinner, which covers refreshes started by a pull as well as by a tab
		// change.
		lvTaskXJ.onRefreshComplete();
	}






}
