/*
 * Lets the user search stations by free text, tick results in a list, and save the existing
 * favourites plus the ticked stations to the server in one request. Each text change clears the
 * shown results and, for non-empty text, posts a search whose success callback refills nList and
 * rebuilds the list adapter. nList is shared by the adapter, the item click toggle, the search
 * callback and the id collection. On finish, getStationIds must fill stationIds before Upload
 * serializes it. The same httpHandler field holds whichever request started last.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.ScadaAddStationAdapter;
import com.brinerex.hedaplatform.fragment.ScadaOptionalFragment;
import com.brinerex.hedaplatform.model.ScadaData.ScadaDataNew;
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
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ScadaAddStationActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_contact)
    private ListView lvContact;
    @ViewInject(R.id.et_users)
    private EditText etUsers;
    /**
     * Shared by the search and the upload, so it only references whichever of the two was sent
     * most recently.
     */
    private HttpHandler<String> httpHandler = null;
    private ScadaAddStationAdapter mAdapter = null;//站点列表adapter
    /**
     * Backing list of the adapter, cleared and refilled in place so list positions always index
     * into it.
     */
    private List<SiteName> nList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Each entry carries literal double quotes around the id, which Upload relies on to build a
     * JSON array.
     */
    private List<String> stationIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_station_list);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        tvHeaderTitle.setText("添加自选站点");
        etUsers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the old results before the new query is sent, so stale stations vanish at
                // once. Empty text, for example after deleting the last character, leaves the list
                // empty and sends no request.
                if (nList != null && nList.size() > 0) {
                    nList.clear();
                    refresh();
                }
                if (StringUtil.isNotEmpty(s.toString())) {
                    getData(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ticked state lives on the SiteName objects in nList, so ticks are lost
                // whenever a new search or onResume replaces or clears the list.
                nList.get(position).setIschecked(!nList.get(position).ischecked());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @OnClick({R.id.btn_cancel, R.id.btn_finish, R.id.tv_cancel})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_cancel://清除搜索框内容按钮
                etUsers.setText("");
                nList.clear();
                refresh();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_finish:
                // Must run before Upload, because Upload serializes the current contents of
                // stationIds.
                getStationIds();
                Upload();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels only the most recent request. Earlier searches were cancelled when the next
        // one started.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Emptying the box fires onTextChanged, which clears any results and ticks each time the
        // screen returns to the foreground.
        clearInfo();
        super.onResume();
    }

    /**
     * 清空搜索输入框
     */
    private void clearInfo() {
        etUsers.setText("");
        etUsers.clearFocus();
    }

    private void refresh() {
        // A new adapter is built on each refresh instead of notifying the old one. mAdapter stays
        // null until the first refresh, but a row can only be clicked after a refresh has shown
        // it.
        mAdapter = new ScadaAddStationAdapter(ScadaAddStationActivity.this, nList);
        lvContact.setAdapter(mAdapter);

    }

    /**
     * Posts the query text and replaces nList with the returned stations. A new search cancels
     * the previous pending request, so only the latest query decides the list.
     */
    private void getData(String s) {
        try {

            RequestParams params = NetUtil.getJsonRequestParams();
            String jsonString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url", ""))
                    .key("Query").value(s)
                    .endObject().toString();

            // The body goes out exactly as JSONStringer wrote it, so quotes and backslashes in
            // Token, Doman and Query stay escaped.
            params.setBodyEntity(new StringEntity(jsonString, "UTF-8"));
            if (httpHandler != null) {
                httpHandler.cancel();
            }
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    getScadaUrl("/api/app/stationSearch"),
                    params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject object = new JSONObject(data);
                                // optInt yields 0 when Code is absent, so such a response takes
                                // the success branch.
                                int code = object.optInt("Code");
                                if (code == 0) {

                                    List<SiteName> mList = new ArrayList<>();
                                    mList = gson.fromJson(object.optString("Response"), new TypeToken<List<SiteName>>() {
                                    }.getType());
                                    // Replaces rather than appends, because an earlier response
                                    // may have filled the list after onTextChanged cleared it.
                                    nList.clear();
                                    if (mList.size() > 0) {
                                        nList.addAll(mList);
                                    }


                                    refresh();

                                } else if (code == 99999)
                                    T.showShort(ScadaAddStationActivity.this, object.optString("Message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            T.showShort(ScadaAddStationActivity.this, getResources()
                                    .getString(R.string.network_error));
                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void getStationIds() {
        stationIds.clear();
        // Reads the value under the first key of each map. An empty map would make
        // iterator().next() throw NoSuchElementException.
        for (Map<String, ScadaDataNew> mapItem : ScadaOptionalFragment.MapDataNew2) {
            Set<String> keys = mapItem.keySet();
            ScadaDataNew scadaData = mapItem.get(keys.iterator().next());
            // Wrapping gives, for id 12, the element "\"12\"", which turns into the JSON string
            // "12" once Upload rewrites the body.
            stationIds.add("\"" + scadaData.getId() + "\"" );
        }
        // Ticked results are appended after the existing favourites without a duplicate check. A
        // ticked station that is already a favourite therefore appears twice.
        for (SiteName data : nList) {
            if (data.ischecked()) {

                stationIds.add("\"" + data.getId() + "\"" );
            }
        }
    }

    private void Upload() {
        try {

            RequestParams params = NetUtil.getJsonRequestParams();
            // JSONStringer writes the List through its toString() as one quoted string, for
            // example "[\"12\", \"34\"]", not as a JSON array.
            String jsonString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url", ""))
                    .key("stids").value(stationIds)
                    .endObject().toString();

            // Removing every backslash and the quotes next to the brackets turns "[\"12\",
            // \"34\"]" into the array ["12", "34"]. The backslash removal applies to the whole
            // body, including Token and Doman.
            params.setBodyEntity(new StringEntity(jsonString.replaceAll("\\\\", "") .replace("\"[", "[").replace("]\"", "]") , "UTF-8"));
            String appUrl = getScadaUrl("/api/app/setStationFavAll");
            System.out.println(appUrl);
            // Overwrites the search handler reference, so onDestroy then cancels this upload
            // rather than any pending search.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    appUrl,
                    params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject object = new JSONObject(data);
                                int code = object.optInt("Code");
                                if (code == 0) {
                                    // The screen closes only on code 0. Otherwise the user stays
                                    // here with the current ticks.
                                    finish();
                                } else if (code == 99999)
                                    T.showShort(ScadaAddStationActivity.this, object.optString("Message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                        public void onFailure(HttpException e, String s) {
                            // Stops the dialog that onStart opened before reporting the error, so
                            // the dialog never stays up after a failed upload.
                            stopProgressDialog();
                            T.showShort(ScadaAddStationActivity.this, getResources()
                                    .getString(R.string.network_error));
                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
