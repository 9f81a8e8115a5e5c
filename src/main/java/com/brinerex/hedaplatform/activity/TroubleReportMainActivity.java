/*
 * Lists hazard reports fetched from the platform. getData runs once in onCreate and again on each
 * pull-down. It posts the saved token to the list endpoint and, when the reply's Code is 0,
 * replaces the contents of mList with the parsed Response array and refreshes the adapter. The
 * adapter is built once over mList, so the list has to be changed in place and never reassigned. A
 * network failure, a non-zero Code or a parse error leaves the rows already shown untouched.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.TroubleAdapter;
import com.brinerex.hedaplatform.model.Trouble;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Hazard points (menu code "隐患点"): the unit's hazard reports from the platform, listed with
 * TroubleAdapter; pull down to reload.
 */
public class TroubleReportMainActivity extends BaseActivity {
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    /**
     * Owned by this activity and shared with mAdapter, which reads the same object. Replacing the
     * reference would leave the adapter showing stale rows.
     */
    private List<Trouble> mList = new ArrayList<>();
    private TroubleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system);
        ViewUtils.inject(this);
        tvHeaderTitle.setText(R.string.scr_trouble);
        mAdapter = new TroubleAdapter(this, mList);
        lvMessage.setAdapter(mAdapter);
        // Only pulling down from the top triggers a reload; there is no load-more at the bottom.
        lvMessage.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getData();
            }
        });
        // The first load happens without a pull, so the list fills as soon as the screen opens.
        getData();
    }

    private void getData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // The token comes from preferences. With none stored, an empty string is sent and the
            // server's answer decides what follows.
            String body = new JSONStringer().object().key("Token").value(pref.getString("token", "")).endObject().toString();
            params.setBodyEntity(new StringEntity(body, "UTF-8"));
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/trouble/list.json"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Ends the refresh spinner first, so it stops even if the Code check or
                    // parsing below fails.
                    lvMessage.onRefreshComplete();
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        if (json.optInt("Code", -1) != 0) {
                            Toast.makeText(TroubleReportMainActivity.this, json.optString("Message"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray rows = json.optJSONArray("Response");
                        // A reply with Code 0 but no Response array parses as an empty list, so
                        // the screen is cleared rather than left as it was.
                        List<Trouble> list = new Gson().fromJson(rows == null ? "[]" : rows.toString(), new TypeToken<List<Trouble>>() {
                        }.getType());
                        // Clear then addAll keeps the same list object the adapter holds.
                        mList.clear();
                        mList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // Any parse error lands here after the spinner has stopped, so the old
                        // rows stay on screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    lvMessage.onRefreshComplete();
                    Toast.makeText(TroubleReportMainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // If building the request body throws, no request is sent and the spinner started by a
            // pull is never stopped.
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        finish();
    }
}
