/*
 * Shows a pull-to-refresh list of alarms fetched from the server in windows of up to 100 rows.
 * When an alarm is tapped, its detail page opens in an embedded web view. init wires the list and
 * web view and starts the first load. getData posts the token with the From/Size window; on
 * success the callback replaces or extends mList, and refresh binds it to the adapter. The refresh
 * listener and the response callback share From and isRefreshing: the listener sets the offset and
 * the flag, and the callback clears the flag and ends the pull animation.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.WarnAdapter;
import com.brinerex.hedaplatform.model.Warn.Warn;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 报警列表
 */
public class WarnListActivity extends BaseActivity {

    @ViewInject(R.id.wv_detail)
    private WebView wv_detail;
    @ViewInject(R.id.lv_warn)
    private PullToRefreshListView lv_warn;
    @ViewInject(R.id.ll_wv)
    private LinearLayout ll_wv;

    /**
     * Rows behind the adapter. The same list instance is given to WarnAdapter, so it is changed in
     * place with clear/addAll and then followed by notifyDataSetChanged.
     */
    private List<Warn> mList = new ArrayList<Warn>();
    private WarnAdapter mAdapter = null;
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();

    private int page = 1;
    /**
     * Offset of the first row to request. A value of 0 reloads from the top and replaces mList
     * when rows arrive; any other value appends. The refresh listener sets it from the pull
     * direction.
     */
    private int From = 0;
    /**
     * Rows asked for per request. With a full first window held, a pull-up sends From = 100 and
     * the next batch is appended, giving 200 rows.
     */
    private int Size = 100;

    /**
     * True while a pull-started request is in flight. onSuccess and onFailure clear it; while it
     * is set, a new pull is closed without sending anything.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_list);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        // The first load runs with From = 0, before any listener is set. Its result is bound
        // through refresh once the reply arrives.
        getData();

        // Text shown in place of the list when the adapter has no rows. It is added to the list's
        // parent so that setEmptyView can toggle its visibility.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyView.setText("下拉刷新列表...");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) lv_warn.getParent()).addView(emptyView);
        lv_warn.setEmptyView(emptyView);
        // Both pull directions refresh: pulling down reloads from the top, and pulling up loads
        // the next window.
        lv_warn.setMode(Mode.BOTH);
        lv_warn.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load is already running, the pull indicator is closed at once, so a second
                // pull does not send another request while the flag is set.
                if (!isRefreshing) {
                    isRefreshing = true;
                    if (lv_warn.isHeaderShown()) { // 当前刷新是下拉刷新
                        From = 0;
                    } else if (lv_warn.isFooterShown()) {
                        // For a pull-up, the window starts after the rows already held; for
                        // example, 100 rows held gives From = 100.
                        From = mList.size();
                    }
                    getData();

                } else {
                    lv_warn.onRefreshComplete();
                }

            }
        });

        lv_warn.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is one ahead of the mList index, because the first row of the inner
                // list is the pull header. The detail URL carries the stored token, the alarm's
                // ObjId and its station Id.
                String appUrl = "http://" + pref.getString("url", "") + "/static/apps/spws/index.html?token="
                        + pref.getString("token", "") + "&Sid=" + mList.get(position - 1).ObjId + "&stationId="
                        + mList.get(position - 1).Station.Id;
                wv_detail.loadUrl(appUrl);
                ll_wv.setVisibility(View.VISIBLE);
            }
        });
        lv_warn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ll_wv.setVisibility(View.GONE);
            }
        });
        // Returning false leaves the event to the list, so scrolling and item clicks still work
        // while any touch hides the detail panel.
        lv_warn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ll_wv.setVisibility(View.GONE);
                return false;
            }
        });
        lv_warn.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ll_wv.setVisibility(View.GONE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The detail page is loaded with scripts and DOM storage on, so both are enabled here
        // before any URL is loaded.
        WebSettings webSettings = wv_detail.getSettings();
        webSettings.setJavaScriptEnabled(true);

        /* 隐藏缩放工具 */
        webSettings.setBuiltInZoomControls(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        wv_detail.setVerticalScrollBarEnabled(false);
    }

    /**
     * Posts Token, From and Size as a UTF-8 JSON body to /pump/alarm.json on the host stored under
     * url, and keeps the handle in httpHandler. Errors while building the request are only
     * printed.
     */
    private void getData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                    .key("From").value(From).key("Size").value(Size).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));

            String appUrl = "http://" + pref.getString("url", "") + "/pump/alarm.json";
            System.out.println(appUrl);
            httpHandler = NetUtil.getHttpUtils().send(HttpMethod.POST, appUrl, params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The flag is cleared first, so a new pull is accepted even if parsing
                            // below throws.
                            isRefreshing = false;
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject respObject;
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    respObject = jsonObject.optJSONObject("Response");
                                    String dataS = respObject.optString("Data");
                                    // The TypeToken keeps the element type, so Gson builds Warn
                                    // objects rather than generic maps.
                                    List<Warn> list = gson.fromJson(dataS, new TypeToken<List<Warn>>() {
                                    }.getType());
                                    // Empty or missing Data leaves mList as it was, so a reload
                                    // that returns nothing keeps the old rows. A non-empty result
                                    // replaces the rows when From is 0 and is appended otherwise.
                                    if (list != null && list.size() > 0) {
                                        if (From == 0) {
                                            mList.clear();
                                        }
                                        mList.addAll(list);
                                    }
                                    // refresh also ends the pull animation, so only the non-zero
                                    // codes and the JSON error path end it themselves.
                                    refresh();
                                } else if (code == 99999) {
                                    T.showShort(WarnListActivity.this, jsonObject.optString("Message"));
                                }
                                if (code != 0) {
                                    lv_warn.onRefreshComplete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                lv_warn.onRefreshComplete();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // Shown when the request starts; onSuccess and onFailure both hide it.
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String msg) {
                            isRefreshing = false;
                            stopProgressDialog();
                            lv_warn.onRefreshComplete();
                            T.showShort(WarnListActivity.this, getResources()
                                    .getString(R.string.network_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first result creates and binds the adapter. Later results only notify it, because it
     * already holds mList.
     */
    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new WarnAdapter(this, mList);
            lv_warn.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        lv_warn.onRefreshComplete();
    }

    @OnClick({ R.id.iv_back })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                // Clears the static flag in MainActivity2 when the screen is left through the back
                // icon.
                MainActivity2.isfromnotice = false;
                break;
        }
    }

}
