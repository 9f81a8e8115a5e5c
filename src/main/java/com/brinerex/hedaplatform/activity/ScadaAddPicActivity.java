/*
 * Lets the user search SCADA stations and pick one sensor to overlay on a chart. A search key in
 * the input posts the query to the station search API, and a Code 0 response is parsed into a list
 * of stations with their sensors and shown in an expandable list. Tapping a child marks exactly
 * one sensor as checked, tracked by its group and child positions. The add button stores the
 * station id, sensor name, sensor object id and the "type" extra in shared preferences and
 * finishes, so the opening screen can read them back.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.ScadaExpandableListAdapter;
import com.brinerex.hedaplatform.model.ScadaData.SiteName;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 页面描述：Scada添加图表页面
 * 
 */
public class ScadaAddPicActivity extends BaseActivity {
	

	
	@ViewInject(R.id.et_users)
	private EditText etUsers;

	@ViewInject(R.id.explistview)
	private ExpandableListView lvContact;

	@ViewInject(R.id.btn_add)
	private Button btnAdd;
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;

	@ViewInject(R.id.btn_cancel)
	private Button btnCancel;
	/**
	 * Holds the current search request so that a new search or the screen's destruction can cancel
	 * it.
	 */
	private HttpHandler<String> httpHandler = null;
	private ScadaExpandableListAdapter mAdapter = null;
	private List<SiteName> mList = new ArrayList<SiteName>();
	private Gson gson = new Gson();
    /**
     * Group and child index of the checked sensor in mList, or null when nothing is checked; it is
     * cleared whenever mList is about to be replaced, so stale indices are never used.
     */
    private int[] checkedid = null;
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scada_search_pic);
		ViewUtils.inject(this);
		init();
	}

	private void init() {

		Intent intent = getIntent();
		if (intent != null) {
			// Passed through unchanged to the "Scadatype" preference on add; defaults to 0.
			type = intent.getIntExtra("type",0);
		}

		tvHeaderTitle.setText("参数叠加");
		etUsers.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Only the keyboard's search action with non-blank text starts a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (StringUtil.isNotEmpty(v.getText().toString())) {
						if (StringUtil.isNotEmpty(v.getText().toString())) {

							mList.clear();
                            checkedid = null;
							getData(v.getText().toString());
						}
					}
				}
				// Returning false lets the editor's default handling of the action continue.
				return false;
			}

		});

		lvContact.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Uncheck the previous sensor before checking the new one, so at most one sensor
				// is flagged; for example, with [0,2] checked, tapping group 1 child 0 clears
				// station 0 sensor 2 and sets station 1 sensor 0.
				if (checkedid != null){
					mList.get(checkedid[0]).getSensors().get(checkedid[1]).setIschecked(false);
				}
				checkedid = new int[]{groupPosition,childPosition};
				mList.get(checkedid[0]).getSensors().get(checkedid[1]).setIschecked(true);
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});

	}

	@OnClick({ R.id.btn_cancel, R.id.tv_cancel,R.id.btn_add})
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.tv_cancel:
			etUsers.setText("");
			mList.clear();
			checkedid = null;
			// 尚未搜索时没有适配器
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.btn_add:
			// With nothing checked, show a prompt instead of storing preferences.
			if (checkedid == null){
				T.showShort(this,getString(R.string.msg_check_sensor));
			}else{
				// The station id comes from the group, and the name and object id come from the
				// chosen sensor; commit writes them synchronously before finish.
				editor.putString("ScadaStaId",mList.get(checkedid[0]).getId());
				editor.putString("ScadaStaName",mList.get(checkedid[0]).getSensors().get(checkedid[1]).getName());
				editor.putString("ScadaStaSenId",mList.get(checkedid[0]).getSensors().get(checkedid[1]).getObjId());
				editor.putInt("Scadatype",type);
				editor.commit();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// 清除输入框已输入信息
		clearInfo();
		super.onResume();
	}

	private void clearInfo() {
		etUsers.setText("");
		etUsers.clearFocus();

	}

	/***
	 * 刷新ListView
	 * 
	 */
	private void refresh() {
		// A new adapter is created for each result set because onSuccess replaces mList with a new
		// list object.
		mAdapter = new ScadaExpandableListAdapter(mList, this);
		lvContact.setAdapter(mAdapter);
	}

	private void getData(String query) {
		try {
			// Cancel any search still in flight so that a late reply cannot overwrite newer
			// results.
			if (httpHandler != null) {
				httpHandler.cancel();
				httpHandler = null;
			}

			RequestParams params = NetUtil.getJsonRequestParams();
			// Token and domain come from preferences and are empty if unset; the request asks for
			// at most 10 results.
			String myString = new JSONStringer().object()
					.key("Token").value(pref.getString("token", ""))
					.key("Doman").value(pref.getString("url", ""))
					.key("Query").value(query)
					.key("size").value(10)
					.endObject().toString();
			// The body goes out exactly as JSONStringer wrote it, so quotes and backslashes in the
			// query stay escaped.
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));

			httpHandler = NetUtil
					.getHttpUtils()
					.send(HttpRequest.HttpMethod.POST,
							getScadaUrl("/api/app/stationSearch"),
							params, new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									stopProgressDialog();
									String data = responseInfo.result;
									// JSON数据解析
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(data);
										final int code = jsonObject
												.optInt("Code");
										// Code 0 means success and 99999 shows the server's
										// Message; any other code is ignored without feedback.
										if (code == 0) {
											mList = gson
													.fromJson(
															jsonObject
																	.optString("Response"),
															new TypeToken<List<SiteName>>() {
															}.getType());
											// A missing or null Response becomes an empty list, so
											// refresh still clears the view.
											if (mList == null) {
												mList = new ArrayList<SiteName>();
											}
											if (mList.size()==0) {
												T.showShort(
														ScadaAddPicActivity.this,"没有相关信息！");

											}
											refresh();
										} else if (code == 99999) {
											T.showShort(
													ScadaAddPicActivity.this,
													jsonObject.optString("Message"));
										}

									} catch (JSONException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onStart() {
									super.onStart();
									// The progress dialog opened here is closed in both onSuccess
									// and onFailure.
									startProgressDialog("");
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									stopProgressDialog();
									T.showShort(
											ScadaAddPicActivity.this,ScadaAddPicActivity.this.getResources()
                                                    .getString(R.string.network_error));

								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
