/*
 * Lists meters from the reader/list endpoint in a pull-to-refresh list. Tapping a row opens
 * MeterReadAddActivity for that meter with request code 1, and a RESULT_OK return clears the list
 * and loads it again. Each response's rows are parsed by Gson into MeterRead objects and appended
 * to mList, which the adapter reads directly. refresh then either creates that adapter or tells it
 * the data changed.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.adapter.MeterReadAdapter;
import com.brinerex.hedaplatform.model.MeterRead;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 抄表列表
 */
public class MeterReadListTowActivity extends BaseActivity {
    private static final String TAG = "MeterReadListTowActivity";
    @ViewInject(R.id.lv_meter)
    private PullToRefreshListView lvMeter;
    /**
     * The same list instance is handed to the adapter, so addAll and clear show up only after
     * notifyDataSetChanged.
     */
    private List<MeterRead> mList = new ArrayList<MeterRead>();
    private MeterReadAdapter mAdapter = null;
    /**
     * Page number sent with every request, starting at 1, with the page size fixed at 20.
     */
    private int index = 1;
    /**
     * Total page count from the server; 0 means not known yet.
     */
    private int pages = 0;
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_list2);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        getData("");
        lvMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MeterReadListTowActivity.this, MeterReadAddActivity.class);
                // The pull-to-refresh list counts a header row at position 0, so position 1 maps
                // to adapter item 0.
                i.putExtra("meterId",((MeterRead) mAdapter.getItem(position-1)).getMeterId());
                startActivityForResult(i,1);
            }
        });
    }

    private void getData(String search) {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // Example body: {"Token": ..., "index": 1, "size": 20, "search": ""}.
            String myString = new JSONStringer().object().key("Token").value("YOUR_TOKEN")
                    .key("index").value(index)
                    .key("size").value((long)20)
                    .key("search").value(search).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "http://" + AppSettings.getAppSetting(getApplicationContext()).READER_ADDRESS.get() + "/fqjl/1.0/reader/list";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    Log.d("data", "data: " + data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            JSONObject jResult = jsonObject.optJSONObject("Response");
                            // The page count is stored from the first successful response only.
                            if (pages == 0) {
                                pages = jResult.optInt("pages");
                            }
                            List<MeterRead> list = gson.fromJson(jResult
                                    .optString("rows"),
                                    new TypeToken<List<MeterRead>>() {
                                    }.getType());
                            // A null or empty rows list leaves mList as it was, but refresh still
                            // runs so the list view updates.
                            if (null != list && list.size() > 0) {
                                mList.addAll(list);
                            }

                            refresh();

                        } else if (code == 99999) {
                            T.showShort(MeterReadListTowActivity.this, jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        // A malformed response gets the same network-error toast as a failed
                        // request.
                        e.printStackTrace();
                        T.showShort(MeterReadListTowActivity.this, getResources().getString(R.string.network_error));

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
                    T.showShort(MeterReadListTowActivity.this, getResources().getString(R.string.network_error));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the adapter and binds it to the list. Later calls notify the adapter
     * and end the pull-to-refresh state, which the first call does not do.
     */
    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new MeterReadAdapter(this,mList);
            lvMeter.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();

            lvMeter.onRefreshComplete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1 ) {
            // Old rows are cleared and the adapter notified before the new request, so stale
            // meters disappear right away instead of being merged with the reloaded rows.
            mList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            getData("");
        }

    }

    @OnClick(R.id.iv_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
