/*
 * Shows a pull-to-refresh list of alarms fetched from a SCADA server and filtered by one shared
 * SearchCondition. Each resume sends three POST requests: condition types, the division tree and
 * the alarm list. A Handler also reloads the alarms every 60 seconds. The region and type buttons
 * open a filter drawer through DrawerViewInterface, passing the condition and this fragment as the
 * callback, and the drawer's closeCondition call then syncs the button states and reloads.
 * setDrawerViewInterface must be called before either of those buttons opens the drawer.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.BaseActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.adapter.WarnCommonAdapter;
import com.brinerex.hedaplatform.inserface.ConditionCallBackInterface;
import com.brinerex.hedaplatform.inserface.DrawerViewInterface;
import com.brinerex.hedaplatform.model.ScadaData.Alarm;
import com.brinerex.hedaplatform.model.ScadaData.BaseEntity;
import com.brinerex.hedaplatform.model.ScadaData.Divistion;
import com.brinerex.hedaplatform.model.SearchCondition;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WarnListCommonCenterFragment extends BaseFragment  implements ConditionCallBackInterface{
	private DrawerViewInterface drawerViewInterface;


	/**
	 * The host supplies the drawer here; it is read only when btn_qy or btn_lx opens the filter
	 * drawer.
	 */
	public void setDrawerViewInterface(DrawerViewInterface drawerViewInterface){
		this.drawerViewInterface = drawerViewInterface;
	}
	/**
	 * Reload interval in milliseconds (60 * 1000 = 60000), used for the first post in onCreateView
	 * and for every re-post in runnable.
	 */
	private int DELYED = 60 * 1000;
	private View vLoadFail;

	private LinearLayout llay_sift;



	private static final long serialVersionUID = 1L;

	private View view;

	@ViewInject(R.id.lv_warn)
	public PullToRefreshListView lv_warn;
	private List<Alarm> mList = new ArrayList<Alarm>();
	private WarnCommonAdapter mAdapter = null;
	/**
	 * Each request's handle is kept so onDestroy can cancel it; a new request overwrites its
	 * field, so only the latest of each kind can be cancelled.
	 */
	private HttpHandler<String> httpHandler = null, typesHandler = null, divisionsHandler = null;
	private Gson gson = new Gson();
	private int page = 1;
	private int From = 0;
	private int Size = 100;
	/**
	 * Set by the pull listener and cleared in both the success and failure callbacks of all three
	 * requests, so a second pull during a load only ends its animation.
	 */
	private boolean isRefreshing = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	public void changeSearCondition(SearchCondition searchCondition) {

	}

	@Override
	public void closeCondition() {
		// When the drawer's working type selections differ from what the getters return, the
		// getter values are copied in and conditionChange is raised.
		if(!condition.selectDTYPETemp.equals(condition.getSelectDTYPETemp())||!condition.selectSTYPETemp.equals(condition.getSelectSTYPETemp())){
			condition.selectDTYPETemp = condition.getSelectDTYPETemp();
			condition.selectSTYPETemp = condition.getSelectSTYPETemp();
			condition.conditionChange = true;
		}
		//2.qy tag sift
		if(condition.searchType==0){
			if(condition.getselectIds().size()==0){
				btn_qy.setChecked(false);
			}
		}else if(condition.searchType==1){
			if(condition.getSelectSTTYPE().size()==0&&condition.getSelectDTYPE().size()==0){
				btn_lx.setChecked(false);
			}
		}
		// "All" is checked only when all four selection lists are empty.
		if(condition.getselectIds().size()==0&&condition.getSelectSTTYPE().size()==0&&condition.getSelectDTYPE().size() ==0&&condition.getSelectSTYPE().size()==0){
			btn_qb.setChecked(true);
		}else{
			btn_qb.setChecked(false);
		}
		//3.绑定数据
		if(condition.getselectIds().size()==0&&condition.getSelectSTTYPE().size()==0&&condition.getSelectDTYPE().size() ==0&&condition.getSelectSTYPE().size()==0){
			// An empty selection goes through btn_qb's click handler, which clears the condition
			// and reloads, the same as tapping "All".
			btn_qb.callOnClick();
		}else{
			getData();
		}
	}



	/**
	 * No overrides; it only runs runnable on the thread that created the fragment.
	 */
	private Handler handler = new Handler() {

	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Re-posting before loading keeps the 60-second cycle going even if getData
				// throws.
				handler.postDelayed(this, DELYED);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/** 1初始化View */
		View view = inflater.inflate(R.layout.fragment_warn_list_common,
				container, false);
		// Fills the @ViewInject fields and binds onClickCondition, so it must run before anything
		// touches lv_warn or the buttons.
		ViewUtils.inject(this, view);
		vLoadFail = view.findViewById(R.id.v_loadfail);
		llay_sift = (LinearLayout) view.findViewById(R.id.llay_sift);
		// The first timed reload comes 60 s after the view is built; onResume already loads at
		// once.
		handler.postDelayed(runnable, DELYED);
		this.view = view;
		return view;
	}

	@Override
	public void onResume() {
		// Every resume re-sends all three requests and sets the refresh listener again.
		initView();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Removing the callbacks stops the timer, and cancelling the requests keeps their
		// callbacks from running after destroy.
		if (handler != null){
			handler.removeCallbacks(runnable);
			handler = null;
		}
		if (httpHandler != null){
			httpHandler.cancel();
		}
		if (typesHandler != null){
			typesHandler.cancel();
		}
		if (divisionsHandler != null){
			divisionsHandler.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set when a filter button is tapped before its data has loaded; the matching success callback
	 * clears the flag and clicks the button again so the drawer opens once data arrives.
	 */
	private boolean getlx = false;
	private boolean getqy = false;

	private void getConditionTypes() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// The body is a JSON object with Token and Doman read from pref, each defaulting to
			// "".
			String myString = new JSONStringer().object()
					.key("Token")
					.value(pref.getString("token","")).key("Doman").value(pref.getString("url",""))
					.endObject().toString();
			params.setBodyEntity(new StringEntity(myString, HTTP.UTF_8));

			typesHandler = NetUtil.getHttpUtils().send(
					HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/types"),
					params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							isRefreshing = false;
							((MainScadaActivity2)getActivity()).stopProgressDialog();
							String data = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(data);
								int code = jsonObject.optInt("Code");
								// Code 0 carries STTYPE and DTYPE arrays inside Response; code
								// 99999 shows Message, and any other code is ignored.
								if (code == 0) {
									condition.STTYPE = gson.fromJson(jsonObject.getJSONObject("Response").getString("STTYPE"), new TypeToken<List<BaseEntity>>(){}.getType());
									condition.DTYPE = gson.fromJson(jsonObject.getJSONObject("Response").getString("DTYPE"), new TypeToken<List<BaseEntity>>(){}.getType());
									if(getlx){
										getlx=false;
										// The re-click waits for both lists to be non-empty. An
										// empty list would make onClickCondition set getlx and
										// send the request again.
										if (condition.DTYPE.size() > 0 && condition.STTYPE.size() > 0) {
											btn_lx.callOnClick();
										}
									}
								}else if(code == 99999){
									T.showShort(getActivity(), jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}catch (Exception e){
								e.printStackTrace();
							}
						}
						@Override
						public void onStart() {
							super.onStart();
							((BaseActivity)getActivity()).startProgressDialog("");
						}
						@Override
						public void onFailure(HttpException e, String s) {
							isRefreshing = false;
							((BaseActivity)getActivity()).stopProgressDialog();
							T.showShort(getActivity(),getResources().getString(R.string.network_error));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// 获取所有区域信息
	private void getDivistions() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			String myString = new JSONStringer().object()
					.key("Token")
					.value(pref.getString("token","")).key("Doman").value(pref.getString("url",""))
					.endObject().toString();
			params.setBodyEntity(new StringEntity(myString, HTTP.UTF_8));
			divisionsHandler = NetUtil.getHttpUtils().send(
					HttpRequest.HttpMethod.POST,
					getScadaUrl("/api/app/divisionTree"), params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							isRefreshing = false;
							((BaseActivity)getActivity()).stopProgressDialog();
							String data = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(data);
								int code = jsonObject.optInt("Code");
								if (code == 0) {
									List<Divistion> list = gson.fromJson(
											jsonObject.optString("Response"), new TypeToken<List<Divistion>>() {
											}.getType());
									// An empty or null tree keeps the divisions already loaded
									// instead of clearing them.
									if (list != null&&list.size()>0) {
										condition.divistions.clear();
										condition.initDivistions(list);
									}
									if(getqy){
										getqy=false;
										// The drawer reopens only when divisions exist, otherwise
										// the click would start another request.
										if (condition.divistions.size() > 0) {
											btn_qy.callOnClick();
										}
									}
								}else if(code == 99999){
									T.showShort(getActivity(), jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}catch (Exception e){
								e.printStackTrace();
							}
						}
						@Override
						public void onStart() {
							super.onStart();
							((BaseActivity)getActivity()).startProgressDialog("");
						}
						@Override
						public void onFailure(HttpException e, String s) {
							isRefreshing = false;
							((BaseActivity)getActivity()).stopProgressDialog();
							T.showShort(getActivity(), "网络连接不畅");
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getData() {
		// 获取列表数据
		JSONArray arrayTy = new JSONArray();
		// Ty wraps each selected STTYPE Value with Integer.valueOf, while STypes and DTypes put
		// Value in unchanged.
		for (BaseEntity b : condition.getSelectSTTYPE()) {
			arrayTy.put(Integer.valueOf(b.Value));
		}
		JSONArray arraySTypes = new JSONArray();
		for (BaseEntity b : condition.getSelectSTYPE()) {
			arraySTypes.put(b.Value);
		}
		JSONArray arrayDTypes = new JSONArray();
		for (BaseEntity b : condition.getSelectDTYPE()) {
			arrayDTypes.put(b.Value);
		}
		JSONArray arrayDivisions = new JSONArray();
		// Each inner id list becomes a nested array: selections [a, b] and [c] give
		// [["a","b"],["c"]].
		for (List<String> p:condition.getselectIds()){
			JSONArray c = new JSONArray();
			for (String id:p){
				c.put(id);
			}
			arrayDivisions.put(c);
		}
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// Size is fixed at 9999 and neither From nor page is sent, so every load asks for the
			// whole list.
			String myString = new JSONStringer().object()
					.key("Token")
					.value(pref.getString("token","")).key("Doman").value(pref.getString("url","")).key("Ty").value(arrayTy)
					.key("STypes").value(arraySTypes).key("DTypes").value(arrayDTypes).key("Divisions").value(arrayDivisions)
					.key("Size").value(9999L).endObject().toString();
			params.setBodyEntity(new StringEntity(myString, HTTP.UTF_8));
			httpHandler = NetUtil.getHttpUtils().send(
					HttpRequest.HttpMethod.POST,
					getScadaUrl("/api/app/alarmList"), params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							isRefreshing = false;
							((BaseActivity)getActivity()).stopProgressDialog();
							String data = responseInfo.result;

							try {
								JSONObject jsonObject = new JSONObject(data);
								int code = jsonObject.optInt("Code");
								if (code == 0) {
									// On success the load-fail view is hidden and the filter bar
									// shown again.
									vLoadFail.setVisibility(View.GONE);
									llay_sift.setVisibility(View.VISIBLE);
									List<Alarm> list = gson.fromJson(
											jsonObject.getString("Response"),
											new TypeToken<List<Alarm>>() {
											}.getType());
									// mList is cleared and refilled in place, not replaced,
									// because it is the list the adapter was created with.
									mList.clear();
									if (list != null && list.size() > 0) {
										mList.addAll(list);
									} else {
										// An empty result still clears the list before the toast,
										// so stale alarms are not left on screen.
										T.showShort(getActivity(), "暂无更多数据");
									}
									// Passes the view stored in onCreateView; refresh needs its
									// context the first time it builds the adapter.
									refresh(view);
								}else if(code == 99999){
									T.showShort(getActivity(), jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							((BaseActivity)getActivity()).startProgressDialog("");
						}
						@Override
						public void onFailure(HttpException e, String s) {
							isRefreshing = false;
							((BaseActivity)getActivity()).stopProgressDialog();
							// A failed load ends the pull animation, shows the load-fail view and
							// hides the filter bar.
							lv_warn.onRefreshComplete();
							T.showShort(getActivity(),getResources().getString(R.string.network_error));
							vLoadFail.setVisibility(View.VISIBLE);
							llay_sift.setVisibility(View.GONE);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refresh(View view) {
		// The first successful load attaches the adapter and later loads notify it. Every load
		// ends the pull animation.
		if (mAdapter == null) {
			mAdapter = new WarnCommonAdapter(view.getContext(), mList);
			lv_warn.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		lv_warn.onRefreshComplete();

	}

	private void initView() {
		getConditionTypes();
		getDivistions();
		getData();
		/** 上拉下滑刷新 */
		lv_warn.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only one pull-triggered load runs at a time; a pull during a load just ends the
				// animation.
				if(!isRefreshing){
					isRefreshing = true;
					// From is 0 for a header pull and mList.size() for a footer pull (for example
					// 20 after 20 items), but getData does not send it, so either pull reloads the
					// full list.
					if (lv_warn.isHeaderShown()) {
						// 刷新头布局
						From = 0;
					} else if (lv_warn.isFooterShown()) {
						// 刷新脚布局
						From = mList.size();
					}
					getData();
				}else{
					lv_warn.onRefreshComplete();
				}
			}
		});
	}

	@ViewInject(R.id.btn_lx)
	RadioButton btn_lx;
	@ViewInject(R.id.btn_qb)
	RadioButton btn_qb;
	@ViewInject(R.id.btn_qy)
	RadioButton btn_qy;
	/**
	 * The drawer edits this same object (passed to openDrawer), and closeCondition and getData
	 * read it afterwards.
	 */
	private SearchCondition condition = new SearchCondition();

	@OnClick({ R.id.iv_back, R.id.iv_count, R.id.btn_qy, R.id.btn_qb,
			R.id.btn_lx })
	public void onClickCondition(View v) {
		switch (v.getId()) {
		// Finishing the activity also resets the static isfromnotice flag on MainActivity2.
		case R.id.iv_back:
			getActivity().finish();
			MainActivity2.isfromnotice = false;	// 返回时恢复为标志位
			break;
		case R.id.iv_count:
		((MainScadaActivity2)getActivity()).showdialog();
			break;
		case R.id.btn_qy:
			// The region drawer opens only once divisions are loaded; otherwise getqy is set and
			// the tree is fetched, and its callback re-clicks this button.
			if (condition.divistions.size() > 0) {
				condition.searchType = 0;
				drawerViewInterface.openDrawer(R.layout.fragment_patrol_filter, condition, this);
			} else {
				getqy = true;
				getDivistions();
			}
			break;
		case R.id.btn_qb:
			// "All" unchecks the other two buttons, empties every selection and reloads the
			// unfiltered list.
			btn_qb.setChecked(true);
			btn_lx.setChecked(false);
			btn_qy.setChecked(false);
			condition.clearAll();
			getData();
			break;
		case R.id.btn_lx:
			// The type drawer needs both type lists; if either is empty, getlx is set and the
			// types are fetched, and their callback re-clicks this button.
			if (condition.DTYPE.size() > 0
					&& condition.STTYPE.size() > 0) {
				condition.searchType = 1;
				drawerViewInterface.openDrawer(R.layout.fragment_patrol_filter, condition, this);
			} else {
				getlx = true;
				getConditionTypes();
			}
			break;
		}

	}

}
