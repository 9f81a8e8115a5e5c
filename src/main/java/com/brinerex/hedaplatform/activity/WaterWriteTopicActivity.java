/*
 * Lists the fixed sampling points fetched from the server and opens WaterWriteDetailActivity for
 * the one tapped. On each onResume and each pull-to-refresh, the stored token is posted to the
 * type endpoint. On code 0, the Response array replaces mList and refresh rebuilds the adapter. A
 * tap copies the point's date, nm, number and tp into intent extras under the keys the detail
 * screen reads. httpHandler keeps the latest request so onDestroy can cancel it.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.WaterWriterTopicAdapter;
import com.brinerex.hedaplatform.model.WaterWriterTopic;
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

public class WaterWriteTopicActivity extends BaseActivity {

    private static final String TAG = "WaterWriteTopicActivity";

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;

    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    /**
     * Replaced by a new list, not filled, on each successful load, so refresh must run afterwards
     * for the new contents to show.
     */
    private List<WaterWriterTopic> mList = new ArrayList<>();
    /**
     * Null until the first successful load, then rebuilt by every refresh.
     */
    private WaterWriterTopicAdapter mAdapter = null;
    private HttpHandler<String> httpHandler = null;
    private Gson gson=new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_write_topic);
        ViewUtils.inject(this);
        init();
    }

    private void init() {

        tvHeaderTitle.setText("固定采样点");

        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the pull-to-refresh header takes position 0
                WaterWriterTopic waterWriterTopic = (WaterWriterTopic) mAdapter.getItem(i-1);
                Intent intent=new Intent(WaterWriteTopicActivity.this,WaterWriteDetailActivity.class);
                // These extra keys must match the ones read in WaterWriteDetailActivity.init, or
                // the detail labels stay empty.
                intent.putExtra("date",waterWriterTopic.getDate());
                intent.putExtra("nm",waterWriterTopic.getNm());
                intent.putExtra("number",waterWriterTopic.getNumber());
                intent.putExtra("tp",waterWriterTopic.getTp());
                startActivity(intent);
            }
        });

        lvMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                getWaterList();
            }
        });
    }

    private void getWaterList() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // The body carries only the token; an empty string is sent when none is stored.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/manualsample/type.json"),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            // Ends the pull spinner on every reply, including error codes, so the
                            // list can be pulled again.
                            lvMessage.onRefreshComplete();
                            String data = responseInfo.result;
                            Log.d("data", data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 loads the list and 99999 shows the server message. Any
                                // other code, or a body that is not JSON, changes nothing on
                                // screen.
                                if (code == 0) {
                                    mList = gson.fromJson(jsonObject.optString("Response"),new TypeToken<List<WaterWriterTopic>>() {
                                    }.getType());
                                    refresh();

                                } else if (code == 99999) {
                                    T.showShort(WaterWriteTopicActivity.this, jsonObject.optString("Message"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog opened here is closed in both onSuccess and
                            // onFailure.
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            lvMessage.onRefreshComplete();
                            T.showShort(WaterWriteTopicActivity.this, getResources().getString(R.string.network_error));
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new adapter is built because mList is replaced by a new list on each load, and an existing
     * adapter would keep the old one. It also ends the pull-to-refresh state.
     */
    private void refresh() {
        mAdapter = new WaterWriterTopicAdapter(this, mList);
        lvMessage.setAdapter(mAdapter);
        lvMessage.onRefreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here means that coming back from the detail screen fetches the list again.
        getWaterList();
        Log.d(TAG, "onResume");
    }


    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                // Clears the static flag in MainActivity2 when leaving through the back icon.
                MainActivity2.isfromnotice = false;
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        // Cancels the latest list request if one was started.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }
}
