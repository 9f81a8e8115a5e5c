/*
 * Shows a station's historical report as a scrollable table or as a line chart in a WebView, for a
 * daily, monthly or yearly period. The report-type spinner, the date fields, the interval spinner
 * and the search button all lead into onSearch, which works out a time range and interval and
 * calls getData to POST the query. A successful response is kept in report, dataArray and
 * linedataArray, and the data-type names go into dataType, the list behind the data-type spinner.
 * reflashData draws the table or chart from those kept fields, so switching view or data type
 * redraws without a new request.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.adapter.table.TableAdapter;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.model.LineForjson.Series;
import com.brinerex.hedaplatform.model.ScadaData.HisReport;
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

/**
 * Built once and reused: the inflated view is cached in rootView, and the filters, the cached
 * response and the view mode live in instance fields that every handler below reads.
 */
public class ScadaDetailReport extends BaseFragmentEx implements OnDateSetListener {

    /**
     * Cached inflated layout; onCreateView reuses it instead of inflating again, so widget state
     * and listeners survive view re-creation.
     */
    private View rootView;
    /**
     * The request currently in flight; getData cancels it before starting a new one, and onDestroy
     * cancels it so no callback runs after the fragment is destroyed.
     */
    private HttpHandler<String> httpHandler = null;

    @ViewInject(R.id.tv_date_start)
    private TextView tv_date_start;
    @ViewInject(R.id.tv_line)
    private TextView tv_line;
    @ViewInject(R.id.tv_date_end)
    private TextView tv_date_end;
    @ViewInject(R.id.ll_sprit_type)
    private LinearLayout ll_sprit_type;
    @ViewInject(R.id.v_line_sprit_type)
    private View v_line_sprit_type;
    @ViewInject(R.id.ll_sjlx)
    private LinearLayout ll_sjlx;
    @ViewInject(R.id.v_line_sjlx)
    private View v_line_sjlx;


    @ViewInject(R.id.table)
    private TableFixHeaders table;

    @ViewInject(R.id.webView)
    private WebView webView;

    @ViewInject(R.id.filpper)
    private ViewFlipper filpper;
    @ViewInject(R.id.img_view_type)
    private ImageView img_view_type;

    @ViewInject(R.id.sp_report_type)
    private Spinner sp_report_type;

    @ViewInject(R.id.sp_sprit_type)
    private Spinner sp_sprit_type;

    @ViewInject(R.id.sp_sjlx)
    private Spinner sp_sjlx;

    /**
     * Parsed response; its title list lines up index by index with dataType, so a spinner position
     * can be used directly as an index into report.title.
     */
    private HisReport report;

    /**
     * Raw row arrays from the same response: dataArray feeds the table and linedataArray feeds the
     * chart. Each row holds a "time" entry plus one "v"+key entry per column.
     */
    private JSONArray dataArray, linedataArray;
    /**
     * Table adapter; initData creates it, and reflashData replaces its columns and rows in place.
     */
    private TableAdapter adapter;

    /**
     * Parses and formats day-level date text for the daily and monthly reports.
     */
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Year-only format used when the yearly report (spinner position 2) is selected.
     */
    SimpleDateFormat sf1 = new SimpleDateFormat("yyyy");

    private Gson gson = new Gson();

    //0是表格 1是图形
    private int viewType = 0;
    /**
     * Starts at 1 so that initData's setSelection(1) matches the current value and the listener's
     * change check does not start a second, duplicate query.
     */
    private int reportType = 1;
    /**
     * Holds the last interval spinner position; it starts at 0, which differs from the default
     * position 5 set below, so the listener's first callback counts as a change.
     */
    private int spritType = 0;
    //数据类型
    private int sjlx = 0;
    //数据是否更改了
    private boolean dataChange = false;
    //数据类型列表
    private List<String> dataType = new ArrayList<>();
    //数据单位列表
    private List<String> dataUnit = new ArrayList<>();

    /**
     * Backed directly by the dataType list, so clearing and refilling that list and then calling
     * notifyDataSetChanged updates the spinner.
     */
    private ArrayAdapter<String> arrayAdapter;

