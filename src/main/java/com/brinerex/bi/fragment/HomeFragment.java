/*
 * Home screen fragment that fetches the menu tree from the server and shows one branch of it as a
 * grid of icons. init posts the request and sets the grid click handler. The response callback
 * fills mList, builds MainNavAdapter once and attaches it. A tap opens CabinLandAtivity with the
 * entry's name and grid position, and the request handle is kept so onDestroy can cancel it.
 */
package com.brinerex.bi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brinerex.bi.activity.CabinLandAtivity;
import com.brinerex.bi.adapter.MainNavAdapter;
import com.brinerex.bi.model.MainNavItem;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.BaseFragment;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

	@ViewInject(R.id.gv_nav)
	private GridView gvNav;
	
	/**
	 * Backing list shared with the adapter; it is cleared and refilled on each successful
	 * response, so the adapter always sees the latest items.
	 */
	private List<MainNavItem> mList = new ArrayList<MainNavItem>();
	private MainNavAdapter mAdapter = null;
	
	private HttpHandler<String> httpHandler = null;
	/**
	 * Children array of the matching top-level menu node; it stays null until a response contains
	 * that node.
	 */
	private JSONArray jMenus;
	private String sMenu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home_bi, container, false);
		ViewUtils.inject(this, v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		
		getNav();
	
		gvNav.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), CabinLandAtivity.class);
				// A click can only occur once the response has attached mAdapter, because the grid
				// has no cells before that; position indexes mList in grid order.
				i.putExtra("title", ((MainNavItem) mAdapter.getItem(position)).getName());
				i.putExtra("index", position);
				startActivity(i);
			}

		});
	}
	
	private void getNav() {
		RequestCallBack<String> callBack = null;
		try {
			RequestParams params = NetUtil.getJsonRequestParams();

			JSONStringer stringer = new JSONStringer();
			// Request body is a JSON object with Mid, Sn and the stored login Token, which is an
			// empty string if none is saved.
			JSONStringer body = stringer.object().key("Mid").value("ios").key("Sn")
					.value("analytics").key("Token").value(pref.getString("token", "")).endObject();

			String myString = body.toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			callBack = new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					stopProgressDialog();
					try {
						String data = responseInfo.result;
						Log.d("data", data);
						JSONObject jsonObject = new JSONObject(data);
						// optInt yields 0 when Code is absent, so a reply without Code is handled
						// as success.
						Integer statusCode = jsonObject.optInt("Code");
						if (statusCode == 0) {
							JSONObject jRes = jsonObject.optJSONObject("Response");
							JSONArray jApps = jRes.optJSONArray("Children");

							// 判断是否解析成功
							if (jApps.length() > 0) {
								// Scans the top-level children for the node whose Name equals the
								// fixed label; if several match, the last one wins.
								for (int i = 0; i < jApps.length(); i++) {
									// 菜单项
									if (jApps.optJSONObject(i).optString("Name").equals("移动应用")) {
										sMenu = jApps.optJSONObject(i).optString("Children");
										jMenus = jApps.optJSONObject(i).optJSONArray("Children");
										// Stores the subtree text under the key menu through
										// editor; commit writes it synchronously.
										editor.putString("menu", sMenu);
										editor.commit();
									}
								}
							}
							
							
							if (jMenus.length() > 0) {
								mList.clear();
								for (int i = 0; i < jMenus.length(); i++) {
									JSONObject jObject = jMenus.optJSONObject(i);
									// Each entry becomes a MainNavItem whose id is its array
									// index, together with its Name and Small_Icon; a three-entry
									// array yields ids 0, 1 and 2, matching the grid positions.
									mList.add(new MainNavItem(i, jObject.optString("Name"), jObject.optString("Small_Icon")));
								}

								// The adapter is created once around mList; later responses reuse
								// it, and calling setAdapter again redraws the grid.
								if (mAdapter == null) {
									mAdapter = new MainNavAdapter(getActivity(), mList);
								}
								gvNav.setAdapter(mAdapter);
							}
							
							
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
				@Override
				public void onStart() {
					super.onStart();
					startProgressDialog("");
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					stopProgressDialog();
					T.showShort(getActivity(), getResources().getString(R.string.network_error));
				}
			};
			// The returned handler is kept so onDestroy can cancel a request that is still in
			// flight.
			httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, "http://demo.example:9015/hd/menu/tree.json", params, callBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}
	
	

}
