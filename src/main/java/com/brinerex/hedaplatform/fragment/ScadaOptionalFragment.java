/*
 * Shows the user's favourite stations as a table of live sensor readings, with a frozen station
 * column and value columns that scroll sideways; any one row can expand into a line chart of one
 * sensor's recent history. Each resume posts a request: its title list defines the columns, and
 * its data array becomes one map per station keyed by column key. The header and the adapter rows
 * are then rebuilt from those lists. Every row's horizontal scroller is registered, so scrolling
 * one moves all the others. Header taps sort rows through a comparator or restore the order kept
 * in a static snapshot, and value-cell taps fetch history that feeds a single shared WebView chart
 * page.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.DifferentActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.model.LineForjson.Linedata;
import com.brinerex.hedaplatform.model.LineForjson.Series;
import com.brinerex.hedaplatform.model.LineForjson.WarnLineData;
import com.brinerex.hedaplatform.model.ScadaData.DDRealTimeTable;
import com.brinerex.hedaplatform.model.ScadaData.DDRealTimeTableDetial;
import com.brinerex.hedaplatform.model.ScadaData.ScadaDataNew;
import com.brinerex.hedaplatform.model.ScadaData.ScadaTitle;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.CHScrollView2;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Fragment hosted by MainScadaActivity2; the cast in onCreateView throws a ClassCastException
 * under any other activity.
 */