    /**
     * Line colours for chart series, used in turn as colors[i % 3]; each entry is a one-element
     * array because Series.setColor takes an array.
     */
    private String[][] colors = new String[][]{{"#6A9CF3"}, {"#004EFF"}, {"#00FF99"}};

    /**
     * Inflates and wires up the view only the first time; later calls only detach the cached view
     * from its old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An Android View can have only one parent, so the cached view must be removed from its
        // previous container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(
                    R.layout.fragment_scada_detail_report, container,
                    false);
            // Fills every @ViewInject field and binds the @OnClick methods; none of the widget
            // fields can be used before this.
            ViewUtils.inject(this, rootView);

            sp_report_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Acts only on a real change, so a callback for the position already selected
                    // does not query again.
                    if (reportType != position) {
                        reportType = position;
                        switch (reportType) {
                            // Daily report: a single date, no end date. The table view shows the
                            // interval spinner, while the chart view also shows the data-type
                            // spinner.
                            case 0:
                                tv_date_start.setText(DateUtil.getCurrentStringTime());
                                tv_line.setVisibility(View.GONE);
                                tv_date_end.setVisibility(View.GONE);
                                if (viewType == 0) {
                                    ll_sjlx.setVisibility(View.GONE);
                                    v_line_sjlx.setVisibility(View.GONE);
                                    ll_sprit_type.setVisibility(View.VISIBLE);
                                    v_line_sprit_type.setVisibility(View.VISIBLE);
                                } else if (viewType == 1) {
                                    ll_sjlx.setVisibility(View.VISIBLE);
                                    v_line_sjlx.setVisibility(View.VISIBLE);
                                    ll_sprit_type.setVisibility(View.VISIBLE);
                                    v_line_sprit_type.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Monthly report: start defaults to the first day of the current
                            // month, end to today, with both date fields and the data-type spinner
                            // shown.
                            case 1:
                                tv_date_start.setText(DateUtil.getCurrentMonth() + "-01");
                                tv_date_end.setText(DateUtil.getCurrentStringTime());
                                tv_line.setVisibility(View.VISIBLE);
                                tv_date_end.setVisibility(View.VISIBLE);
                                ll_sjlx.setVisibility(View.VISIBLE);
                                v_line_sjlx.setVisibility(View.VISIBLE);
                                ll_sprit_type.setVisibility(View.GONE);
                                v_line_sprit_type.setVisibility(View.GONE);
                                break;
                            // Yearly report: the start field holds only a year, which onSearch
                            // parses with the "yyyy" pattern.
                            case 2:
                                tv_date_start.setText(DateUtil.getCurrentStringYear());
                                tv_line.setVisibility(View.GONE);
                                tv_date_end.setVisibility(View.GONE);
                                ll_sjlx.setVisibility(View.VISIBLE);
                                v_line_sjlx.setVisibility(View.VISIBLE);
                                ll_sprit_type.setVisibility(View.GONE);
                                v_line_sprit_type.setVisibility(View.GONE);
                                break;
                        }
                        // Every report-type change re-queries at once using the defaults written
                        // above.
                        onSearch(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The default interval is the sixth entry; onSearch turns the position into seconds
            // through the sprit_type_value resource array.
            sp_sprit_type.setSelection(5);
            sp_sprit_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new interval only matters to the daily report, but any change re-queries
                    // through onSearch.
                    if (spritType != position) {
                        spritType = position;
                        onSearch(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // dataType starts empty and is filled only after a successful response.
            arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, dataType);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_sjlx.setAdapter(arrayAdapter);
            sp_sjlx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Choosing a data type only redraws from the cached report and sends no
                    // request. This needs report to be non-null, which holds once a response has
                    // filled dataType. All three report types pass the same title.
                    if (sjlx != position) {
                        sjlx = position;
                        switch (reportType) {
                            case 0:
                                reflashData(report.title.get(position));
                                break;
                            case 1:
                                reflashData(report.title.get(position));
                                break;
                            case 2:
                                reflashData(report.title.get(position));
                                break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Opening state matches the monthly report that initData selects.
            tv_date_start.setText(DateUtil.getCurrentMonth() + "-01");
            tv_date_end.setText(DateUtil.getCurrentStringTime());

            // The chart page is a local asset that is driven through its JavaScript function
            // loadData, so JavaScript must be enabled.
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/sline/realline.html");
        }
        // Marks the view as ready for the base class's lazy-load check; this runs on every call,
        // including when the cached view is reused.
        isPrepared = true;
        lazyLoad();
        // When the view is re-created while the chart is showing, the chart is redrawn from the
        // cached report for the currently selected data type. This relies on report having been
        // loaded earlier.
        if (viewType == 1) {
            reflashData(report.title.get(sp_sjlx.getSelectedItemPosition()));
        }
        return rootView;
    }

    /**
     * Returns no view; onCreateView builds the layout instead.
     */
    @Override
    public View initView() {
        Log.d("TAG", "ScadaDetailReport->initView()");
        return null;
    }

