/*
 * Lists work-order messages for the signed-in phone, loaded ten at a time by a JSON POST and shown
 * in a pull-to-refresh list. getData builds the request for a first load, for messages newer than
 * maxTime (pull down) or older than minTime (pull up), and merges the parsed ShareTaskMsg items
 * into the shared list ahead of or after the existing ones. refresh then updates the adapter and
 * takes maxTime and minTime from the first and last entries, which the next pull sends back.
 * Tapping a row opens ScadaMainActivity on a form page for that message's event.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.TaskShareListAdapter;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TaskShareListActivity extends BaseActivity {


    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;

    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    private DbUtils db;

    /**
     * Given to the adapter on the first refresh; getData refills this same instance, so the
     * adapter shows changes after notifyDataSetChanged.
     */
    private List<ShareTaskMsg> list = new ArrayList<>();
    private TaskShareListAdapter mAdapter = null;
    private int messagecount = 10;

    /**
     * Created value of the last list entry, parsed as an int; sent as MinTime on pull up.
     */
    private int minTime;
    /**
     * Created value of the first list entry, parsed as an int; sent as MaxTime on pull down.
     */
    private int maxTime;


    private HttpHandler<String> httpHandler = null;

    private String LastId = "";

    private int form = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system);
        ViewUtils.inject(this);
        init();
    }


    private void init() {

        tvHeaderTitle.setText("我的工单");

        // The first page is requested before the list mode and listeners are set; the adapter is
        // made when the response arrives.
        getData(0);


        // BOTH enables pull down and pull up, which the OnRefreshListener2 below maps to
        // getData(1) and getData(2).
        lvMessage.setMode(PullToRefreshBase.Mode.BOTH);
        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh header takes position 0, hence position - 1 for the adapter
                // index.
                ShareTaskMsg shareTaskMsg = (ShareTaskMsg) mAdapter.getItem(position - 1);
                Intent i = new Intent();
                String typeno = "";
                // The title picks the form route suffix: "/0" when it equals "工单", "/2" for any
                // other title.
                if (shareTaskMsg.getTitle().equals("工单")) {
                    typeno = "/0";
                } else {
                    typeno = "/2";
                }
                String appUrl = "";
                try {
                    // The whole form URL, including its "#!/form/" part, is percent-encoded with
                    // the platform default charset and passed as the cl parameter of a bundled
                    // asset page; if encoding throws, appUrl stays empty.
                    appUrl = URLEncoder.encode(getAppUrl("/static/apps/form/index.html?") + "token=" + pref.getString("token", "") + "#!/form/" + shareTaskMsg.getEvent() + typeno);
                } catch (Exception e) {
                    e.toString();
                }
                i.setClass(TaskShareListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", "file:///android_asset/change.html?cl=" + appUrl);
                i.putExtra("title", "我的工单");
                startActivity(i);
            }
        });

        lvMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                getData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(2);

            }
        });

    }

    private void refresh() {

        // onRefreshComplete is called here only after the first refresh; getData's callbacks also
        // call it on success and failure.
        if (mAdapter == null) {
            mAdapter = new TaskShareListAdapter(TaskShareListActivity.this, list);
            lvMessage.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            lvMessage.onRefreshComplete();
        }

        // Entries created "300", "200", "100" give maxTime 300 and minTime 100; an empty list
        // keeps the previous values. A created value that is not an integer throws
        // NumberFormatException.
        if (list != null && list.size() > 0) {
            maxTime = Integer.parseInt(list.get(0).getCreated());
            minTime = Integer.parseInt(list.get(list.size() - 1).getCreated());
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @OnClick({R.id.iv_back})

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back:
                this.finish();
                MainActivity2.isfromnotice = false;
                // Clears a static flag on MainActivity2 as this screen closes.
                break;
            default:
                break;
        }
    }

    // ptype: 0 first load, 1 newer than maxTime, 2 older than minTime
    private void getData(final int ptype) {
        try {

            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = "";

            // All three bodies carry Token, Mobile, Type "Workorder", Limit 10 and From 1; ptype 1
            // adds MaxTime and ptype 2 adds MinTime from the last refresh.
            if (ptype == 0) {

                myString = new JSONStringer()
                        .object()
                        .key("Token").value(pref.getString("token", ""))
                        .key("Mobile").value(pref.getString("phone", ""))
                        .key("Type").value("Workorder")
                        .key("Limit").value(10)
                        .key("From").value(1)
                        .endObject().toString();

            } else if (ptype == 1) {

                myString = new JSONStringer()
                        .object()
                        .key("Token").value(pref.getString("token", ""))
                        .key("Mobile").value(pref.getString("phone", ""))
                        .key("Type").value("Workorder")
                        .key("Limit").value(10)
                        .key("MaxTime").value(maxTime)
                        .key("From").value(1)
                        .endObject().toString();

            } else {

                myString = new JSONStringer()
                        .object()
                        .key("Token").value(pref.getString("token", ""))
                        .key("Mobile").value(pref.getString("phone", ""))
                        .key("Type").value("Workorder")
                        .key("Limit").value(10)
                        .key("MinTime").value(minTime)
                        .key("From").value(1)
                        .endObject().toString();

            }

            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "https://service.example/app/auth/jpushget";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    // The pull indicator is reset before parsing, so it stops even when the code
                    // is not 0.
                    lvMessage.onRefreshComplete();
                    String data = responseInfo.result;
                    Log.d("data", data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");

                        if (code == 0) {

                            JSONArray jArray = jsonObject.optJSONArray("Response");
                            List<ShareTaskMsg> nowlist = new ArrayList<>();
                            // Each array element becomes a ShareTaskMsg; Event and EventType come
                            // from the nested exts object, and the phone comes from preferences
                            // rather than the response.
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                ShareTaskMsg shareTaskMsg = new ShareTaskMsg();
                                shareTaskMsg.setMsg(jo.optString("msg"));
                                shareTaskMsg.setType(jo.optString("type"));
                                shareTaskMsg.setTitle(jo.optString("title"));
                                shareTaskMsg.setCreated(jo.optString("created"));
                                shareTaskMsg.setPhone(pref.getString("phone", ""));
                                JSONObject jexts = jo.optJSONObject("exts");
                                shareTaskMsg.setEvent(jexts.optString("Event"));
                                shareTaskMsg.setEventType(jexts.optString("EventType"));

                                nowlist.add(shareTaskMsg);
                            }

                            // Old entries are copied out so list can be refilled in place: first
                            // and newer pages go in front of them, older pages after, so [300,
                            // 200] plus an older page [100] becomes [300, 200, 100].
                            List<ShareTaskMsg> clist = new ArrayList<>();
                            clist.clear();
                            clist.addAll(list);
                            list.clear();

                            if (ptype == 0 || ptype == 1) {
                                list.addAll(nowlist);
                                list.addAll(clist);
                            } else {
                                list.addAll(clist);
                                list.addAll(nowlist);
                            }

                            refresh();
                        } else if (code == 99999) {

                            // Code 99999 shows the server message; any other non-zero code leaves
                            // the list as it was with no message.
                            T.showShort(TaskShareListActivity.this, jsonObject.optString("Message"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // On failure the pull indicator is reset and a network error toast is shown;
                    // the list is unchanged.
                    stopProgressDialog();
                    lvMessage.onRefreshComplete();
                    T.showShort(TaskShareListActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
