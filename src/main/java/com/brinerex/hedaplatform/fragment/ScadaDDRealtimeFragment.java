/*
 * Shows live readings for a station's sensors in up to two identical panels. Each panel has the
 * current value, today's and yesterday's figures, a history table and a chart drawn by a local
 * HTML page in a WebView. getData fetches the sensor list and puts the first sensor in panel 1 and
 * the second in panel 2. For each panel, refresh fills the text views and getSnData fetches
 * today's history, which goes to refreshTable and to dealPicData; dealPicData stores the chart
 * arguments in sWeb or sWeb2 and passes them to the page's loadData function. The add-on dialog
 * lays yesterday's curve, a flat average line or another station's sensor over a panel's chart,
 * and ser1/ser2 keep each panel's own series so the overlay can be dropped again. Throughout, a
 * type of 0 means panel 1 and 1 means panel 2; pos and pos2 are the indexes into mList of the
 * sensor each panel shows.
 */
package com.brinerex.hedaplatform.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaAddPicActivity;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.adapter.DDRTTabledapter;
import com.brinerex.hedaplatform.model.LineForjson.AreaStyle;
import com.brinerex.hedaplatform.model.LineForjson.Linedata;
import com.brinerex.hedaplatform.model.LineForjson.Series;
import com.brinerex.hedaplatform.model.LineForjson.WarnLineData;
import com.brinerex.hedaplatform.model.ScadaData.DDRealTimeTable;
import com.brinerex.hedaplatform.model.ScadaData.DDRealTimeTableDetial;
import com.brinerex.hedaplatform.model.ScadaData.DDRealtimeAll;
import com.brinerex.hedaplatform.model.ScadaData.DDRealtimeData;
import com.brinerex.hedaplatform.model.ScadaData.DDRealtimeDetial;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ScadaDDRealtimeFragment extends BaseFragmentEx {

    /**
     * Host activity, cast from getContext(). It supplies the station id for getData and getSnData,
     * so the cast throws if the fragment is attached to any other activity.
     */
    private ScadaDetailActivity intance;
    private View rootView;

    @ViewInject(R.id.iv_action)
    private ImageView ivAction;

    /**
     * Container of panel 1. ic1 and ic2 include the same layout, so their children share ids; each
     * child is looked up inside its own container, not in rootView.
     */
    @ViewInject(R.id.ic1)
    private View ic1;

    private TextView tv_data_now,tv_unit,tv_pic,tv_to_top,tv_ye_top,tv_to_amplitude,tv_ye_amplitude;
    private TextView tv_to_low,tv_ye_low,tv_to_average,tv_ye_average,tv_value;
    private Button bt_type,bt_addon;
    private ListView lv_type,ll_data;
    private ImageView iv_close;
    private LinearLayout ll_data_sen,ll_tab_right;
    private WebView wb_pic;

    @ViewInject(R.id.ic2)
    private View ic2;

    private TextView tv_data_now2,tv_unit2,tv_pic2,tv_to_top2,tv_ye_top2,tv_to_amplitude2,tv_ye_amplitude2;
    private TextView tv_to_low2,tv_ye_low2,tv_to_average2,tv_ye_average2,tv_value2;
    private Button bt_type2,bt_addon2;
    private ListView lv_type2,ll_data2;
    private ImageView iv_close2;
    private LinearLayout ll_data_sen2,ll_tab_right2;
    private WebView wb_pic2;

    /**
     * Holds only the most recently sent request, because every send overwrites it; onDestroy
     * cancels whichever request it holds at that moment.
     */
    private HttpHandler<String> httpHandler = null;
    /**
     * Sensors from the last stationReal reply. pos and pos2 index into this list, and names is
     * built from it in the same order.
     */
    private List<DDRealtimeData> mList = new ArrayList<>();
    /**
     * The whole last stationReal reply. Its id and fav flag drive the favourite toggle, and it
     * stays null until a reply with Code 0 arrives.
     */
    private DDRealtimeAll mData;
    private Gson gson = new Gson();

    private ArrayAdapter adapter = null;
    private DDRTTabledapter tableAdapter = null;
    /**
     * The last sensorHis reply. Only element 0 is ever read, and refreshTable reverses that
     * element's value list in place.
     */
    private List<DDRealTimeTable> tableList = new ArrayList<>();

    /**
     * X-axis labels of each panel's own today series. dealPicData saves them, and dealPicAddDel
     * reuses them for the average line and when an overlay is removed.
     */
    private String[] xtime;
    private String[] xtime2;

    /**
     * The last argument text passed to the chart page's loadData for each panel: a JSON array of
     * labels, a comma, then a JSON array of series. It is kept so a chart can be redrawn without a
     * new request.
     */
    private String sWeb,sWeb2;
    /**
     * Each panel's own today series. It is kept so an overlay can be charted next to it, or the
     * overlay dropped, without fetching again.
     */
    private Series ser1,ser2;

    /**
     * Sensor names in mList order. Both panels' sensor pickers show this list.
     */
    private String[] names;
    /**
     * Index into mList of the sensor shown in panel 1 and panel 2. When there are two or more
     * sensors they start at the first and the second.
     */
    private int pos = 0,pos2 = 1;

    /**
     * Formats sample times as hour:minute chart labels in the device's default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    private Common common = new Common();
    
    /**
     * Station id, display name and sensor id of the current overlay. otherName is also set to a
     * fixed label for the yesterday and average overlays.
     */
    private String otherId, otherName,othersenId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This cast runs on every call, even when the kept rootView is reused.
        intance = (ScadaDetailActivity) getContext();
        // The inflated view is kept when the fragment's view is created again. A view can have
        // only one parent, so it is first detached from its old parent before it is returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // The widgets are looked up and the listeners wired only on this first inflation; when
            // the view is reused, they are still in place.
            rootView = inflater.inflate(R.layout.fragment_dd_realtime, container, false);
            // Fills the @ViewInject fields (ivAction, ic1, ic2) and binds the @OnClick handler. It
            // must run before ic1 and ic2 are used below.
            ViewUtils.inject(this, rootView);

            // The lookups for panel 1 and panel 2 use the same ids against different containers,
            // so field names ending in 2 belong to panel 2.
            tv_data_now = (TextView) ic1.findViewById(R.id.tv_data_now);
            tv_unit = (TextView) ic1.findViewById(R.id.tv_unit);
            tv_pic = (TextView) ic1.findViewById(R.id.tv_pic);
            tv_to_top = (TextView) ic1.findViewById(R.id.tv_to_top);
            tv_ye_top = (TextView) ic1.findViewById(R.id.tv_ye_top);
            tv_to_amplitude = (TextView) ic1.findViewById(R.id.tv_to_amplitude);
            tv_ye_amplitude = (TextView) ic1.findViewById(R.id.tv_ye_amplitude);
            tv_to_low = (TextView) ic1.findViewById(R.id.tv_to_low);
            tv_ye_low = (TextView) ic1.findViewById(R.id.tv_ye_low);
            tv_to_average = (TextView) ic1.findViewById(R.id.tv_to_average);
            tv_ye_average = (TextView) ic1.findViewById(R.id.tv_ye_average);
            bt_type = (Button) ic1.findViewById(R.id.bt_type);
            lv_type = (ListView) ic1.findViewById(R.id.lv_type);
            iv_close = (ImageView) ic1.findViewById(R.id.iv_close);
            ll_data_sen = (LinearLayout) ic1.findViewById(R.id.ll_data_sen);
            wb_pic = (WebView) ic1.findViewById(R.id.wb_pic);
            ll_data = (ListView) ic1.findViewById(R.id.ll_data);
            tv_value = (TextView) ic1.findViewById(R.id.tv_value);
            ll_tab_right = (LinearLayout) ic1.findViewById(R.id.ll_tab_right);
            bt_addon = (Button) ic1.findViewById(R.id.bt_addon);

            tv_data_now2 = (TextView) ic2.findViewById(R.id.tv_data_now);
            tv_unit2 = (TextView) ic2.findViewById(R.id.tv_unit);
            tv_pic2 = (TextView) ic2.findViewById(R.id.tv_pic);
            tv_to_top2 = (TextView) ic2.findViewById(R.id.tv_to_top);
            tv_ye_top2 = (TextView) ic2.findViewById(R.id.tv_ye_top);
            tv_to_amplitude2 = (TextView) ic2.findViewById(R.id.tv_to_amplitude);
            tv_ye_amplitude2 = (TextView) ic2.findViewById(R.id.tv_ye_amplitude);
            tv_to_low2 = (TextView) ic2.findViewById(R.id.tv_to_low);
            tv_ye_low2 = (TextView) ic2.findViewById(R.id.tv_ye_low);
            tv_to_average2 = (TextView) ic2.findViewById(R.id.tv_to_average);
            tv_ye_average2 = (TextView) ic2.findViewById(R.id.tv_ye_average);
            bt_type2 = (Button) ic2.findViewById(R.id.bt_type);
            lv_type2 = (ListView) ic2.findViewById(R.id.lv_type);
            iv_close2 = (ImageView) ic2.findViewById(R.id.iv_close);
            ll_data_sen2 = (LinearLayout) ic2.findViewById(R.id.ll_data_sen);
            wb_pic2 = (WebView) ic2.findViewById(R.id.wb_pic);
            ll_data2 = (ListView) ic2.findViewById(R.id.ll_data);
            tv_value2 = (TextView) ic2.findViewById(R.id.tv_value);
            ll_tab_right2 = (LinearLayout) ic2.findViewById(R.id.ll_tab_right);
            bt_addon2 = (Button) ic2.findViewById(R.id.bt_addon);

            // Both charts load the same local page. Data reaches the page only through
            // javascript:loadData calls, and those calls need JavaScript enabled.
            wb_pic.getSettings().setDefaultTextEncodingName("utf-8");
            wb_pic.getSettings().setJavaScriptEnabled(true);
            wb_pic.loadUrl("file:///android_asset/sline/realline.html");

            wb_pic2.getSettings().setDefaultTextEncodingName("utf-8");
            wb_pic2.getSettings().setJavaScriptEnabled(true);
            wb_pic2.loadUrl("file:///android_asset/sline/realline.html");

            // Shows or hides panel 1's side table and swaps the icon to match. After 350 ms the
            // last chart arguments in sWeb are sent to loadData again, so the chart is drawn once
            // more after the layout change.
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ll_tab_right.getVisibility() == View.GONE){
                        iv_close.setImageResource(R.drawable.icon_scada_open);
                        ll_tab_right.setVisibility(View.VISIBLE);
                    }else {
                        iv_close.setImageResource(R.drawable.icon_scada_indent);
                        ll_tab_right.setVisibility(View.GONE);
                    }
                    iv_close.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wb_pic.loadUrl("javascript:loadData("+sWeb+")");
                        }
                    }, 350);
                }
            });
            // Shows or hides panel 1's sensor picker. The item handler set in refresh also calls
            // this to close the picker after a sensor is chosen.
            bt_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lv_type.getVisibility() == View.VISIBLE){
                        lv_type.setVisibility(View.GONE);
                    }else lv_type.setVisibility(View.VISIBLE);
                }
            });
            // Both add-on buttons open the same dialog; the argument tells the dialog which panel
            // its actions apply to.
            bt_addon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddOnDialog(0);
                }
            });
            bt_addon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddOnDialog(1);
                }
            });

            // The same side-table toggle for panel 2, redrawing its chart from sWeb2.
            iv_close2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ll_tab_right2.getVisibility() == View.GONE){
                        iv_close2.setImageResource(R.drawable.icon_scada_open);
                        ll_tab_right2.setVisibility(View.VISIBLE);
                    }else {
                        iv_close2.setImageResource(R.drawable.icon_scada_indent);
                        ll_tab_right2.setVisibility(View.GONE);
                    }
                    iv_close2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wb_pic2.loadUrl("javascript:loadData("+sWeb2+")");
                        }
                    }, 350);
                }
            });
            bt_type2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lv_type2.getVisibility() == View.VISIBLE){
                        lv_type2.setVisibility(View.GONE);
                    }else lv_type2.setVisibility(View.VISIBLE);
                }
            });
        }
        // Runs on every call, including when the kept view is reused, so the base class's lazyLoad
        // gets its chance each time the view is handed out.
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
        // pref and editor are first assigned here. getData, dealOptionalData, getSnData and
        // onResume all read pref, so they depend on initData having run.
        pref =  PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
        getData();
    }

    @Override
    public String getTitle() {
        return "实时";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void initViews(View view) {
    }

    /**
     * Only the iv_action case does any work; every other view id falls through to default and is
     * ignored.
     */
    @OnClick({2131624260, 2131624121, 2131624167})
    public void onClickCondition(View v) {
        switch (v.getId()){
            case R.id.iv_action:
                // Sends the opposite of the current favourite state. mData is set only after a
                // stationReal reply with Code 0, so a tap before then does nothing.
                if (mData != null){
                    dealOptionalData(mData.getId(),!mData.isFav());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the panel's table from element 0 of tableList and assumes that element exists. Its
     * value list is reversed in place, so the table shows the samples in reverse server order.
     * dealPicData, called right after, reads the list from its end and so restores server order
     * for the chart.
     */
    private void refreshTable(int type){
        if (tableList != null){
            List<DDRealTimeTable> l = new ArrayList<>();
            Collections.reverse(tableList.get(0).getVals());
            tableAdapter = new DDRTTabledapter(getContext(),tableList.get(0).getVals(),tableList.get(0).getRef());

            // A type of 0 fills panel 1's list; any other value fills panel 2's list.
            if (type == 0){
                ll_data.setAdapter(tableAdapter);
            }else ll_data2.setAdapter(tableAdapter);
        }
    }

    /**
     * Fills the panel's text views from sensor i of mList and binds the sensor picker again.
     * Today's block and yesterday's block are each written only when the reply contains them.
     */
    private void refresh(int i,int type){
        DDRealtimeData data = mList.get(i);
        DDRealtimeDetial yest = data.getYesterday();
        DDRealtimeDetial toda = data.getToday();
        String Ref = data.getRef();
        String Value = data.getValue();
        // Each refresh of either panel gives both pickers one new adapter over names.
        adapter = new ArrayAdapter<>( getContext(), R.layout.item_textview, names );
        lv_type.setAdapter( adapter);
        lv_type2.setAdapter( adapter);
        if (type == 0){
            tv_value.setText(names[i]);
            tv_data_now.setText(Value);
            // The current value and the daily maxima and minima are coloured against the sensor's
            // reference value. Amplitude and average keep whatever colour they already have.
            getTvColor(tv_data_now,Ref,Value);
            tv_unit.setText(data.getUnit());
            // tv_pic gets an up or down arrow next to the current value, or is cleared when there
            // is no difference.
            getTvpicColor(tv_pic,Ref,Value);
            bt_type.setText(data.getName());
            if (toda != null){
                tv_to_top.setText(toda.getMax());
                getTvColor(tv_to_top,Ref,toda.getMax());
                tv_to_low.setText(toda.getMin());
                getTvColor(tv_to_low,Ref,toda.getMin());
                tv_to_amplitude.setText(toda.getRate());
                tv_to_average.setText(toda.getAvg());
            }
            if (yest != null){
                tv_ye_top.setText(yest.getMax());
                getTvColor(tv_ye_top,Ref,yest.getMax());
                tv_ye_low.setText(yest.getMin());
                getTvColor(tv_ye_low,Ref,yest.getMin());
                tv_ye_amplitude.setText(yest.getRate());
                tv_ye_average.setText(yest.getAvg());
            }

            // This listener is replaced on every refresh of panel 1. A choice stores the position
            // in pos, requests that sensor's today history, fills the texts again, then clicks
            // bt_type; the picker is visible at that moment, so the click hides it.
            lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pos = position;
                    getSnData(0,false,false);
                    refresh(pos,0);
                    bt_type.callOnClick();
                }
            });
        }else {
            tv_value2.setText(names[i]);
            tv_data_now2.setText(Value);
            getTvColor(tv_data_now2,Ref,Value);
            tv_unit2.setText(data.getUnit());
            getTvpicColor(tv_pic2,Ref,Value);
            bt_type2.setText(data.getName());
            if (toda != null){
                tv_to_top2.setText(toda.getMax());
                getTvColor(tv_to_top2,Ref,toda.getMax());
                tv_to_low2.setText(toda.getMin());
                getTvColor(tv_to_low2,Ref,toda.getMin());
                tv_to_amplitude2.setText(toda.getRate());
                tv_to_average2.setText(toda.getAvg());
            }
            if (yest != null){
                tv_ye_top2.setText(yest.getMax());
                getTvColor(tv_ye_top2,Ref,yest.getMax());
                tv_ye_low2.setText(yest.getMin());
                getTvColor(tv_ye_low2,Ref,yest.getMin());
                tv_ye_amplitude2.setText(yest.getRate());
                tv_ye_average2.setText(yest.getAvg());
            }

            // The same choice handling for panel 2, stored in pos2.
            lv_type2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pos2 = position;
                    getSnData(1,false,false);
                    refresh(pos2,1);
                    bt_type2.callOnClick();
                }
            });
        }
    }

    /**
     * Colours value against the reference: scada_up if above, scada_low if below. Equal
     * values or a missing ref or value give the header colour. Both
     * strings must parse as numbers or parseDouble throws.
     */
    private void getTvColor(TextView tv,String ref,String value){
        if (ref != null && !"".equals(ref) && value != null && !"".equals(value)){
            Double ref_d = Double.parseDouble(ref);
            Double value_d = Double.parseDouble(value);
            // Example: ref "10" with value "12.5" gives scada_up; value "10.0" parses equal to 10
            // and gives colorHeader.
            if (value_d > ref_d){
                tv.setTextColor(getResources().getColor(R.color.scada_up));
            }else if (value_d < ref_d){
                tv.setTextColor(getResources().getColor(R.color.scada_low));
            }else {
                tv.setTextColor(getResources().getColor(R.color.colorHeader));
            }
        }else {
            tv.setTextColor(getResources().getColor(R.color.colorHeader));
        }
    }

    /**
     * Same rule as getTvColor, but also sets an arrow. On equal values the arrow is cleared and
     * the header colour is used.
     */
    private void getTvpicColor(TextView tv,String ref,String value){
        if (ref != null && !"".equals(ref) && value != null && !"".equals(value)){
            Double ref_d = Double.parseDouble(ref);
            Double value_d = Double.parseDouble(value);
            // Example: ref "5" with value "3" sets scada_low and a down arrow.
            if (value_d > ref_d){
                tv.setTextColor(getResources().getColor(R.color.scada_up));
                tv.setText("↑");
            }else if (value_d < ref_d){
                tv.setTextColor(getResources().getColor(R.color.scada_low));
                tv.setText("↓");
            }else {
                tv.setTextColor(getResources().getColor(R.color.colorHeader));
                tv.setText("");
            }
        }else {
            tv.setTextColor(getResources().getColor(R.color.colorHeader));
            tv.setText("");
        }
    }

    /**
     * Posts the token, the stored url as Doman and the station id to stationReal, then lays out
     * the panels from the reply. JSONStringer builds the body, and then every backslash is removed
     * and any quote right before "[" or after "]" is dropped. dealOptionalData and getSnData build
     * their bodies the same way.
     */
    private void getData(){
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().
                    object()
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("StationId").value(intance.getStationId())
                    .endObject()
                    .toString();
            // 设置请求的数据
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").
                    replace("\"[","[").replace("]\"","]"),"UTF-8"));
            // 发送请求
            String appUrl = getScadaUrl("/api/app/stationReal");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Code 0 carries the data in Response, and Code 99999 makes both panels hide
                    // with a toast. Any other code leaves the panels unchanged.
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0){
                            mData = gson.fromJson(jsonObject.optString("Response"),new TypeToken<DDRealtimeAll>(){}.getType());
                            mList = mData.getSensors();
                            // A missing or empty sensor list hides both panels.
                            if (mList == null || mList.size() == 0){
                                T.showShort(getActivity(),"暂无实时数据");
                                ic1.setVisibility(View.GONE);
                                ic2.setVisibility(View.GONE);
                            }else {
                                // names is rebuilt from the new list, so the pickers always match
                                // mList.
                                names = new String[mList.size()];
                                for (int i = 0; i < mList.size(); i++){
                                    names[i] = mList.get(i).getName();
                                }
                                // icon_scada_move is shown while the station is a favourite and
                                // icon_scada_added while it is not; dealOptionalData keeps the
                                // same mapping.
                                if (mData.isFav()){
                                    ivAction.setImageResource(R.drawable.icon_scada_move);
                                }else {
                                    ivAction.setImageResource(R.drawable.icon_scada_added);
                                }
                                if (mList != null && mList.size() > 0){
                                    // With one sensor, only panel 1 is shown. With two or more,
                                    // panels 1 and 2 show sensors 0 and 1, and any further sensors
                                    // can be reached only through the pickers. pos and pos2 are
                                    // set before getSnData runs, because getSnData reads them to
                                    // pick the object id.
                                    if (mList.size() == 1){
                                        pos = 0;
                                        refresh(pos,0);
                                        getSnData(0,false,false);
                                        ic1.setVisibility(View.VISIBLE);
                                        ic2.setVisibility(View.GONE);
                                    }else {
                                        ic1.setVisibility(View.VISIBLE);
                                        ic2.setVisibility(View.VISIBLE);
                                        pos = 0;
                                        pos2 = 1;
                                        refresh(pos,0);
                                        refresh(pos2,1);
                                        getSnData(0,false,false);
                                        getSnData(1,false,false);
                                    }
                                }
                            }
                        }else if (code == 99999){
                            T.showShort(getActivity(),"未配置传感器，请先配置传感器");
                            ic1.setVisibility(View.GONE);
                            ic2.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        ic1.setVisibility(View.GONE);
                        ic2.setVisibility(View.GONE);
                        e.printStackTrace();
                    }catch (Exception e){
                        ic1.setVisibility(View.GONE);
                        ic2.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onStart() {
                    super.onStart();
                    // The progress dialog is shown only while the base class's isFirst flag is
                    // set.
                    if (isFirst){
                        startProgressDialog("");
                    }
                }
                @Override
                public void onFailure(HttpException e, String message) {
                    stopProgressDialog();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                    ic1.setVisibility(View.GONE);
                    ic2.setVisibility(View.GONE);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the station's favourite flag on the server to isadd. With Code 0 the icon and mData's
     * flag follow the new state; with 99999 the server's Message is shown; any other code changes
     * nothing.
     */
    public void dealOptionalData(String stid,final boolean isadd) {
        try {
            // 提交json数据
            RequestParams params = NetUtil.getJsonRequestParams();
            JSONStringer jsonStr = new JSONStringer().
                    object()
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("sid").value(stid)
                    .key("fav").value(isadd)
                    .endObject();
            String myString = jsonStr.toString();
            // 设置请求的数据
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").
                    replace("\"[","[").replace("]\"","]"),"UTF-8"));
            // 发送请求
            String appUrl = getScadaUrl("/api/app/setStationFav");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0){
                            if (isadd){
                                T.showShort(getContext(),getResource(R.string.add_success));
                                ivAction.setImageResource(R.drawable.icon_scada_move);
                            }else {
                                T.showShort(getContext(),getResource(R.string.del_success));
                                ivAction.setImageResource(R.drawable.icon_scada_added);
                            }
                            // mData is updated only after the server confirms, so the next tap on
                            // iv_action sends the opposite of the confirmed state.
                            mData.setFav(isadd);
                        }else if (code == 99999){
                            T.showShort(getContext(),jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }
                @Override
                public void onFailure(HttpException e, String message) {
                    stopProgressDialog();
                    T.showShort(getContext(), getResources().getString(R.string.network_error));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests one sensor's history for panel type with Interval "60" and routes it to the table
     * and the chart. If isother is set, it uses the overlay station and sensor set in onResume;
     * otherwise it uses the panel's current sensor from mList. If isyes is set, it asks for
     * yesterday; otherwise for today so far. Only the panel's own today data updates the table and
     * the saved series; yesterday's and other-station data become an overlay.
     */
    public void getSnData(final int type,final boolean isyes,final boolean isother){
        List<String> objids = new ArrayList<>();
        String stationId = intance.getStationId();
        if (isother){
            stationId = otherId;
            // Each id is wrapped in quotes so that, after JSONStringer writes the list's toString
            // as one escaped string, the backslash stripping leaves a JSON array of strings.
            objids.add("\"" + othersenId + "\"");
        }else {
            if (type == 0){
                // A type of 0 uses pos; any other value uses pos2.
                objids.add("\"" + mList.get(pos).getObjId() + "\"");
            }else objids.add("\"" + mList.get(pos2).getObjId() + "\"");
        }
        double begin = 0,end = 0;
        // Today runs from DateUtil's start of today to now; end is the current time in whole
        // seconds, because the long division truncates. Yesterday runs from the start of yesterday
        // to the start of today.
        if (!isyes){
            begin = DateUtil.getTodayMin();
            end = new Date().getTime() / 1000;
        }else {
            begin = DateUtil.getYesterdayMin();
            end = DateUtil.getTodayMin();
        }
        try {
            // 提交json数据
            RequestParams params = NetUtil.getJsonRequestParams();
            JSONStringer jsonStr = new JSONStringer().
                    object()
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("StationId").value(stationId)
                    .key("Begin").value(begin)
                    .key("End").value(end)
                    .key("Interval").value("60")
                    .key("ObjIds").value(objids)
                    .endObject();
            // Example: ObjIds holding the id abc is written as "[\"abc\"]". Removing the
            // backslashes gives "["abc"]", and dropping the outer quotes leaves the array ["abc"].
            String myString = jsonStr.toString();
            // 设置请求的数据
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").
                    replace("\"[","[").replace("]\"","]"),"UTF-8"));
            // 发送请求
            String appUrl = getScadaUrl("/api/app/sensorHis");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0){
                            // Every successful reply replaces tableList, including overlay
                            // replies, so element 0 always belongs to the reply currently being
                            // charted.
                            tableList = gson.fromJson(jsonObject.optString("Response"),new TypeToken<List<DDRealTimeTable>>(){}.getType());
                            // Overlays go straight to the chart. The panel's own data fills the
                            // table first, and dealPicData then reads the reversed list from its
                            // end.
                            if (isyes || isother) {
                                dealPicData(type,true);
                            }else {
                                refreshTable(type);
                                dealPicData(type,false);
                            }
                        }else if (code == 99999){
                            T.showShort(getContext(),jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }
                @Override
                public void onFailure(HttpException e, String message) {
                    stopProgressDialog();
                    T.showShort(getContext(), getResources().getString(R.string.network_error));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns element 0 of tableList into chart labels and one series, then passes them to the chart
     * page. With isadd false it builds the panel's own series, saves it with its labels in
     * ser1/xtime or ser2/xtime2, and adds a mark line at the reference value when there is one.
     * With isadd true it builds a red, unfilled series named otherName without a mark line and
     * charts it next to the saved own series.
     */
    private void dealPicData(int type,boolean isadd){
        DDRealTimeTable ddRealTimeTable = tableList.get(0);
        List<DDRealTimeTableDetial> ddList =  ddRealTimeTable.getVals();
        String[] xList = new String[ddList.size()],sData = new String[ddList.size()];
        for (int i = 0; i < ddList.size(); i++){
            if (isadd){
                // Overlay data is read in list order, and the panel's own data is read from the
                // end to undo refreshTable's reverse. Times are multiplied by 1000 before
                // formatting, so they are treated as seconds. An empty value is plotted as "0".
                xList[i] = sdf.format(ddList.get(i).getT() * 1000.0d);
                sData[i] = TextUtils.isEmpty(ddList.get(i).getV()) ? "0" : ddList.get(i).getV();
            }else {
                xList[i] = sdf.format(ddList.get(ddList.size() - i - 1).getT() * 1000.0d);
                sData[i] = TextUtils.isEmpty(ddList.get(ddList.size() - i - 1).getV()) ? "0" : ddList.get(ddList.size() - i - 1).getV();
            }
        }
        List<Series> lSeries = new ArrayList<>();
        lSeries.clear();
        Series series = new Series();
        if (isadd){
            String[] ycolor = {"#FF0000"} ;
            series.setColor(ycolor);
            AreaStyle areaStyle = new AreaStyle();
            areaStyle.setShow(false);
            series.setAreaStyle(areaStyle);
            series.setSensorName(otherName);
        }else {
            if (type == 0){
                series.setSensorName(mList.get(pos).getName());
            }else series.setSensorName(mList.get(pos2).getName());
        }
        series.setData(sData);
        Linedata linedata = new Linedata();
        if (isadd){
            linedata.setShow(false);
        }else {
            List<WarnLineData> warnLineDataList = new ArrayList<>();
            // The mark line list stays empty when the reference value is null or blank.
            if (ddRealTimeTable.getRef() != null && !"".equals(ddRealTimeTable.getRef())){
                WarnLineData warnLineData = new WarnLineData();
                warnLineData.setValue(ddRealTimeTable.getRef());
                warnLineDataList.add(warnLineData);
            }
            linedata.setData(warnLineDataList);
        }
        series.setMarkLine(linedata);

        // Only the panel's own series replaces the saved series and labels, so an overlay never
        // becomes the base for a later overlay.
        if (!isadd){
            if (type == 0){
                ser1 = series;
                xtime = xList;
            }else {
                ser2 = series;
                xtime2 = xList;
            }
            lSeries.add(series);
        }else {
            // The overlay is charted next to the saved own series, so that panel's today data must
            // have been charted first. The labels sent are the overlay's own, not the saved ones.
            if (type == 0){
                lSeries.add(ser1);
            }else {
                lSeries.add(ser2);
            }
            lSeries.add(series);
        }
        // After one panel's chart is updated, the other panel's chart is also sent its last
        // arguments again, if it has any.
        if (type == 0){
            try {
                sWeb = gson.toJson(xList) + "," + gson.toJson(lSeries);
                wb_pic.loadUrl("javascript:loadData(" + sWeb + ")");
                if (sWeb2 != null && !"".equals(sWeb2)){
                    wb_pic2.loadUrl("javascript:loadData(" + sWeb2 + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                sWeb2 = gson.toJson(xList) + "," + gson.toJson(lSeries);
                wb_pic2.loadUrl("javascript:loadData(" + sWeb2 + ")");
                if (sWeb != null && !"".equals(sWeb)){
                    wb_pic.loadUrl("javascript:loadData(" + sWeb + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the panel's chart from saved state, without a request. With isdel true it sends only
     * the saved own series and so drops any overlay. With isdel false it adds a red flat line
     * named otherName; every point is the text currently in that panel's today-average view.
     */
    private void dealPicAddDel(int type,boolean isdel){
        // The saved labels must exist, because their length sets the number of points in the
        // average line.
        String[] sData,xList = type == 0 ? xtime : xtime2;
        List<Series> lSeries = new ArrayList<>();
        lSeries.clear();
        if (isdel){
            if (type == 0){
                lSeries.add(ser1);
                xList = xtime;
            }else {
                lSeries.add(ser2);
                xList = xtime2;
            }
        }else {
            // Example: three saved labels and an average showing "12.5" give the data
            // ["12.5","12.5","12.5"].
            sData = new String[xList.length];
            for (int i = 0; i < xList.length; i++){
                if (type == 0){
                    sData[i] = tv_to_average.getText().toString();
                }else sData[i] = tv_to_average2.getText().toString();
            }
            Series series = new Series();
            series.setData(sData);
            String[] ycolor = {"#FF0000"} ;
            series.setColor(ycolor);
            AreaStyle areaStyle = new AreaStyle();
            areaStyle.setShow(false);
            series.setAreaStyle(areaStyle);
            Linedata linedata = new Linedata();
            linedata.setShow(false);
            series.setMarkLine(linedata);
            series.setSensorName(otherName);
            if (type == 0){
                lSeries.add(ser1);
            }else {
                lSeries.add(ser2);
            }
            lSeries.add(series);
        }
        if (type == 0){
            try {
                sWeb = gson.toJson(xList) + "," + gson.toJson(lSeries);
                wb_pic.loadUrl("javascript:loadData(" + sWeb + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                sWeb2 = gson.toJson(xList) + "," + gson.toJson(lSeries);
                wb_pic2.loadUrl("javascript:loadData(" + sWeb2 + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the request held in httpHandler, if there is one, and releases both WebViews before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (httpHandler != null){
            httpHandler.cancel();
        }
        wb_pic.destroy();
        wb_pic2.destroy();
        super.onDestroy();
    }

    /**
     * Builds the add-on menu for panel type, with four actions: yesterday's curve, a flat average
     * line, another station's sensor, or removal of the overlay.
     */
    public void showAddOnDialog(final int type){
        LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(
                R.layout.item_dd_rl_dialog, null);
        TextView tv_yes = (TextView) ll.findViewById(R.id.tv_yes);
        TextView tv_ave = (TextView) ll.findViewById(R.id.tv_ave);
        TextView tv_oth = (TextView) ll.findViewById(R.id.tv_oth);
        Button bt_del = (Button) ll.findViewById(R.id.bt_del);
        final Dialog dialog = new AlertDialog.Builder(getContext()).setView(ll).create();
        Window win = dialog.getWindow();
        // Panel 1's menu sits at the top left, 210 dp down; panel 2's sits at the bottom left.
        if (type == 0){
            win.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.y = common.dip2px(getContext(),210);
            win.setAttributes(lp);
        }else win.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // otherName is set before the request, so dealPicData can name the overlay with it
                // when the reply arrives.
                otherName = "昨日";
                getSnData(type,true,false);
                dialog.dismiss();
            }
        });
        tv_ave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otherName = "平均";
                dealPicAddDel(type,false);
                dialog.dismiss();
            }
        });
        tv_oth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the panel number is passed; onResume then looks for a chosen station and
                // sensor in the preferences.
                dialog.dismiss();
                Intent i = new Intent(getContext(),ScadaAddPicActivity.class);
                i.putExtra("type",type);
                startActivity(i);
            }
        });
        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealPicAddDel(type,true);
                dialog.dismiss();
            }
        });
        dialog.show();
        // After show(), the width is fixed at 120 dp and the height wraps the content.
        dialog.getWindow().setLayout(common.dip2px(getContext(),120), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * If ScadaStaId holds a value, that station, name and sensor are charted as an overlay on the
     * panel stored in Scadatype (panel 1 if the key is absent). All four keys are then removed and
     * committed, so the overlay is fetched only once. Otherwise the whole station is reloaded, but
     * only once a table has been shown; tableAdapter is still null before the first history reply.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pref.getString("ScadaStaId","") != null && !"".equals(pref.getString("ScadaStaId",""))){
            otherId = pref.getString("ScadaStaId","");
            otherName = pref.getString("ScadaStaName","");
            othersenId = pref.getString("ScadaStaSenId","");
            getSnData(pref.getInt("Scadatype",0),false,true);
            editor.remove("ScadaStaId");
            editor.remove("ScadaStaName");
            editor.remove("ScadaStaSenId");
            editor.remove("Scadatype");
            editor.commit();
        }else {
            if (tableAdapter != null){
                getData();
            }
        }
    }
}
