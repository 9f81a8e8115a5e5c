/*
 * Shows a station's historical alarms in a fixed-header table, filtered by a start and end time
 * that the user picks in two time dialogs. initData builds the 14 column headers, binds an empty
 * TableAdapter and then calls getData. getData posts the token, domain, station id and time range
 * as JSON, and on success replaces the adapter's rows. Both date labels use the shared "yyyy-MM-dd
 * HH:mm" formatter sf, so text shown to the user can be parsed back to milliseconds when a picker
 * opens. The last request handle is kept so it can be cancelled in onDestroy.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.adapter.table.TableAdapter;
import com.brinerex.hedaplatform.model.ScadaData.HisReportTitle;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ScadaDetailWarn extends BaseFragmentEx implements OnDateSetListener {


    /**
     * Cached root view, reused across onCreateView calls so the inflation, injection and default
     * dates run once per fragment instance.
     */
    private View rootView;

    @ViewInject(R.id.tv_date_start)
    TextView tv_date_start;
    @ViewInject(R.id.tv_date_end)
    TextView tv_date_end;

    @ViewInject(R.id.table)
    private TableFixHeaders table;

    private TableAdapter adapter;

    /**
     * Host activity, cast in onCreateView; getData reads the station id from it.
     */
    private ScadaDetailActivity intance;


    /**
     * Handle of the most recent request; each getData call overwrites it, so onDestroy only
     * cancels the latest one.
     */
    private HttpHandler<String> httpHandler = null;


    /**
     * Header row shared by initData and every refresh in getData; its order must match the order
     * of the values array built for each alarm.
     */
    private List<HisReportTitle> tableColumns = new ArrayList<HisReportTitle>();

    /**
     * Single pattern used both to display and to parse both date labels and to convert them for
     * the request.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On reuse the cached view may still be attached to the previous container, so it is
        // detached before being returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_scada_detail_warn, container, false);
            ViewUtils.inject(this, rootView);
            intance = (ScadaDetailActivity) getContext();

            // Default range runs from midnight of today to the current minute; for
            // getDateFromString to parse the start label, the helper's prefix must match the
            // yyyy-MM-dd part of sf.
            tv_date_start.setText(DateUtil.getCurrentStringTime() +" 00:00");
            tv_date_end.setText(getDateToString(new Date().getTime()));


        }

        // Flags the view as ready and hands control to the inherited lazyLoad.
        isPrepared = true;
        lazyLoad();


        return rootView;
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public void initData() {

        // Cleared first so a repeated initData does not append a second set of 14 headers.
        tableColumns.clear();

        // Empty rows, so the table shows only headers until getData returns.
        List<Object[]> tableValues = new ArrayList<>();


        HisReportTitle title = new HisReportTitle();
        // Blank first header pairs with the blank first value in each row.
        title.name = ("");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警状态");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("处理状态");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警参数");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警类型");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警方案");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("开始时间");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("最近报警");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警值");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("参考值");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("恢复时间");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("恢复值");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警确认时间");
        tableColumns.add(title);

        title = new HisReportTitle();
        title.name = ("报警确认原因");
        tableColumns.add(title);


        adapter = new TableAdapter(getActivity());
        adapter.setTable(tableColumns, tableValues);
        table.setAdapter(adapter);


        // First query, using the default range set in onCreateView.
        getData();
    }

    @Override
    public String getTitle() {
        return "报警";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    @OnClick(R.id.tv_date_start)
    public void onClickDateChose(View view) {
        //开始日期
        TimePickerDialog mDialogMonthDayHourMinute = new TimePickerDialog.Builder()
                .setType(Type.ALL)
                .setCallBack(this)
                .setTitleStringId(getString(R.string.picker_title))
                .setThemeColor(getResources().getColor(R.color.colorHeader))
                .setCurrentMillseconds(getDateFromString(tv_date_start.getText().toString())).build();
        // The tag "date_start" is what onDateSet checks to know which label to update.
        mDialogMonthDayHourMinute.show(getChildFragmentManager(), "date_start");

    }

    @OnClick(R.id.tv_date_end)
    public void onClickDateEnd(View view) {
        //结束日期
        TimePickerDialog mDialogMonthDayHourMinute = new TimePickerDialog.Builder()
                .setType(Type.ALL)
                .setCallBack(this)
                .setTitleStringId(getString(R.string.picker_title))
                .setThemeColor(getResources().getColor(R.color.colorHeader))
                .setCurrentMillseconds(getDateFromString(tv_date_end.getText().toString())).build();
        // Tag "date_end" routes the picked time to the end label in onDateSet.
        mDialogMonthDayHourMinute.show(getChildFragmentManager(), "date_end");
    }

    @OnClick(R.id.id_search)
    public void onClickCondition(View v) {
        switch (v.getId()) {
            case R.id.id_search:
                // Both labels must hold text before a query is sent; otherwise a short message is
                // shown and no request is made.
                if (!tv_date_start.getText().toString().isEmpty()
                        && !tv_date_end.getText().toString().isEmpty()) {
                    getData();
                } else {
                    T.showShort(getContext(), getResource(R.string.msg_check_date));
                }

                break;
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Both pickers share this fragment as callback, so the dialog tag decides the target
        // label; e.g. picking 8:30 on day 2024-05-01 in the start dialog sets "2024-05-01 08:30".
        if (timePickerView.getTag().equals("date_start")) {
            tv_date_start.setText(getDateToString(millseconds));

        } else if (timePickerView.getTag().equals("date_end")) {
            tv_date_end.setText(getDateToString(millseconds));

        }
    }

    /**
     * Formats epoch milliseconds with sf, dropping seconds, so 09:15:42 shows as "09:15".
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    /**
     * Inverse of getDateToString; any parse failure is swallowed and -1 is returned, which is then
     * passed to the picker as its initial time.
     */
    public long getDateFromString(String time) {
        long l = -1;
        try {
            Date d = sf.parse(time);
            l = d.getTime();
        } catch (Exception e) {

        }

        return l;
    }

    private void getData() {


        // Lazily fetches the default shared preferences into the inherited pref field before the
        // token and url are read.
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        }


        try {

            RequestParams params = NetUtil.getJsonRequestParams();

            // Request body: token and domain from preferences with "" when absent, the station id,
            // a row limit of 999 under both "Size" and "size", and start and end converted from
            // the label text through sf.
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url", ""))
                    .key("stid").value(intance.getStationId())
                    .key("Size").value(999)
                    .key("size").value(999)
                    .key("start").value(DateUtil.getTime(sf, tv_date_start.getText().toString()))
                    .key("end").value(DateUtil.getTime(sf, tv_date_end.getText().toString()))
                    .endObject().toString();

            // Removes every backslash and strips the quotes around any bracketed value, so an
            // array written as a JSON string is sent as a raw array.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));

            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    getScadaUrl("/api/app/stationHisAlarms"), params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(
                                ResponseInfo<String> responseInfo) {
                            // The progress dialog is closed before parsing so it goes away even
                            // when parsing throws.
                            stopProgressDialog();
                            String data = responseInfo.result;

                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 means success; 99999 shows the server's Message; any
                                // other code is ignored without feedback.
                                if(code == 0){
                                    // getJSONArray throws when "Response" is missing or not an
                                    // array, which lands in the JSONException handler below.
                                    JSONArray dataArray = jsonObject.getJSONArray("Response");
                                    if (null != dataArray && dataArray.length() != 0) {
                                        List<Object[]> tableValues = new ArrayList<>();
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject jo = (JSONObject) dataArray.get(i);

                                            // Fourteen values, index for index with tableColumns;
                                            // optString gives "" for any missing key, so a sparse
                                            // alarm still fills a full row.
                                            Object[] values = new Object[]{"", jo.optString("stnm"), jo.optString("state"), jo.optString("sensor"), jo.optString("tnm")
                                                    , jo.optString("acnm"), jo.optString("st"), jo.optString("updated"), jo.optString("v")
                                                    , jo.optString("ref"), jo.optString("rt"), jo.optString("rv"), jo.optString("ut")
                                                    , jo.optString("reason")};
                                            tableValues.add(values);
                                        }

                                        // Rows are replaced rather than appended, so each search
                                        // shows only the latest result set.
                                        adapter.setTable(tableColumns, tableValues);
                                        adapter.notifyDataSetChanged();
                                    } else {

                                        // An empty result only shows a message; the adapter is
                                        // untouched, so rows from the previous search stay on
                                        // screen.
                                        T.showShort(getActivity(), "暂无数据");
                                        return;
                                    }
                                }else if(code == 99999){
                                    T.showShort(getActivity(), jsonObject.optString("Message"));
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
                            // Shown as soon as the request starts and closed in onSuccess or
                            // onFailure.
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException error,
                                              String msg) {
                            // On transport failure the table keeps its current rows and only a
                            // network error message is shown.
                            stopProgressDialog();
                            T.showShort(getActivity(),
                                    getResources().getString(R.string.network_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            // Cancels the pending request so its callbacks do not update the table or show
            // messages after the fragment is destroyed.
            httpHandler.cancel();
        }
        super.onDestroy();
    }
}
