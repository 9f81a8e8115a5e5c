/*
 * Renders each alarm as a list row showing confirmation state, level icons, value against
 * reference and time, and lets one row at a time expand into a detail panel. The panel is inflated
 * once in the constructor and moved into whichever row is expanded. Checking a row's switch sets
 * currentWarn, and initView uses it to post a request for past alarms (confirmed alarms only) and
 * one for today's hourly sensor values. Replies fill a simple text list and push chart data into
 * the WebView through a JavaScript call. Both requests share one progress dialog.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.model.LineForjson.Series;
import com.brinerex.hedaplatform.model.LineForjson.WarnLineData;
import com.brinerex.hedaplatform.model.ScadaData.Alarm;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.view.CustomProgressDialog;
import com.brinerex.hedaplatform.view.XListViewScrollIsGroup;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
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
 * Rows come from CommonAdapter with item_warn_common, while the fields injected below belong to
 * the detail panel, not to the rows.
 */
public class WarnCommonAdapter extends CommonAdapter<Alarm> {
    @ViewInject(R.id.tv_Unit)
    private TextView tv_Unit;
    @ViewInject(R.id.tv_Vals)
    private TextView tv_Vals;
    @ViewInject(R.id.rb_bjqx)
    private RadioButton rb_bjqr;
    @ViewInject(R.id.rb_bjqx)
    private RadioButton rb_bjqx;
    @ViewInject(R.id.rgp_container)
    private RadioGroup rgp_container;
    @ViewInject(R.id.web_detail)
    private WebView web_detail;
    @ViewInject(R.id.lv_warn)
    private XListViewScrollIsGroup lv_warn;
    @ViewInject(R.id.tv_js)
    private TextView tv_js ;
    private Common common = new Common() ;
    private Gson gson = new Gson() ;
    /**
     * Container of the expanded row, emptied when a switch change is accepted so the shared panel
     * is detached from it.
     */
    private LinearLayout currentLinearLayout = null ;
    /**
     * Alarm whose expansion was last accepted by a switch listener; initView reads its station id,
     * object id and type name.
     */
    private Alarm currentWarn = null ;
    private SharedPreferences pref ;
    /**
     * Inflated once and re-parented into the expanded row's container, so only that row can hold
     * it.
     */
    private View warnButtom ;
    /**
     * Kept with hisHandler so initView can cancel both requests before starting new ones.
     */
    private HttpHandler<String> httpHandler = null;
    private HttpHandler<String> hisHandler = null;
    private ArrayAdapter adapter ;
    /**
     * Backing list of the past-alarm ArrayAdapter; it is cleared and refilled in place so the
     * adapter sees the changes after notifyDataSetChanged.
     */
    private List<String> warns = new ArrayList<String>()  ;
    private CustomProgressDialog progressDialog = null;
    /**
     * Same list object the adapter was built with; the station-name click builds the station list
     * for the detail screen from it.
     */
    private List<Alarm> tempList ;
    public WarnCommonAdapter(Context context, List<Alarm> datas) {
        super(context, datas, R.layout.item_warn_common);
        tempList = datas ;
        LayoutInflater mInflater = LayoutInflater.from(context);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        warnButtom =  mInflater.inflate(R.layout.fragment_warn_buttom,null,false);
        // Injection must run before the listener and WebView setup below, since those fields stay
        // null until ViewUtils fills them from warnButtom.
        ViewUtils.inject(this ,warnButtom);
        rgp_container.setOnCheckedChangeListener(changeL);
        web_detail.getSettings().setDefaultTextEncodingName("utf-8") ;
        web_detail.getSettings().setJavaScriptEnabled(true) ;
        // The chart page loaded here defines the loadData function that getSensorHis later calls
        // with the series data.
        web_detail.loadUrl("file:///android_asset/sline/realline.html");
        adapter = new ArrayAdapter<String>(mContext, R.layout.item_list_simple,warns);
        lv_warn.setAdapter(adapter);


    }
    /**
     * One dialog is shared by both requests; it is created only when none exists, so a second
     * start just calls show on the same dialog.
     */
    public void startProgressDialog(String msg){
        if(progressDialog == null){
            progressDialog = new CustomProgressDialog(mContext, msg);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
    }

    /**
     * 销毁弹出框
     */
    public void stopProgressDialog(){
        // Dropping the reference makes the next start create a new dialog; whichever reply arrives
        // first closes it for both requests.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Row views may be recycled, so every view whose content or visibility depends on the alarm is
     * set or reset here, and the listeners are attached again on each bind.
     */
    @Override
    public void convert(ViewHolder holder, final Alarm warn , final int position) {
        TextView tv_flag = (TextView) holder.getView(R.id.tv_flag);
        TextView tv_typeName = (TextView) holder.getView(R.id.tv_typeName);
        TextView tv_text = (TextView) holder.getView(R.id.tv_text);
        final TextView tv_station_name = (TextView) holder.getView(R.id.tv_station_name);
        TextView tv_time = (TextView) holder.getView(R.id.tv_time);
        TextView tv_val = (TextView) holder.getView(R.id.tv_val);
        TextView tv_unit = (TextView) holder.getView(R.id.tv_unit);
        TextView tv_p = (TextView) holder.getView(R.id.tv_p);
        TextView tv_unit_r= (TextView) holder.getView(R.id.tv_unit_r);
        TextView tv_ref = (TextView) holder.getView(R.id.tv_ref);
        ImageView iv_state = (ImageView) holder.getView(R.id.iv_state);
        ImageView iv_one = (ImageView) holder.getView(R.id.iv_one);
        ImageView iv_two = (ImageView) holder.getView(R.id.iv_two);
        ImageView iv_three = (ImageView) holder.getView(R.id.iv_three);
        ImageView img_alarm = (ImageView) holder.getView(R.id.img_alarm);
        TextView tv_bjz = (TextView) holder.getView(R.id.tv_bjz);
        TextView tv_ckz = (TextView) holder.getView(R.id.tv_ckz);
        RelativeLayout rl_main = (RelativeLayout) holder.getView(R.id.rl_main);
        final CheckBox switch_tab = (CheckBox) holder.getView(R.id.switch_tab);
        LinearLayout ll_web = (LinearLayout) holder.getView(R.id.ll_web);
        View  v_middleline =  holder.getView(R.id.v_middleline);

        // Confirmed 0 gets the unconfirmed icon; any other value gets the confirmed one.
        if (warn.Confirmed==0){
            iv_state.setImageResource(R.drawable.ico_unok);
        }else {
            iv_state.setImageResource(R.drawable.ico_ok);
        }
        // All three level icons are reset first, then the switch lights the first Level of them:
        // Level 2 lights one and two, and levels outside 1 to 3 leave all three off.
        iv_one.setImageResource(R.drawable.ico_warn_no);
        iv_two.setImageResource(R.drawable.ico_warn_no);
        iv_three.setImageResource(R.drawable.ico_warn_no);
        try {
            // If the background is not a GradientDrawable or csColor does not parse as a color,
            // the exception is logged and the background keeps its previous color.
            GradientDrawable myGrad = (GradientDrawable)img_alarm.getBackground();
            myGrad.setColor(Color.parseColor(warn.csColor));
        }catch (Exception ec){
            ec.printStackTrace();
        }

        holder.setImageByUrl(mContext,R.id.img_alarm, common.getScadaUrl(warn.icon, mContext), R.drawable.ll);
        switch (warn.Level){
            case 1:
                iv_one.setImageResource(R.drawable.ico_warn);
                break;
            case 2:
                iv_one.setImageResource(R.drawable.ico_warn);
                 iv_two.setImageResource(R.drawable.ico_warn);
                break;
            case 3:
                iv_one.setImageResource(R.drawable.ico_warn);
                iv_two.setImageResource(R.drawable.ico_warn);
                iv_three.setImageResource(R.drawable.ico_warn);
                break;
            default:
                break;
        }

        tv_typeName.setText(warn.typeName);
        tv_text.setText(warn.text);
        tv_station_name.setText(warn.stationName);
        // The color is applied only when present; otherwise the texts keep whatever color the view
        // already has.
        if (warn.color!=null&&warn.color.length()>0){
            tv_val.setTextColor(Color.parseColor(warn.color));
            tv_p.setTextColor(Color.parseColor(warn.color));
            tv_flag.setTextColor(Color.parseColor(warn.color));
            tv_ref.setTextColor(Color.parseColor(warn.color));
        }
        // For infoType 1, info holds a Gson LinkedTreeMap with changed, Value, Ref and Unit
        // entries; for infoType 2 it holds changed and state.
        if (warn.infoType==1){
            // substring(5,16) keeps characters 5 to 15, so a time written as yyyy-MM-dd HH:mm:ss
            // shows as MM-dd HH:mm.
            tv_time.setText(((LinkedTreeMap) warn.info).get("changed").toString().substring(5,16));
            tv_val.setText(((LinkedTreeMap)warn.info).get("Value").toString());
            // Views hidden by the infoType 2 branch or by the catch below are shown again, since
            // this row may have been bound to another alarm before.
            tv_ckz.setVisibility(View.VISIBLE);
            tv_val.setVisibility(View.VISIBLE);
            tv_ref.setVisibility(View.VISIBLE);
            tv_bjz.setText("报警值:");
            tv_p.setVisibility(View.VISIBLE);
            tv_flag.setVisibility(View.VISIBLE);
            tv_unit.setVisibility(View.VISIBLE);
            tv_unit_r.setVisibility(View.VISIBLE);
            String refS = ((LinkedTreeMap)warn.info).get("Ref").toString();
            try {
                double value = Double.parseDouble(((LinkedTreeMap)warn.info).get("Value").toString()) ;
                double ref = Double.parseDouble(((LinkedTreeMap)warn.info).get("Ref").toString())  ;
                // Ref is truncated, not rounded, to at most two decimals: for 12.3456 the point is
                // at 2, len is cut to 5, and the text is 12.34; a value without a point is shown
                // whole.
                int point = refS.indexOf(".") ;
                int len = refS.length() ;
                String text ;
                if (point > 0){
                    if (point+3 < len ) len = point+3 ;
                    text = refS.substring(0,len);
                }else {
                    text = refS ;
                }
                tv_ref.setText(text);
                // The deviation is truncated toward zero and then made positive: value 115 with
                // ref 100 gives 15%, and value 85 gives 15% too; a zero reference hides the
                // percentage because the ratio is undefined.
                if (ref != 0) {
                    int p = Math.abs((int)((value - ref)/ref*100));
                    tv_p.setText(String.format("%d%%",p));
                } else {
                    tv_p.setVisibility(View.GONE);
                }
                // arrow direction follows the sign of the deviation, not its absolute value
                if (value - ref > 0){
                    // Only a strictly positive difference gets the up arrow, so a value equal to
                    // the reference shows the down arrow.
                    tv_flag.setText(mContext.getString(R.string.up_arrow_one));
                }else {
                    tv_flag.setText(mContext.getString(R.string.down_arrow_one));
                }
                tv_unit_r.setText(((LinkedTreeMap)warn.info).get("Unit").toString());
                tv_unit.setText(((LinkedTreeMap)warn.info).get("Unit").toString());
            }catch (Exception ec){
                // Reached when Value or Ref does not parse as a number or Unit is missing; unit,
                // percentage and arrow are hidden and Ref is shown as received.
                tv_unit_r.setVisibility(View.GONE);
                tv_unit.setVisibility(View.GONE);
                tv_p.setVisibility(View.GONE);
                tv_flag.setVisibility(View.GONE);
                tv_ref.setText(refS);
            }
        }else if (warn.infoType ==2) {
            // State alarms show no numbers: every value-related view is hidden, and the label
            // shows the state text instead.
            tv_p.setVisibility(View.GONE);
            tv_flag.setVisibility(View.GONE);
            tv_unit.setVisibility(View.GONE);
            tv_unit_r.setVisibility(View.GONE);
            tv_ckz.setVisibility(View.GONE);
            tv_val.setVisibility(View.GONE);
            tv_ref.setVisibility(View.GONE);
            tv_bjz.setText(((LinkedTreeMap)warn.info).get("state").toString());
            tv_time.setText(((LinkedTreeMap)warn.info).get("changed").toString().substring(5,16));

        }
        try {

            rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row flips the switch, and the change is handled by the switch
                    // listener below.
                    switch_tab.setChecked(!warn.extend);
                }
            });
            tv_station_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each alarm's station id and name go into the list along with this row's
                    // position, so the detail screen receives the whole station list and the index
                    // of this row.
                    List<StationIdData> list = new ArrayList<StationIdData>();
                    for (Alarm alarm:tempList) {
                        StationIdData data = new StationIdData();
                        data.setStId(alarm.stationId);
                        data.setStName(alarm.stationName);
                        list.add(data);
                    }
                    Intent i = new Intent(mContext, ScadaDetailActivity.class);
                    i.putExtra("idList", (Serializable) list);
                    i.putExtra("posioton", position);
                    i.putExtra("source","warn");
                    mContext.startActivity(i);
                }
            });
            // The listener is attached before the setChecked call below, so restoring the switch
            // state can already trigger it.
            switch_tab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("info", "change extend:" + isChecked + " " + warn.stationName);
                    // Acts when a switch is checked, or unchecked on the current alarm; unchecking
                    // another row does nothing. It clears extend on every alarm so at most one
                    // stays expanded, empties the old container to detach the panel, and rebinds
                    // all rows.
                    if (isChecked || currentWarn == warn) {
                        for (Alarm warnRespone:mList) {
                            warnRespone.extend = false ;
                        }
                        warn.extend = isChecked;
                        currentWarn = warn;
                        if (currentLinearLayout != null) {
                            currentLinearLayout.removeAllViews();
                        }
                        notifyDataSetChanged();

                    }
                }
            });
            // A CheckBox calls its listener only when its state actually changes, so this runs the
            // listener only when the recycled switch differs from warn.extend.
            switch_tab.setChecked(warn.extend);
            if (warn.extend) {
                currentLinearLayout = ll_web;
                ll_web.setVisibility(View.VISIBLE);
                v_middleline.setVisibility(View.VISIBLE);
                // The panel is moved in and its data reloaded only when the container is empty, so
                // rebinding an already expanded row does not fetch again.
                if (ll_web.getChildCount() == 0) {
                    // A view can have only one parent, so the panel is removed from the row it was
                    // last shown in before it is added here.
                    if (warnButtom.getParent() != null) {
                        ((ViewGroup) warnButtom.getParent()).removeView(warnButtom);
                    }
                    ll_web.addView(warnButtom);
                    initView() ;
                }

                Log.i("info", "extend:" + position);
            } else {
                ll_web.setVisibility(View.GONE);
                v_middleline.setVisibility(View.GONE);
                // Collapsed rows drop their children, so a recycled container does not keep the
                // shared panel.
                ll_web.removeAllViews();

            }
        }catch (Exception ec){
            ec.printStackTrace();
        }
    }

    private void initView(){
        // Returns the panel to the rb_bjqx tab, cancels any pending requests and empties the
        // past-alarm list before fetching for currentWarn.
        rb_bjqx.setChecked(true);
        if (hisHandler != null) {
            hisHandler.cancel();
        }
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        warns.clear();
        adapter.notifyDataSetChanged();
        // Past alarms are requested only for confirmed alarms; for unconfirmed ones the list stays
        // empty.
        if (currentWarn.Confirmed!=0) {
            getHisAlarms(currentWarn.stationId,currentWarn.oid);
        }

        getSensorHis(currentWarn.stationId,currentWarn.oid,currentWarn.typeName);
    }

    /**
     * Posts the token, server address, station id, confirm true, Size 1 and a one-element sids
     * array, then lists each Response entry as its ut and reason joined by a space.
     */
    private void getHisAlarms(String stid,String ObjId ){
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            JSONArray array = new JSONArray();
            array.put(ObjId);
            String myString = new JSONStringer().object().key("Token").value(AppSettings.getAppSetting(mContext).TOKEN.get())
                    .key("Doman").value(AppSettings.getAppSetting(mContext).SERVER_ADDRESS.get()).key("stid").value(stid).key("confirm").value(true)
                    .key("Size").value(1).key("sids").value(array)
                    .endObject().toString();
            // Removes every backslash and any quote directly before an opening bracket or after a
            // closing bracket in the serialized body before it is sent as UTF-8.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            // The past alarms request's handler is kept in hisHandler.
            hisHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    common.getScadaUrl("/api/app/stationHisAlarms", mContext), params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data =  responseInfo.result ;
                            try {
                                JSONObject jsonObject = new JSONObject(data) ;
                                int code = jsonObject.optInt("Code");
                                // Code 0 fills the list, 99999 shows the server's Message as a
                                // toast, and any other code changes nothing.
                                if (code ==0){
                                    JSONArray dataArray = jsonObject.getJSONArray("Response");
                                     List<String>  warnLists = new ArrayList<String>();
                                    // The list is cleared before filling, so a reply replaces the
                                    // entries rather than adding to them.
                                    warns.clear();
                                    for (int i=0;i<dataArray.length();i++){
                                        JSONObject jo = (JSONObject) dataArray.get(i);
                                        warns.add(jo.optString("ut")+" "+jo.optString("reason"));
                                    }
                                   adapter.notifyDataSetChanged();

                                }else if (code ==99999){
                                    T.showShort(mContext,jsonObject.optString("Message"));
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
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            stopProgressDialog();
                            T.showShort(mContext, mContext.getResources().getString(R.string.network_error));

                        }
                    });
        }catch (Exception ec){
            ec.printStackTrace();
        }

    }
    /**
     * Requests the object's values from the start of today to the start of tomorrow at 3600-second
     * intervals, up to 999 points, and draws them as one series with a red reference mark line.
     */
    private void getSensorHis(String stid,String ObjId,final String typeName) {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            JSONArray array = new JSONArray();
            array.put(ObjId);
            String myString = new JSONStringer().object().key("Token").value(AppSettings.getAppSetting(mContext).TOKEN.get())
                    .key("Doman").value(AppSettings.getAppSetting(mContext).SERVER_ADDRESS.get()).key("StationId").value(stid).key("Begin").value(DateUtil.getTodayMin())
                    .key("End").value(DateUtil.getTomorrowMin()).key("Interval").value(3600).key("Size").value(999).key("ObjIds").value(array)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    common.getScadaUrl("/api/app/sensorHis", mContext), params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    // Only the first Response element is read: its Vals supply the
                                    // points and its Ref the mark line value.
                                    JSONArray dataArray = jsonObject.getJSONArray("Response").getJSONObject(0).getJSONArray("Vals");
                                    String[] xTitle = new String[dataArray.length()];
                                    String[] xData = new String[dataArray.length()];
                                    List<Series> series = new ArrayList<Series>();
                                    List<Series> series_right = new ArrayList<Series>();
                                    Series serie = new Series();
                                    serie.setSensorName(typeName);
                                    // xData is given to the series while still empty; the loop
                                    // below writes into that same array, so the series holds the
                                    // values by the time it is serialized.
                                    serie.setData(xData);
                                    serie.getAreaStyle().setShow(false);//面积不显示
                                    serie.getMarkLine().setShow(true);//显示标线
                                    serie.getMarkLine().setIsAnimation(true);
                                    WarnLineData warnLineData = new WarnLineData();
                                    warnLineData.setColor("#e20101");
                                    warnLineData.setName("参考值");
                                    warnLineData.setValue(jsonObject.getJSONArray("Response").getJSONObject(0).getString("Ref"));
                                    serie.getMarkLine().getData().add(warnLineData);
                                    series.add(serie);
                                    JSONObject jo;

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        jo = (JSONObject) dataArray.get(i);

                                        // Each point's t timestamp becomes an HH:mm label, and its
                                        // v value is kept as a string.
                                        xTitle[i] = DateUtil.timeStamp2Date(jo.optString("t"), "HH:mm");
                                        xData[i] = jo.optString("v");
                                    }
                                    // Gson turns the labels and series into JSON literals that are
                                    // inserted as the two arguments of the page's loadData call.
                                    web_detail.loadUrl("javascript:loadData(" + gson.toJson(xTitle) + "," + gson.toJson(series) + ")");
                                }else if (code ==99999){
                                    T.showShort(mContext,jsonObject.optString("Message"));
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
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            stopProgressDialog();
                            T.showShort(mContext, mContext.getResources().getString(R.string.network_error));

                        }
                    });
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }
    /**
     * Switches the panel's flipper between its two pages, sliding right with showPrevious for
     * rb_bjqx and left with showNext for rb_bjqr.
     */
    private RadioGroup.OnCheckedChangeListener changeL = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId){
                case R.id.rb_bjqx:
                    filpper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in));
                    filpper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
                    filpper.showPrevious();
                    break;
                case R.id.rb_bjqr:
                    filpper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in));
                    filpper.setOutAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_left_out));
                    filpper.showNext();
                    break;
            }
        }
    } ;
    /**
     * Injected with the other panel views in the constructor; the listener above only reads it
     * when a tab changes, which is after injection.
     */
    @ViewInject(R.id.filpper)
    private ViewFlipper filpper ;
     /**
      * Treats lt as seconds since the epoch, multiplying by 1000 because Date takes milliseconds,
      * and formats it in the default time zone.
      */
     private String stampToDate(long lt) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(lt * 1000);
        res = simpleDateFormat.format(date);
        return res;
    }
}