public class ScadaOptionalFragment extends BaseFragment {
    private DbUtils db;
    private MainScadaActivity2 mainScadaActivity2;
    //init views
    private ImageView ivAdd;
    private ImageView ivBack;
    private ImageView ivCount;
    private ListView mListView;
    private TextView unread_msg;
    private View vLoadFail;
    private LinearLayout ll_lbtitle;
    private LinearLayout ll_title;
    private RelativeLayout rl_lbcontxt;
    private WebView web_detail;
    private HttpHandler<String> httpHandler = null;
    private TextView itemTitlev;
    /**
     * Reused for every header sort; its direction and column key are overwritten before each
     * Collections.sort call.
     */
    private ListComparator listComparator = new ListComparator();
    //table title views
    protected List<CHScrollView2> mHScrollViews = new ArrayList<>();
    /**
     * Scroller the user is dragging; onScrollChanged skips it so it is not scrolled back onto
     * itself.
     */
    public HorizontalScrollView mTouchView;
    private ScrollAdapter mAdapter = null;
    /**
     * Header cells indexed by column: index 0 is the station-name cell, and index m (1..n) is the
     * cell for titleList entry m-1.
     */
    private View[] TextViews;
    /**
     * Row view ids by column, passed to the adapter as its target ids: R.id.item_titlev at 0, then
     * the plain ids 1..n given to the generated cells.
     */
    private int[] horizontals;
    /**
     * Data map key by column; index 0 holds a placeholder key, because the name column reads its
     * text from the column-1 entry.
     */
    private String[] cols;
    /**
     * One flag per row, where 1 means that row shows the chart panel; at most one row is set,
     * since opening a row first replaces the whole array.
     */
    private int[] display;
    /**
     * Sort direction per column; only the last-clicked column carries a flag, because the array is
     * recreated on every header click.
     */
    private boolean[] isup;
    private Gson gson = new Gson();
    //list
    private List<ScadaTitle> titleList = new ArrayList<>();
    private List<ScadaTitle> titleListLine = new ArrayList<>();
    private Common common=new Common();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_hlistview, container, false);

        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();

        db = DbUtils.create(getContext());
        mainScadaActivity2 = (MainScadaActivity2) getActivity();

        ViewUtils.inject(this, view);
        initViews(view);
        return view;
    }

    /**
     * Looks up the header, list and button views and prepares the chart WebView, which is not
     * attached here but moved into whichever row expands.
     */
    private void initViews(View view) {
        //头部
        headerScroll = (CHScrollView2) view.findViewById(R.id.item_scroll_title);
        headerScroll.setFragment(this);
        headerScroll.setType(0);
        //内容
        mListView = (ListView) view.findViewById(R.id.hlistview_scroll_list);
        //头部其它
        itemTitlev = (TextView) view.findViewById(R.id.item_titlev);

        //初始化按钮
        ivAdd = (ImageView) view.findViewById(R.id.iv_add);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivCount = (ImageView) view.findViewById(R.id.iv_count);
        unread_msg = (TextView) view.findViewById(R.id.unread_msg);
        vLoadFail = view.findViewById(R.id.v_loadfail);
        rl_lbcontxt = (RelativeLayout) view.findViewById(R.id.rl_lbcontxt);
        ll_lbtitle = (LinearLayout) view.findViewById(R.id.ll_lbtitle);
        ll_title = (LinearLayout) view.findViewById(R.id.ll_title);

        // The header scroller is registered first, so each row scroller added later copies its
        // offset through addHViews and scrolls in step with it.
        mHScrollViews.add(headerScroll);

        web_detail=new WebView(getContext());
        ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        web_detail.setLayoutParams(p);

        web_detail.getSettings().setDefaultTextEncodingName("utf-8");
        web_detail.getSettings().setJavaScriptEnabled(true);
        // Loads the local chart page once; getView later calls its loadData function, so
        // JavaScript must stay enabled.
        web_detail.loadUrl("file:///android_asset/sline/realline.html");
    }

    /**
     * Builds the header row from titleList and fills the column-indexed arrays the adapter relies
     * on; call it after titleList is replaced and after the old header cells are removed, or cells
     * pile up.
     */
    private void dynamicAdd() {
        horizontals = new int[titleList.size()+1];
        cols = new String[titleList.size()+1];

        horizontals[0] = R.id.item_titlev;
        isup = new boolean[titleList.size() + 1];
        // Placeholder key for the name column; no map entry uses it.
        cols[0] = "999";
        TextViews = new TextView[horizontals.length];
        TextViews[0] = itemTitlev;
        itemTitlev.setText("站点名称");
        TextViews[0].setOnClickListener(titleclickListener);
        TextViews[0].setTag(0);

        for (int m = 1; m < (titleList.size() + 1); m++) {
            TextView showText = new TextView(getContext());
            showText.setText(titleList.get(m - 1).getName());
            // Width 300 must match the row cells built in getView, so header and value columns
            // stay aligned.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            showText.setLayoutParams(lp);
            showText.setGravity(Gravity.CENTER);
            // The matching row cell gets the same id m, so horizontals[m] finds that cell in each
            // row.
            showText.setId(m);

            horizontals[m] = (m);
            cols[m] = titleList.get(m - 1).getKey();
            TextViews[m] = showText;
            TextViews[m].setTag(m);
            TextViews[m].setOnClickListener(titleclickListener);
            // Hidden titles are GONE in the header and in every row, so they take no width.
            if (titleList.get(m - 1).isVisible()) {
                TextViews[m].setVisibility(View.VISIBLE);
            } else {
                TextViews[m].setVisibility(View.GONE);
            }
            ll_title.addView(showText);
        }
    }

    /**
     * Add scroll view to view
     */
    public void addHViews(final CHScrollView2 hScrollView) {
        // Registers a row's scroller. When the last registered scroller is already offset, it
        // posts a scroll to that offset, so a freshly inflated row lines up once it is laid out; a
        // zero offset needs no move.
        if (!mHScrollViews.isEmpty()) {
            int size = mHScrollViews.size();
            CHScrollView2 scrollView = mHScrollViews.get(size - 1);
            final int scrollX = scrollView.getScrollX();
            if (scrollX != 0) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        hScrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        hScrollView.setFragment(this);
        hScrollView.setType(0);
        mHScrollViews.add(hScrollView);
    }

    /**
     * Scroll Content With Every ScrollView
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Mirrors a horizontal scroll to every registered scroller except the one being touched.
        // Arrays.toString yields text such as "[0, 1, 0]", whose first character is a bracket, so
        // the index test is true exactly when some row is expanded; the open chart is then
        // collapsed while the columns slide.
        for (CHScrollView2 scrollView : mHScrollViews) {
            if (mTouchView != scrollView) {
                scrollView.smoothScrollTo(l, t);
            }
        }
        if (Arrays.toString(display).indexOf("1") > 0) {
            closePicture();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bound by ViewUtils.inject in onCreateView. Back closes the host activity and clears
     * MainActivity2.isfromnotice, add opens DifferentActivity, and count asks the host activity
     * for its dialog.
     */
    @OnClick({R.id.iv_add, R.id.iv_back, R.id.iv_count})
    public void onClickCondition(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                MainActivity2.isfromnotice = false;
                break;
            case R.id.iv_add:
                goAddActivity();
                break;
            case R.id.iv_count:
                mainScadaActivity2.showdialog();
                break;
        }
    }

    /**
     * Collapses every chart by replacing the flags with zeros sized to the current row count;
     * callers then notify the adapter to redraw.
     */
    private void closePicture() {
        display = new int[MapDataNew.size()];
    }
    //init data
    //list
    private List<Map<String, ScadaDataNew>> MapDataNew = new ArrayList<>();
    /**
     * Rows in the order the server sent them, used to undo sorting; since the field is static,
     * every instance of this fragment shares it. MapDataNew above holds the rows in display order,
     * each a map from column key to one station's reading.
     */
    public static List<Map<String, ScadaDataNew>> MapDataNew2 = new ArrayList<Map<String, ScadaDataNew>>();
    /**
     * Header column last clicked, or 0 for none or the name column; used to strip the arrow from
     * its text when another column is clicked.
     */
    private int oldtitlename = 0;
    private CHScrollView2 headerScroll;
    /**
     * Formats chart x-axis labels as hour and minute.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    /**
     * Header tap handler keyed by the cell's tag. Tag 0 clears all directions and restores server
     * order from MapDataNew2; tag m toggles that column's direction and sorts. Example: the first
     * tap on column 2 finds isup[2] false, so isupp is true, the text gains the down arrow and
     * rows sort descending; a second tap flips to ascending with the up arrow. Any open chart is
     * closed because row positions change.
     */
    protected View.OnClickListener titleclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setBackgroundResource(R.drawable.linearlayout_green_round_selector);
            int titlename = Integer.parseInt(String.valueOf(view.getTag()));
            // Restores the plain name on the previously sorted column, so only one header shows an
            // arrow.
            if (oldtitlename != 0) {
                ((TextView) TextViews[oldtitlename]).setText(titleList.get(oldtitlename - 1).getName());
            }
            oldtitlename = titlename;
            if (titlename == 0) {
                isup = new boolean[titleList.size() + 1];
                itemTitlev.setText("站点名称");
                MapDataNew.clear();
                MapDataNew.addAll(MapDataNew2);
            } else {
                boolean isupp;
                isupp = isup[titlename] ? false : true;

                if (isupp == true) {
                    ((TextView) view).setText(titleList.get(titlename - 1).getName() + "↓");
                } else {
                    ((TextView) view).setText(titleList.get(titlename - 1).getName() + "↑");
                }
                // The fresh array resets every other column, so switching columns always starts
                // with a descending sort.
                isup = new boolean[titleList.size() + 1];
                isup[titlename] = isupp;
                listComparator.isup = isupp;
                listComparator.type = titleList.get(titlename - 1).getKey();
                Collections.sort(MapDataNew,listComparator);
                // While rows are sorted, the name header shows a different label, and tapping it
                // (tag 0) brings back the original order.
                itemTitlev.setText("原始顺序");
            }
            closePicture();
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Creates a new adapter over MapDataNew with the current cols and horizontals; it must follow
     * dynamicAdd, because rows read those arrays and titleList when inflating cells.
     */
    private void refresh() {
        mAdapter = new ScrollAdapter(getContext(),
                MapDataNew,
                R.layout.common_item_hlistview2,
                cols,
                horizontals);
        mListView.setAdapter(mAdapter);
    }
    private void goAddActivity() {
        Intent i = new Intent();
        i.setClass(getContext() , DifferentActivity.class);
        startActivity(i);
    }