    /**
     * Puts an empty table with only the time column in place first, so the table has an adapter
     * before any data arrives.
     */
    @Override
    public void initData() {
        List<HisReportTitle> tableColumns = new ArrayList<>();
        List<Object[]> tableValues = new ArrayList<>();
        HisReportTitle tt = new HisReportTitle();
        tt.name = "时间";
        tableColumns.add(tt);
        adapter = new TableAdapter(getActivity());
        adapter.setTable(tableColumns, tableValues);
        table.setAdapter(adapter);
        // First load: selects the monthly report and requests month-to-date data, one row per day
        // (86400 seconds).
        if (isFirst) {
            sp_report_type.setSelection(1);
            getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy-MM-dd", DateUtil.getCurrentMonth() + "-01"), DateUtil.getTime("yyyy-MM-dd", tv_date_end.getText().toString()), 86400);
        } else {
            // Later loads: moving the data-type spinner back to 0 redraws through its listener,
            // while onSearch queries again if it is already at 0.
            if (sp_sjlx.getSelectedItemPosition() != 0) {
                sp_sjlx.setSelection(0);
            } else {
                onSearch(null);
            }
        }
    }

    /**
     * Cancels the outstanding request so its callbacks cannot touch views after destruction.
     */
    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "报表";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((ScadaDetailActivity) getActivity()).getStationId();
    }

    /**
     * Flattens a title tree depth-first into its leaf titles, in order. For example, A with
     * children B and C, where C has children D and E, adds B, D, E. A title with a null cName is a
     * leaf.
     */
    private void getTitleRow(HisReportTitle tt, List<HisReportTitle> titlesEx) {
        if (tt.cName == null) {
            titlesEx.add(tt);
        } else {
            for (HisReportTitle t : tt.cName) {
                getTitleRow(t, titlesEx);
            }
        }
    }

    /**
     * Draws the cached response into whichever view is active. A null tt means every top-level
     * title, which only the table branch uses for the full daily table; otherwise only the given
     * title's leaves are drawn.
     */
    private void reflashData(HisReportTitle tt) {
        List<HisReportTitle> titlesEx = new ArrayList<HisReportTitle>();
        List<HisReportTitle> titles = new ArrayList<HisReportTitle>();
        // Table mode: column 0 is time, and each further column is one leaf title.
        if (viewType == 0) {
            HisReportTitle tt1 = new HisReportTitle();
            tt1.name = "时间";
            titlesEx.add(tt1);
            // With no title given, all top-level titles are flattened in order, which gives the
            // widest table.
            if (tt == null) {
                for (HisReportTitle t : report.title) {
                    getTitleRow(t, titlesEx);
                    titles.add(t);
                }
            } else {
                getTitleRow(tt, titlesEx);
                titles.add(tt);
            }
            try {

                List<Object[]> tableValues = new ArrayList<>();
                // Builds one row per entry in dataArray, with cells laid out in the same order as
                // titlesEx.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jo = (JSONObject) dataArray.get(i);

                    Object[] values = new Object[titlesEx.size()];
                    // optString gives an empty string for a missing key, so a missing reading
                    // shows as a blank cell instead of failing.
                    values[0] = jo.optString("time");
                    // Starts at 1 because column 0 is the time column. A leaf with key "12" reads
                    // the field "v12".
                    for (int j = 1; j < titlesEx.size(); j++) {
                        values[j] = jo.optString("v" + titlesEx.get(j).key);
                    }
                    tableValues.add(values);

                }
                // The adapter is normally created by initData; this branch covers a redraw that
                // happens before that.
                if (adapter == null) {
                    adapter = new TableAdapter(getActivity());
                    adapter.setTable(titlesEx, tableValues);
                    table.setAdapter(adapter);
                } else {
                    adapter.setTable(titlesEx, tableValues);
                    adapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (viewType == 1) {
            //获取第一项数据

            getTitleRow(tt == null ? report.title.get(0) : tt, titlesEx);

            // Chart mode: one x label per linedata row, and one series per leaf of the chosen
            // title, or of the first title when tt is null.
            String[] xList = new String[linedataArray.length()];
            String[] ss = new String[linedataArray.length()];
            List<Series> series = new ArrayList<>();
            List<String> keys = new ArrayList<String>();
            // Each series gets an empty value slot per time point, filled in the loop below. keys
            // stays index-aligned with series.
            for (int i = 0; i < titlesEx.size(); i++) {
                Series serie = new Series();
                // Adds the unit in parentheses unless it is null or already part of the name. For
                // example, "Flow" with unit "m3/h" becomes "Flow(m3/h)", while "Flow m3/h" stays
                // as it is.
                serie.setSensorName(titlesEx.get(i).Unit == null || titlesEx.get(i).name.contains(titlesEx.get(i).Unit) ? titlesEx.get(i).name : (titlesEx.get(i).name + "(" + titlesEx.get(i).Unit + ")"));
                serie.setData(new String[linedataArray.length()]);
                serie.getAreaStyle().setShow(false);
                serie.getMarkLine().setShow(false);
                // Colours repeat every three series: series 0, 3, 6 share the first colour.
                serie.setColor(colors[i % 3]);
                series.add(serie);
                keys.add(titlesEx.get(i).key);
            }

            try {
                for (int i = 0; i < linedataArray.length(); i++) {
                    JSONObject jo = (JSONObject) linedataArray.get(i);
                    xList[i] = jo.optString("time");

                    for (int j = 0; j < series.size(); j++) {
                        // Fills the value at time point i for series j from the field "v"+key; a
                        // missing field becomes an empty string.
                        series.get(j).getData()[i] = jo.optString("v" + keys.get(j));
                    }
                }
                // Passes the x labels and the series as JSON literals to the page's JavaScript
                // loadData function.
                webView.loadUrl("javascript:loadData(" + gson.toJson(xList) + "," + gson.toJson(series) + ")");
                // Only on the first chart draw, the same call is saved and sent again 100 ms
                // later, so that a call made before the asset page had finished loading gets
                // repeated once.
                if (isfirstin == 0) {
                    strdata = "javascript:loadData(" + gson.toJson(xList) + "," + gson.toJson(series) + ")";
                    handler.postDelayed(runnable, 100);
                }
                isfirstin = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Becomes 1 after the first chart draw, so the delayed repeat in reflashData runs only once
     * per fragment instance.
     */
    int isfirstin = 0;
    Handler handler = new Handler();
    String strdata = "";
    /**
     * Sends the saved loadData call again; it is posted on a Handler created on the thread that
     * built the fragment.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            webView.loadUrl(strdata);
        }
    };

    /**
     * Queries the station's historical report for [start, end) with one row per interval. The time
     * values are in seconds, matching the 24*60*60 offsets that onSearch adds.
     */
    private void getData(String stationId, long start, long end, long interval) {
        // Only the latest query may land; an older request still in flight is cancelled so its
        // response cannot overwrite newer filters.
        if (httpHandler != null) {
            httpHandler.cancel();
            httpHandler = null;
        }
        try {
            // Request body is a JSON object with the session token, server address, station, time
            // range and interval read from the app settings.
            RequestParams params = NetUtil.getJsonRequestParams();
            // End is sent 60 seconds early. For a daily query starting at S, it sends Begin S and
            // End S+86340, presumably so the row for the next day's start is not included.
            String myString = new JSONStringer().object()
                    .key("Token").value(AppSettings.getAppSetting(getActivity()).TOKEN.get())
                    .key("Doman").value(AppSettings.getAppSetting(getActivity()).SERVER_ADDRESS.get())
                    .key("StationId").value(stationId)
                    .key("Begin").value(start)
                    .key("End").value(end - 60)
                    .key("Interval").value(interval)
                    .endObject().toString();


            // Any failure while building the request, such as a settings or encoding error, falls
            // to the catch below and only gets logged.
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            // The URL is built by the base class's getScadaUrl. The callbacks run on the UI
            // thread, so they can update the widgets directly.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/stationHisReport"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Code 0 means success and 99999 carries a message for the user; any other
                        // code is ignored without notice.
                        int code = jsonObject.optInt("Code");
                        Log.e("ScadaDetailReport", jsonObject.toString());
                        if (code == 0) {
                            // The same response is read twice: gson builds the title tree, and the
                            // raw data and linedata arrays are kept for cell lookup by key.
                            report = gson.fromJson(jsonObject.optString("Response"), HisReport.class);
                            dataArray = jsonObject.getJSONObject("Response").getJSONArray("data");
                            linedataArray = jsonObject.getJSONObject("Response").getJSONArray("linedata");
                            dataChange = true;
                            // Rebuilds the data-type names in report.title order, which keeps
                            // spinner positions aligned with report.title indices.
                            dataType.clear();
                            // With no titles there is nothing to draw, so the previous table or
                            // chart stays on screen and the user is told there is no data.
                            if (report.title != null && !report.title.isEmpty()) {
                                for (HisReportTitle t : report.title) {
                                    dataType.add(t.name);
                                }
                                arrayAdapter.notifyDataSetChanged();
                                //判断现在选中的数据类型是否存在于报表中

                                int position;
                                // Keeps the user's data type when its name is still in the new
                                // report, and falls back to the first one otherwise. For example,
                                // with "Pressure" selected and new titles [Flow, Pressure],
                                // position becomes 1.
                                if (dataType.indexOf(sp_sjlx.getSelectedItem()) == -1) {
                                    position = 0;
                                } else {
                                    position = dataType.indexOf(sp_sjlx.getSelectedItem());
                                }
                                // The daily table shows every title at once (null), while the
                                // other cases draw only the chosen title's leaves.
                                switch (sp_report_type.getSelectedItemPosition()) {
                                    case 0:
                                        if (viewType == 0) {
                                            reflashData(null);
                                        } else {
                                            reflashData(report.title.get(position));
                                        }
                                        break;
                                    case 1:
                                        reflashData(report.title.get(position));
                                        break;
                                    case 2:
                                        reflashData(report.title.get(position));
                                        break;
                                }
                            } else {
                                T.showShort(getActivity(), "暂无数据");
                            }
                        } else if (code == 99999) {
                            // Shows the server's own message text for this code.
                            T.showShort(getActivity(), jsonObject.optString("Message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Shows a progress dialog for the length of the request; onSuccess and onFailure
                // both close it.
                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                // Network failure: the cached report and the current view are left unchanged, and
                // only a generic error is shown.
                @Override
                public void onFailure(HttpException e, String s) {
                    Log.d("TAG", "ScadaDetailInfo->getData() onFailure");
                    stopProgressDialog();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            Log.d("TAG", "ScadaDetailInfo->getData() Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Works out the time range and interval from the report type and date fields, then requests
     * it. Every filter change and the search button come through here.
     */
    @OnClick(R.id.tv_search)
    public void onSearch(View view) {
        // The table and chart branches send the same query; the view mode only changes how
        // reflashData draws the result later.
        switch (sp_report_type.getSelectedItemPosition()) {
            case 0:
                if (viewType == 0) {
                    // Daily report: one day from the start date, with the interval from
                    // sprit_type_value at the selected position. For example, a start of S gives
                    // [S, S+86400).
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()) + 24 * 60 * 60, getResources().getIntArray(R.array.sprit_type_value)[sp_sprit_type.getSelectedItemPosition()]);
                } else if (viewType == 1) {
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()) + 24 * 60 * 60, getResources().getIntArray(R.array.sprit_type_value)[sp_sprit_type.getSelectedItemPosition()]);
                }
                break;
            // Monthly report: from the start date to the end date text, one row per day.
            case 1:
                if (viewType == 0) {
                    // The end date is parsed at midnight and the request then drops the final 60
                    // seconds, so the end day itself adds no row of its own.
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()), DateUtil.getTime("yyyy-MM-dd", tv_date_end.getText().toString()), 86400);
                } else if (viewType == 1) {
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy-MM-dd", tv_date_start.getText().toString()), DateUtil.getTime("yyyy-MM-dd", tv_date_end.getText().toString()), 86400);
                }
                break;
            // Yearly report: 365 days from the start of the given year, with a 30-day interval,
            // giving about a dozen rows.
            case 2:
                if (viewType == 0) {
                    // A start field that does not parse as "yyyy" depends on how DateUtil.getTime
                    // handles it.
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy", tv_date_start.getText().toString()), DateUtil.getTime("yyyy", tv_date_start.getText().toString()) + 365 * 24 * 60 * 60, 30 * 24 * 60 * 60);
                } else if (viewType == 1) {
                    getData(((ScadaDetailActivity) getActivity()).getStationId(), DateUtil.getTime("yyyy", tv_date_start.getText().toString()), DateUtil.getTime("yyyy", tv_date_start.getText().toString()) + 365 * 24 * 60 * 60, 30 * 24 * 60 * 60);
                }
                break;
        }
    }


    /**
     * Toggles between table (0) and chart (1) and redraws from the cached response without a new
     * request.
     */
    @OnClick(R.id.img_view_type)
    public void onViewTypeChanage(View view) {
        // Only 0 and 1 are used, so the toggle simply flips between them.
        viewType = viewType == 0 ? 1 : 0;
        // Table mode: the flipper slides back to the table. The data-type filter is hidden for the
        // daily report, which shows all titles; the interval filter is shown only for the daily
        // report.
        if (viewType == 0) {

            img_view_type.setImageResource(R.drawable.ico_line);
            filpper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in));
            filpper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out));
            filpper.showPrevious();

            ll_sjlx.setVisibility(sp_report_type.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
            v_line_sjlx.setVisibility(sp_report_type.getSelectedItemPosition() == 0 ? View.GONE : View.VISIBLE);
            ll_sprit_type.setVisibility(sp_report_type.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
        } else if (viewType == 1) {
            // Chart mode: the flipper slides forward to the chart, and the data-type filter is
            // always shown because a chart draws one title at a time.
            img_view_type.setImageResource(R.drawable.ico_report);
            filpper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in));
            filpper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out));
            filpper.showNext();
            ll_sjlx.setVisibility(View.VISIBLE);
            v_line_sjlx.setVisibility(View.VISIBLE);
        }

        // Same rule as after a response: keep the selected data type if it is still listed,
        // otherwise use the first one.
        int position;
        if (dataType.indexOf(sp_sjlx.getSelectedItem()) == -1) {
            position = 0;
        } else {
            position = dataType.indexOf(sp_sjlx.getSelectedItem());
        }

        // Redraws only when a report with titles is cached; before the first successful response,
        // toggling only switches the view.
        if (report != null && report.title != null && !report.title.isEmpty()) {
        switch (sp_report_type.getSelectedItemPosition()) {
            case 0:
                if (viewType == 0) {
                    reflashData(null);
                } else {
                    reflashData(report.title.get(position));
                }
                break;
            case 1:
                reflashData(report.title.get(position));
                break;
            case 2:
                reflashData(report.title.get(position));
                break;
        }
        }

        // Cleared because the view now reflects the data that getData marked as changed.
        dataChange = false;

    }


    /**
     * Opens a picker for the start field, showing year only for the yearly report. The
     * "date_start" tag lets onDateSet tell which field to fill.
     */
    @OnClick(R.id.tv_date_start)
    public void onClickDateStart(View view) {
        // The picker starts at the field's current value, parsed with the format that matches the
        // report type; text that fails to parse gives -1.
        TimePickerDialog mDialogMonthDayHourMinute = new TimePickerDialog.Builder()
                .setType(sp_report_type.getSelectedItemPosition() == 2 ? Type.YEAR : Type.YEAR_MONTH_DAY)
                .setCallBack(this)
                .setTitleStringId(getString(R.string.picker_title))
                .setThemeColor(getResources().getColor(R.color.colorHeader))
                .setCurrentMillseconds(sp_report_type.getSelectedItemPosition() == 2 ? getDateFromString(tv_date_start.getText().toString(), sf1) : getDateFromString(tv_date_start.getText().toString(), sf))
                .setMinMillseconds(946656000000L)
                .build();
        // Shown through the child fragment manager so the dialog's lifetime follows this fragment.
        mDialogMonthDayHourMinute.show(getChildFragmentManager(), "date_start");
    }

    /**
     * Same as the start picker but for the end field, which only the monthly report shows; its
     * result is routed by the "date_end" tag.
     */
    @OnClick(R.id.tv_date_end)
    public void onClickDateEnd(View view) {
        TimePickerDialog mDialogMonthDayHourMinute = new TimePickerDialog.Builder()
                .setType(sp_report_type.getSelectedItemPosition() == 2 ? Type.YEAR : Type.YEAR_MONTH_DAY)
                .setCallBack(this)
                .setTitleStringId(getString(R.string.picker_title))
                .setThemeColor(getResources().getColor(R.color.colorHeader))
                .setCurrentMillseconds(sp_report_type.getSelectedItemPosition() == 2 ? getDateFromString(tv_date_end.getText().toString(), sf1) : getDateFromString(tv_date_end.getText().toString(), sf))
                .setMinMillseconds(946656000000L)
                .build();
        mDialogMonthDayHourMinute.show(getChildFragmentManager(), "date_end");
    }

    /**
     * Writes the chosen time into the field named by the dialog tag, in the format that matches
     * the report type, then always re-queries.
     */
    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Daily and monthly reports store "yyyy-MM-dd", and the yearly report stores only the
        // year, which is what onSearch parses back.
        if (timePickerView.getTag().equals("date_start")) {
            switch (sp_report_type.getSelectedItemPosition()) {
                case 0:
                case 1:
                    tv_date_start.setText(getDateToString(millseconds, sf));
                    break;
                case 2:
                    tv_date_start.setText(getDateToString(millseconds, sf1));
                    break;
            }
        } else if (timePickerView.getTag().equals("date_end")) {
            switch (sp_report_type.getSelectedItemPosition()) {
                case 0:
                case 1:
                    tv_date_end.setText(getDateToString(millseconds, sf));
                    break;
                case 2:
                    tv_date_end.setText(getDateToString(millseconds, sf1));
                    break;
            }
        }
        // Re-queries even if the same date was chosen again; a date picked for a field the current
        // report ignores still triggers a query.
        onSearch(null);
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default time zone.
     */
    public String getDateToString(long time, SimpleDateFormat sf) {
        Date d = new Date(time);
        return sf.format(d);
    }

    /**
     * Parses text with the given pattern into epoch milliseconds.
     */
    public long getDateFromString(String time, SimpleDateFormat sf) {
        // -1 is returned when parsing fails, since any exception is swallowed; null text or a
        // mismatched format both end up here.
        long l = -1;
        try {

            Date d = sf.parse(time);
            l = d.getTime();
        } catch (Exception e) {

        }
        return l;
    }
}
