/*
 * Lists one point's real-time readings, each as an HH:mm time and a value. The value is coloured
 * against the reference string passed to the constructor.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ScadaData.DDRealTimeTableDetial;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 点对点实时表采集列表
 */
public class DDRTTabledapter extends CommonAdapter<DDRealTimeTableDetial> {

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    private String ref;

    public DDRTTabledapter(Context context, List<DDRealTimeTableDetial> datas,String Ref) {
        super(context, datas, R.layout.item_dd_rt_table);
        ref = Ref;
    }

    @Override
    public void convert(ViewHolder holder, DDRealTimeTableDetial data, int position) {

        TextView tv_time = (TextView) holder.getView(R.id.tv_time);
        TextView tv_value = (TextView) holder.getView(R.id.tv_value);

        // The original text size, in pixels, is stored in the view's tag on the first bind. A
        // recycled row that showed a long value can then restore it using COMPLEX_UNIT_PX.
        if (tv_value.getTag(R.id.tv_value) == null) {
            tv_value.setTag(R.id.tv_value, tv_value.getTextSize());
        }
        // A value longer than 9 characters, such as "12345.6789" with 10, drops to 7sp.
        if (data.getV() != null && data.getV().length() > 9){
            tv_value.setTextSize(TypedValue.COMPLEX_UNIT_SP ,7);
        } else {
            tv_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) tv_value.getTag(R.id.tv_value));
        }
        // getT() is treated as seconds and multiplied by 1000.0 to get the milliseconds that
        // SimpleDateFormat formats as a Number.
        tv_time.setText(sdf.format(data.getT() * 1000.0));
        // An empty value is displayed as "0", but the raw value goes to getTvColor, so an empty
        // value leaves the colour unchanged.
        tv_value.setText(TextUtils.isEmpty(data.getV())?"0":data.getV());
        getTvColor(tv_value,ref,data.getV());
    }

    /**
     * Both strings must parse as doubles or parseDouble throws NumberFormatException. Above the
     * reference gives scada_up and below gives scada_low; an equal value keeps the colour the view
     * already had.
     */
    private void getTvColor(TextView tv, String s1, String s2) {

        if (s1 != null && !"".equals(s1)){
            if (s2 != null && !"".equals(s2)){
                Double ref = Double.parseDouble(s1);
                Double value = Double.parseDouble(s2);
                if (value > ref){
                    tv.setTextColor(mContext.getResources().getColor(R.color.scada_up));
                }else if(value < ref ){
                    tv.setTextColor(mContext.getResources().getColor(R.color.scada_low));
                }
            }
        }

    }
}
