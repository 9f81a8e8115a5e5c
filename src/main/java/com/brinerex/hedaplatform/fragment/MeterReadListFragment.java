/*
 * Shows one page of meter-read records fetched from the server, with a type argument that chooses
 * the endpoint. The fragment is meant to be built through newInstance, which stores the type in
 * its arguments. onCreateView reads the type and injects the views, and onActivityCreated then
 * starts the request. The response is appended to mList, which the adapter shares. Tapping a row
 * opens MeterReadAddActivity for that meter's id.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.activity.MeterReadAddActivity;
import com.brinerex.hedaplatform.adapter.MeterReadAdapter;
import com.brinerex.hedaplatform.model.MeterRead;
import com.brinerex.hedaplatform.unity.NetUtil;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MeterReadListFragment extends BaseFragment {
    private static final String TAG = "MeterReadListFragment";

    @ViewInject(R.id.lv_meter)
    private PullToRefreshListView lvMeter;

    /**
     * 0 selects the nmeter.json endpoint; any other value selects meter.json.
     */
    private int type;

    private List<MeterRead> mList = new ArrayList<MeterRead>();

    private MeterReadAdapter mAdapter = null;

    /**
     * Sent as "Page" in the request body; the shown code only uses the initial value 1.
     */
    private int page = 1;

    private HttpHandler<String> httpHandler = null;

    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meter_read_list, container, false);
        ViewUtils.inject(this, v);
        // getArguments() returns null unless arguments were set, so this fragment needs to be
        // created through newInstance or given a bundle with "type".
        type = getArguments().getInt("type");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        getData();

        lvMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), MeterReadAddActivity.class);
                // The pull-to-refresh list reports positions one past the data index, so position
                // - 1 maps to the matching mList entry.
                i.putExtra("meterId", mList.get(position - 1).getMeterId());
                startActivity(i);
            }
        });
    }

    /**
     * Posts {"Token": token, "Page": page} to the meter host from AppSettings. onStart shows a
     * progress dialog, and onSuccess and onFailure close it.
     */
    private void getData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Page").value(page)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "";
            if(type==0){
                url = "http://" + AppSettings.getAppSetting(getActivity()).METER_ADDRESS.get() + "/hd/app/1.0/nmeter.json";
            }else {
                url = "http://" + AppSettings.getAppSetting(getActivity()).METER_ADDRESS.get() + "/hd/app/1.0/meter.json";
            }
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");

                        if (code == 0) {
                            List<MeterRead> list = gson.fromJson(jsonObject.optString("Response"), new TypeToken<List<MeterRead>>() {}.getType());
                            if (list != null && list.size() > 0) {
                                // Results are appended rather than replacing mList, so a second
                                // call with the same page would list the records twice.
                                mList.addAll(list);
                            }
                            refresh();
                        } else if (code == 99999) {
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), jsonObject.optString("Message"));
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
                    stopProgressDialog();
                    com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("type", type + "");
    }

    /**
     * On the first result the adapter is created around mList. Later results only notify it and
     * end the pull-to-refresh animation.
     */
    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new MeterReadAdapter(getActivity(), mList);
            lvMeter.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            lvMeter.onRefreshComplete();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a request still in flight so its callbacks do not run against a destroyed
        // fragment.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    /**
     * Puts the type into the argument bundle, for example newInstance(0) for the nmeter.json list;
     * onCreateView reads it back.
     */
    public static MeterReadListFragment newInstance(int type){
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        MeterReadListFragment meterReadListFragment = new MeterReadListFragment();
        meterReadListFragment.setArguments(bundle);
        return meterReadListFragment;
    }

}
