/*
 * Binds each Warn record to one item_warn list row: alarm name and type, station, formatted time,
 * current value, a type icon loaded from a remote image, and an optional reference value with the
 * percentage deviation from it. Switch alarms display text labels pulled from the Unit string
 * instead of raw numbers and units. The State is clamped to 0..2 and then picks both the state
 * text and its color.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.Warn.Warn;
import com.brinerex.hedaplatform.unity.Common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarnAdapter extends CommonAdapter<Warn> {

    private Common common = new Common();
    /**
     * Reassigned on every convert call, so these hold only the views of the row bound most
     * recently.
     */
    private TextView tv_flag,tv_alarmtype,tv_station_name,tv_time,tv_val,tv_unit,tv_p,tv_unit_r,tv_ref,tv_state,tv_ckz;
    public WarnAdapter(Context context, List<Warn> datas) {
        super(context, datas, R.layout.item_warn);
    }

    @Override
    public void convert(ViewHolder holder, Warn warn, int position) {
        tv_flag = (TextView) holder.getView(R.id.tv_flag);
        tv_alarmtype = (TextView) holder.getView(R.id.tv_alarmtype);
        tv_station_name = (TextView) holder.getView(R.id.tv_station_name);
        tv_time = (TextView) holder.getView(R.id.tv_time);
        tv_val = (TextView) holder.getView(R.id.tv_val);
        tv_unit = (TextView) holder.getView(R.id.tv_unit);
        tv_p = (TextView) holder.getView(R.id.tv_p);
        tv_unit_r = (TextView) holder.getView(R.id.tv_unit_r);
        tv_ref = (TextView) holder.getView(R.id.tv_ref);
        tv_state = (TextView) holder.getView(R.id.tv_state);
        tv_ckz = (TextView) holder.getView(R.id.tv_ckz);

        tv_alarmtype.setText(warn.Name + "\n" + warn.AlarmType);
        tv_station_name.setText(warn.Station.Name);
        tv_time.setText(stampToDate(warn.Time));

        // For switch alarms, Unit holds value-to-label pairs; with Val 1 and Unit "*1:开启", the
        // match "*1:开启" is stripped to "开启". An empty label shows when no pair matches.
        if("开关报警".equals(warn.AlarmType)){
            Pattern p = Pattern.compile("\\*" + warn.Val.toString() +":[一-龥]+");
            Matcher m = p.matcher(warn.Unit);
            if(m.find()){
                tv_val.setText(m.group().replaceAll("\\*" + warn.Val.toString()+":",""));
            }else{
                tv_val.setText("");
            }
        }else {
            tv_val.setText(warn.Val.toString());
        }

        // The icon URL is keyed by DTypeId, and icon_warn_default is passed for when that image is
        // unavailable.
        holder.setImageByUrl(mContext, R.id.img_alarm, "https://img.vendor.example/static/img/warn/" + warn.DTypeId + ".png",R.drawable.icon_warn_default);

        // Rows are recycled, so each branch sets every visibility explicitly rather than relying
        // on the state left by a previous item.
        if(warn.Ref == null){
            tv_ref.setVisibility(View.GONE);
            tv_p.setVisibility(View.GONE);
            tv_flag.setVisibility(View.GONE);
            tv_unit_r.setVisibility(View.GONE);
            tv_ckz.setVisibility(View.GONE);
        }else {
            tv_ref.setVisibility(View.VISIBLE);
            tv_p.setVisibility(View.VISIBLE);
            tv_flag.setVisibility(View.VISIBLE);
            tv_unit_r.setVisibility(View.VISIBLE);
            tv_ckz.setVisibility(View.VISIBLE);
            tv_ref.setText(warn.Ref.toString());
            // A zero reference hides the percentage and arrow, which also avoids dividing by zero
            // below.
            if(warn.Ref.doubleValue() == 0.0){
                tv_p.setVisibility(View.GONE);
                tv_flag.setVisibility(View.GONE);
            }else {
                tv_p.setVisibility(View.VISIBLE);
                tv_flag.setVisibility(View.VISIBLE);
                // Deviation relative to the reference: Val 120 and Ref 100 give 20, shown as an up
                // arrow and "20.00%". Val 80 gives -20, shown as a down arrow. Exactly 0 also
                // takes the down arrow.
                double p = ((warn.Val.doubleValue() - warn.Ref.doubleValue()) / warn.Ref.doubleValue()) * 100.0;
                if(p > 0){
                    tv_flag.setText(mContext.getString(R.string.up_arrow));
                }else{
                    tv_flag.setText(mContext.getString(R.string.down_arrow));
                }
                p = Math.abs(p);
                tv_p.setText(String.format("%.2f%%",p));
            }

            tv_unit_r.setText(warn.Unit);

            if("开关报警".equals(warn.AlarmType)){
                Pattern p = Pattern.compile("\\*" + warn.Ref.toString() +":[一-龥]+");
                Matcher m = p.matcher(warn.Unit);
                if(m.find()){
                    tv_ref.setText(m.group().replaceAll("\\*" + warn.Ref.toString()+":",""));
                }else{
                    tv_ref.setText("");
                }
            }else {
                tv_ref.setText(warn.Ref.toString());
            }

        }

        // This runs after the Ref branch and overrides the tv_unit_r visibility set there, so
        // switch alarms never show either unit.
        if("开关报警".equals(warn.AlarmType)){
            tv_unit.setVisibility(View.GONE);
            tv_unit_r.setVisibility(View.GONE);
        }else {
            tv_unit.setVisibility(View.VISIBLE);
            if(warn.Ref == null){
                tv_unit_r.setVisibility(View.GONE);
            }else {
                tv_unit_r.setVisibility(View.VISIBLE);
            }
        }

        tv_unit.setText(warn.Unit);

        // Out-of-range states fall back to 0 so the index into warn_state stays valid; this writes
        // back into the Warn object itself.
        if(warn.State > 2 || warn.State < 0){
            warn.State = 0;
        }
        tv_state.setText(mContext.getResources().getStringArray(R.array.warn_state)[warn.State]);
        switch (warn.State){
            case 0:
                tv_state.setTextColor(ContextCompat.getColorStateList(mContext, R.color.color_warn_0));
                break;
            case 1:
                tv_state.setTextColor(ContextCompat.getColorStateList(mContext, R.color.color_warn_1));
                break;
            case 2:
                tv_state.setTextColor(ContextCompat.getColorStateList(mContext, R.color.color_warn_2));
                break;
        }
    }

    // 时间戳转换成字符窜
    private String stampToDate(long lt){
        // lt is in seconds, so it is scaled to milliseconds for Date, and the result is formatted
        // in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(lt * 1000);
        String res = simpleDateFormat.format(date);
        return res;
    }
}
