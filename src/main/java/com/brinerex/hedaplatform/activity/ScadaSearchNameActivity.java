/*
 * Searches stations by name and opens the detail screen for a chosen result. Pressing the
 * keyboard's search action with non-empty text passes that text to getData. getData posts it, with
 * the stored token and url, to the stationSearch endpoint. A success code replaces nList with the
 * parsed SiteName list, and refresh rebinds it to the list view. Tapping a row opens
 * ScadaDetailActivity with that station's ID and Name plus the smsg and sarm strings this activity
 * was launched with.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.SearchStationNameAdapter;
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
 * 站点名称搜索页面
 */
public class ScadaSearchNameActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_contact)
    private ListView lvContact;
    @ViewInject(R.id.et_users)
    private EditText etUsers;

    /**
     * Holds the request most recently started by getData, so onDestroy can cancel it if it is
     * still pending.
     */
    private HttpHandler<String> httpHandler = null;

    private SearchStationNameAdapter mAdapter = null;
    /**
     * Backs both the adapter and the row click handler, so a tapped position indexes straight into
     * the current results.
     */
    private List<SiteName> nList = new ArrayList<>();
    /**
     * smsg and sarm come from the launch intent and are forwarded unchanged to every detail screen
     * opened from here.
     */
    private String smsg;
    private String sarm;
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        // 加载Xutils注解
        ViewUtils.inject(this);

        Intent intent = getIntent();
        if (intent != null) {
            smsg = intent.getStringExtra("smsg");
            sarm = intent.getStringExtra("sarm");
        }
        init();
    }

    private void init() {
        tvHeaderTitle.setText("搜索");

        etUsers.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (StringUtil.isNotEmpty(v.getText().toString())) {
                            getData(v.getText().toString());
                        }
                        break;
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false;
            }
        });

        // listview item 点击事件
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ScadaSearchNameActivity.this, ScadaDetailActivity.class);
                intent.putExtra("ID", nList.get(position).getId());
                intent.putExtra("Name", nList.get(position).getName());
                intent.putExtra("smsg", smsg);
                intent.putExtra("sarm", sarm);
                startActivity(intent);
            }
        });

    }

    /**
     * 控件点击事件
     *
     * @param v
     *            被点击的控件
     */
    @OnClick({ R.id.iv_back, R.id.tv_back, R.id.tv_cancel, R.id.iv_delete_text, R.id.iv_reload })
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears both the typed text and the results; mAdapter stays null until the first
            // successful search, hence the null check.
            case R.id.tv_cancel:
                etUsers.setText("");
                nList.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * 销毁时调用
     */
    @Override
    protected void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    /**
     * 每次回到界面时清空搜索内容
     */
    @Override
    protected void onResume() {
        // Runs each time the screen returns, including from the detail screen; only the text box
        // is cleared, and the previous results stay listed.
        clearInfo();
        super.onResume();
    }

    /**
     * 清空搜索内容
     */
    private void clearInfo() {
        etUsers.setText("");
        etUsers.clearFocus();
    }

    private void refresh() {
        // Builds a new adapter on each successful search, but it wraps the same nList object that
        // was just refilled.
        mAdapter = new SearchStationNameAdapter(
                this, nList);
        lvContact.setAdapter(mAdapter);
    }

    private void getData(String key) {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String JSON ="";
            // Builds a body of the form {"Token": ..., "Doman": ..., "Query": key} from the saved
            // token and url preferences and the typed text.
            JSON = new JSONStringer().object().key("Token")
                    .value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url", ""))
                    .key("Query").value(key).endObject().toString();

            // The body is sent exactly as built by JSONStringer, with its escaping intact.
            params.setBodyEntity(new StringEntity(JSON, "UTF-8"));

            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/stationSearch"),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The dialog is dismissed before parsing, so it does not stay up even
                            // when the body is not valid JSON.
                            stopProgressDialog();
                            String data = responseInfo.result;
                            JSONObject object;
                            try {
                                object = new JSONObject(data);
                                // optInt yields 0 when the Code key is absent, so such a reply
                                // takes the success path.
                                int Code = object.optInt("Code");
                                if (Code == 0) {
                                    List<SiteName> mList = new ArrayList<>();

                                    mList = gson.fromJson(object.optString("Response"),new TypeToken<List<SiteName>>(){}.getType());

                                    // Old results are cleared first. An empty or null list leaves
                                    // the view empty and shows a "no information" toast. refresh
                                    // still runs, so the emptied list is drawn.
                                    nList.clear();

                                    if (mList != null && mList.size()>0) {
                                        nList.addAll(mList);
                                    } else {
                                        T.showShort(ScadaSearchNameActivity.this, "没有相关信息！");
                                    }
                                    refresh();
                                } else if (Code == 99999) {
                                    T.showShort(ScadaSearchNameActivity.this,object.optString("Message"));
                                    stopProgressDialog();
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
                            // Shows the progress dialog that onSuccess and onFailure dismiss.
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            stopProgressDialog();
                            // A transport failure shows the network error string and keeps the
                            // current results.
                            T.showShort(ScadaSearchNameActivity.this, getResources().getString(R.string.network_error));
                        }
                    });
        } catch (Exception e) {
            // An error while building the request is only printed; no request is sent, so the
            // progress dialog never appears.
            e.printStackTrace();
        }
    }

}