//get initial data
    private void getData() {
        // Posts the favourites-only station request with the stored token and domain, then
        // rebuilds the table from the reply. Code 0 means success, code 99999 shows the server
        // message, and any other code leaves the table unchanged. An HTTP failure shows the
        // load-failure view and hides the headers.
        try {
            RequestParams params=NetUtil.getJsonRequestParams();

            String myString = new JSONStringer()
                    .object()
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("Size").value(9999)
                    .key("OnlyFav").value(true)
                    .endObject().toString();
            // Removes every backslash and the quotes around brackets in the body; this request has
            // no list value, so only the backslash removal can change it.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));

            // httpHandler keeps only the most recent request, and onDestroy cancels it.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/myStationsRealNew"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject=new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            vLoadFail.setVisibility(View.GONE);
                            ll_title.setVisibility(View.VISIBLE);
                            ll_lbtitle.setVisibility(View.VISIBLE);
                            JSONObject jsonResponse=jsonObject.getJSONObject("Response");
                            // An empty title list means no columns, so the table is emptied and
                            // the rebuild below is skipped.
                            if(jsonResponse.optString("title")==null||"".equals(jsonResponse.optString("title"))){
                                MapDataNew.clear();
                                refresh();
                                return;
                            }
                            titleList= gson.fromJson(jsonResponse.optString("title"), new TypeToken<List<ScadaTitle>>(){}.getType());
                            JSONArray jArray = jsonResponse.optJSONArray("data");
                            MapDataNew.clear();
                            // Each station becomes one map with one entry per title key; every
                            // entry repeats the station name, time, id and serial, so any column
                            // can supply them.
                            for (int i = 0; i < jArray.length(); i++) {
                                Map<String, ScadaDataNew> mapData=new HashMap<>();
                                JSONObject jo = jArray.getJSONObject(i);
                                String jName = jo.optString("Name");
                                String jTime = jo.optString("Time");
                                String jId = jo.optString("Id");
                                String jSn = jo.optString("Sn");

                                for (int j = 0; j < titleList.size(); j++) {
                                    ScadaDataNew scadaDataNew=new ScadaDataNew();
                                    scadaDataNew.setName(jName);
                                    scadaDataNew.setTime(jTime);
                                    scadaDataNew.setId(jId);
                                    scadaDataNew.setSn(jSn);
                                    // For key k, the reading is field "v"+k, its cell color "c"+k
                                    // and its sensor id "o"+k. A title whose key is the text
                                    // "null" gets a blank value, style and sensor id. Duplicate
                                    // keys leave only the last entry.
                                    if(jo.optString("v"+titleList.get(j).getKey())==null ||"null".equals(titleList.get(j).getKey())){
                                            scadaDataNew.setValue("");
                                            scadaDataNew.setStyle("");
                                            scadaDataNew.setSensorId("");
                                    }else {
                                        //get data
                                        scadaDataNew.setValue(jo.optString("v" + titleList.get(j).getKey()));
                                        scadaDataNew.setStyle(jo.optString("c" + titleList.get(j).getKey()));
                                        scadaDataNew.setSensorId(jo.optString("o" + titleList.get(j).getKey()));
                                    }
                                    mapData.put(titleList.get(j).getKey(),scadaDataNew);
                                }
                                MapDataNew.add(mapData);
                            }
                            // Snapshot of arrival order for the header's restore action.
                            MapDataNew2.clear();
                            MapDataNew2.addAll(MapDataNew);
                            // Clears old header cells before dynamicAdd appends new ones, since
                            // this runs on every resume.
                            ll_title.removeAllViewsInLayout();
                            dynamicAdd();
                            refresh();
                        }else if(code == 99999){
                            T.showShort(getActivity(),jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        stopProgressDialog();
                        e.printStackTrace();
                    } catch (Exception e) {
                        stopProgressDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    stopProgressDialog();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                    vLoadFail.setVisibility(View.VISIBLE);
                    ll_title.setVisibility(View.GONE);
                    ll_lbtitle.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Reloads on every resume, so returning from another screen refreshes values and drops any
     * sort.
     */
    @Override
    public void onResume() {
        super.onResume();
        getData();
    }
    /**
     * Cancels the pending request so its callback does not touch views after destruction.
     */
    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }
    /**
     * Latest history reply; only its first element is charted.
     */
    private List<DDRealTimeTable> tableList=new ArrayList<>();
    /**
     * Chart series sent to the page, rebuilt by dealPicData.
     */
    private List<Series> lSeries=new ArrayList<>();
    /**
     * X-axis time labels, one for each series value.
     */
    private String[] xList;
    private double dMax;
    private double dMin;
    private double dave;
    /**
     * Shows at most two decimals; for example, 3.3333 becomes "3.33".
     */
    private DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Fetches hourly history for one sensor of station sid, from DateUtil.getTodayMin() up to now
     * in epoch seconds, then charts it for column hp. JSONStringer writes a List as the quoted
     * text of its toString, so the id is pre-wrapped in quotes. The body rewrite then strips
     * backslashes and the quotes around the brackets, leaving a JSON array of strings. A parse or
     * network failure collapses the chart.
     */
    public void getSnData(String sid,String obid,final int hp){
        List<String> objids = new ArrayList<>();
        objids.add("\""+obid+"\"");
        try {
            RequestParams params=NetUtil.getJsonRequestParams();
            String myString = new JSONStringer()
                    .object()
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("StationId").value(sid)
                    .key("Begin").value(DateUtil.getTodayMin())
                    .key("End").value(new Date().getTime()/1000)
                    .key("Interval").value("3600")
                    .key("Size").value(9999)
                    .key("ObjIds").value(objids)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]") ,"UTF-8"));

            String appUrl=getScadaUrl("/api/app/sensorHis");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject=new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            tableList= gson.fromJson(jsonObject.optString("Response"), new TypeToken<List<DDRealTimeTable>>(){}.getType());
                            dealPicData(hp);
                        }else if(code == 99999){
                            T.showShort(getContext(),jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        closePicture();
                        e.printStackTrace();
                    } catch (Exception e) {
                        closePicture();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    stopProgressDialog();
                    closePicture();
                    T.showShort(getContext(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns the first history table into chart data for the column at position, which is 1-based
     * into titleList. Max and min start at the first value and widen through the loop, and the
     * mean divides the sum by the count. Example: values 2, 5 and 3 give max 5, min 2 and mean
     * 3.33. The table's reference value, when present, becomes the series' only mark line.
     * Notifying the adapter lets the expanded row push the data to the page.
     */
    private void dealPicData(int position){
        DDRealTimeTable ddRealTimeTable=tableList.get(0);
        List<DDRealTimeTableDetial> ddList=ddRealTimeTable.getVals();
        xList=new String[ddList.size()];
        String[] sData=new String[ddList.size()];
        dMax=Double.valueOf(ddList.get(0).getV());
        dMin=dMax;
        dave=0;
        for (int i=0;i<ddList.size();i++){
            // Times arrive in seconds and are scaled to milliseconds for the HH:mm formatter.
            xList[i]=sdf.format(Double.valueOf(ddList.get(i).getT()*1000.0));
            String sv=ddList.get(i).getV();
            double dsv=Double.valueOf(sv);
            sData[i]=sv;
            dave+=dsv;
            if(dMax<dsv){
                dMax=dsv;
            }
            if(dMin>dsv){
                dMin=dsv;
            }
        }
        dave=dave/ddList.size();
        //报警线
        lSeries.clear();
        Series series=new Series();
        series.setSensorName(titleList.get(position-1).getName());
        series.setData(sData);

        Linedata linedata=new Linedata();
        List<WarnLineData> warnLineDataList=new ArrayList<>();
        if(ddRealTimeTable.getRef()!=null&&!"".equals(ddRealTimeTable.getRef())){
            WarnLineData warnLineData=new WarnLineData();
            warnLineData.setValue(ddRealTimeTable.getRef());
            warnLineDataList.add(warnLineData);
        }
        linedata.setData(warnLineDataList);
        series.setMarkLine(linedata);
        lSeries.add(series);

        mAdapter.notifyDataSetChanged();
    }
    /**
     * Adapter that builds each row's value cells to match the header and handles cell taps and the
     * chart panel; it does its own binding rather than relying on SimpleAdapter's.
     */
    class ScrollAdapter extends SimpleAdapter {
        private Context context;
        private List<? extends Map<String, ?>> datas;
        private int res;
        private String[] from;
        private int[] to;
        /**
         * Column whose chart is open; together with display, it decides whether a repeat tap
         * collapses the chart or fetches again.
         */
        private int htype;

        public ScrollAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.datas = data;
            this.res = resource;
            this.from = from;
            this.to = to;
            // A new adapter starts with every row collapsed.
            display = new int[data.size()];
        }

        // 生成列中的View
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row gets generated value cells and joins the scroll group, while a recycled
            // row reuses the cell array stored in its tag. Every call rebinds click handlers,
            // chart state and cell contents, since recycled rows carry the last position's state.
            View view = convertView;
            View[] views = null;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(res, null);
                //动态添加列
                LinearLayout ll_title_size = (LinearLayout) view.findViewById(R.id.ll_title_size);

                // Same width and ids 1..n as the header cells, so to[i] finds column i in this
                // row.
                for (int m = 1; m < (titleList.size() + 1); m++) {
                    TextView showText = new TextView(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    showText.setGravity(Gravity.CENTER);
                    showText.setLayoutParams(lp);
                    showText.setId(m);
                    ll_title_size.addView(showText);
                }

                // Registers the row scroller and aligns it to the current offset.
                addHViews((CHScrollView2) view.findViewById(R.id.item_chscroll_scroll));

                if (to != null && to.length > 0) {
                    views = new View[to.length];
                    for (int i = 0; i < to.length; i++) {
                        View tv = view.findViewById(to[i]);
                        views[i] = tv;
                    }
                }
                view.setTag(views);
            } else {
                views = (View[]) view.getTag();
                views = (View[]) views;
            }
            final LinearLayout ll_picture_info = (LinearLayout) view.findViewById(R.id.ll_picture_info);
            TextView tv_max_value = (TextView) view.findViewById(R.id.tv_max_value);
            TextView tv_min_value = (TextView) view.findViewById(R.id.tv_min_value);
            TextView tv_ave_value = (TextView) view.findViewById(R.id.tv_ave_value);
            LinearLayout linearLayout_line = (LinearLayout) view.findViewById(R.id.linearLayout_line);
            // Tapping the name cell opens the detail screen with all station ids and this row's
            // position. Tapping a value cell whose chart is already open for that column closes
            // it. Otherwise only this row is flagged open and that cell's station id and sensor id
            // are fetched; the chart fills in when dealPicData notifies.
            for (int i = 0; i < to.length; i++) {
                final int finalI = i;
                views[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundResource(R.drawable.linearlayout_green_item_selector);
                        if(finalI==0){
                            Intent i = new Intent(getContext(), ScadaDetailActivity.class);
                            i.putExtra("idList", (Serializable) getStationidList(MapDataNew));
                            i.putExtra("posioton",position);
                            startActivity(i) ;
                        }else {
                            if(display[position] ==1&&htype==finalI)
                            {
                                display[position] =0;
                                htype=finalI;
                                notifyDataSetChanged() ;
                            }else
                            {
                                display = new int[datas.size()] ;
                                display[position] =1;
                                htype =finalI;
                                Map<String, ScadaDataNew>  item =(Map<String, ScadaDataNew> ) datas.get(position);
                                ScadaDataNew scadaDataNew=item.get(cols[finalI]);
                                getSnData(scadaDataNew.getId(),scadaDataNew.getSensorId(),finalI);
                            }
                        }
                    }
                }) ;
            }

            // The single WebView is detached from its previous row container before being added
            // here, since a view can have only one parent. The 100 ms delay gives the page time
            // after attaching before loadData receives the labels and series as JSON.
            if(display[position] ==1){
                //数据
                ll_picture_info.setVisibility(View.VISIBLE);
                ViewGroup mparent = (ViewGroup) web_detail.getParent();
                if (mparent != null) {
                    mparent.removeAllViews();
                }
                linearLayout_line.addView(web_detail);
                tv_max_value.setText("最高值："+df.format(dMax));
                tv_min_value.setText("最低值："+df.format(dMin));
                tv_ave_value.setText("平均值："+df.format(dave));
                ll_picture_info.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        web_detail.loadUrl("javascript:loadData("+gson.toJson(xList)+","+gson.toJson(lSeries)+")");
                    }
                },100);
            }else{
                ll_picture_info.setVisibility(View.GONE);
            }

            // Column 0 shows name and time from the column-1 entry, with the time in grey; for
            // example, "A\n10:30" has its newline at index 1, so the span covers index 1 to the
            // end.
            View[] holders = (View[]) view.getTag();
            for (int i = 0, len = holders.length; i < len; i++) {
                if (i == 0) {
                    ScadaDataNew scadaDataNew=(ScadaDataNew) datas.get(position).get(cols[1]);
                    ForegroundColorSpan greySpan = new ForegroundColorSpan(0xFFA3A3A3);
                    String s=scadaDataNew.getName()+"\n"+scadaDataNew.getTime();
                    SpannableStringBuilder builder1 = new SpannableStringBuilder(s);
                    int a=s.indexOf("\n");
                    builder1.setSpan(greySpan, a, s.length() , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ((TextView) holders[i]).setText(builder1);
                    ((TextView) holders[i]).setTag(position);
                } else if(i<(titleList.size()+1)){
                    // Visible columns show the value, or "--" when it is empty, colored by the
                    // server style via Color.parseColor. A blank style resets the cell to a white
                    // background and black text, because recycled cells may keep an earlier color.
                    if(titleList.get(i-1).isVisible()){
                        TextView tvnow = (TextView) holders[i];
                        tvnow.setVisibility(View.VISIBLE);
                        ScadaDataNew scadaDataNew=(ScadaDataNew) datas.get(position).get(cols[i]);
                        //数据
                        tvnow.setText(scadaDataNew.getValue().equals("")?"--":scadaDataNew.getValue());
                        tvnow.setTag(position);
                        String s=scadaDataNew.getStyle();
                        if(!"".equals(s)){
                            tvnow.setBackgroundColor(Color.parseColor(s));
                            tvnow.setTextColor(getContext().getResources().getColor(R.color.colorWhite));
                        }else{
                            tvnow.setBackgroundResource(R.color.colorWhite);
                            tvnow.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                        }
                    }else{
                        TextView tvnow = (TextView) holders[i];
                        tvnow.setVisibility(View.GONE);
                    }
                }else{
                    // Holders past the title count are hidden.
                    TextView tvnon = (TextView) holders[i];
                    tvnon.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
    /**
     * Lists station name and id for every row in current display order, read from each row's
     * column-1 entry, so the position passed with it matches the tapped row.
     */
    private List<StationIdData> getStationidList(List<Map<String, ScadaDataNew>> data){
        List<StationIdData> idList=new ArrayList<>();
        for(Map<String, ScadaDataNew> map:data){
            StationIdData stationIdData=new StationIdData();
            stationIdData.setStName(map.get(cols[1]).getName());
            stationIdData.setStId(map.get(cols[1]).getId());
            idList.add(stationIdData);
        }
        return  idList;
    }
    /**
     * Orders row maps by the numeric value under key type, ascending unless isup is set. Empty
     * values count as -1000000, so they sort first ascending and last descending. Every row needs
     * an entry for type, and each non-empty value must parse as a number, or the sort throws.
     */
    static class ListComparator implements Comparator {
        private boolean isup=false;
        private String type;

        @Override
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            Map<String, ScadaDataNew> p1 = (Map<String, ScadaDataNew>) object1; // 强制转换
            Map<String, ScadaDataNew>  p2 = (Map<String, ScadaDataNew> ) object2;
            String a="-1000000";
            String b="-1000000";
            if(p1.get(type).getValue()!=null&&!"".equals(p1.get(type).getValue())){
                a=p1.get(type).getValue();
            }
            if(p2.get(type).getValue()!=null&&!"".equals(p2.get(type).getValue())){
                b=p2.get(type).getValue();
            }
            return isup?Double.valueOf(b).compareTo(Double.valueOf(a)):Double.valueOf(a).compareTo(Double.valueOf(b));
        }
    }
}
