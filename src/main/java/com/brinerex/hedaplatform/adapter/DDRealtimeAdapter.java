/*
 * Binds one card per measured point. It shows the current value and today's and yesterday's max,
 * min, rate and average. A button with the point's name toggles a drop-down of names, and a close
 * icon toggles a data list. A WebView is set up with JavaScript and DOM storage. The current value
 * and every max and min are coloured against the point's ref by getTvColor. The names and list2
 * come from the constructor, and a drop-down position is used as an index into list2.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ScadaData.DDRealtimeData;
import com.brinerex.hedaplatform.model.ScadaData.DDRealtimeDetial;

import java.util.ArrayList;
import java.util.List;

/**
 * 点对点实时
 */
public class DDRealtimeAdapter extends CommonAdapter<DDRealtimeData> {

    /**
     * Item positions in the drop-down index list2, so names and list2 need the same order and
     * length.
     */
    String[] names ;
    List<DDRealtimeData> list2 = new ArrayList<>();
    public DDRealtimeAdapter(Context context, List<DDRealtimeData> datas,List<DDRealtimeData> list,String[] snName) {
        super(context, datas, R.layout.item_dd_realtime);
        list2 = list;
        names = snName;
    }

    @Override
    public void convert(ViewHolder holder,final DDRealtimeData data, int position) {
        TextView tv_data_now = (TextView) holder.getView(R.id.tv_data_now);
        TextView tv_unit = (TextView) holder.getView(R.id.tv_unit);
        TextView tv_to_top = (TextView) holder.getView(R.id.tv_to_top);
        TextView tv_ye_top = (TextView) holder.getView(R.id.tv_ye_top);
        TextView tv_to_amplitude = (TextView) holder.getView(R.id.tv_to_amplitude);
        TextView tv_ye_amplitude = (TextView) holder.getView(R.id.tv_ye_amplitude);
        TextView tv_to_low = (TextView) holder.getView(R.id.tv_to_low);
        TextView tv_ye_low = (TextView) holder.getView(R.id.tv_ye_low);
        TextView tv_to_average = (TextView) holder.getView(R.id.tv_to_average);
        TextView tv_ye_average = (TextView) holder.getView(R.id.tv_ye_average);
        final Button bt_type = (Button) holder.getView(R.id.bt_type);

        final ListView lv_type = (ListView) holder.getView(R.id.lv_type);
        // A fresh ArrayAdapter over the same names is attached to the drop-down on every bind.
        ArrayAdapter adapter = new ArrayAdapter<>(mContext,R.layout.item_textview,names);
        lv_type.setAdapter(adapter);
        lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DDRealtimeData data = list2.get(position);
            }
        });
        DDRealtimeDetial yest = data.getYesterday();
        DDRealtimeDetial toda = data.getToday();

        // One ref serves every colour comparison on this card.
        String Ref = data.getRef();
        String Value = data.getValue();
        tv_data_now.setText(Value);
        // Value and Ref must both be numeric when non-empty, or getTvColor throws.
        getTvColor(tv_data_now,Ref,Value);
        tv_unit.setText(data.getUnit());
        bt_type.setText(data.getName());
        // When today's or yesterday's detail is null, those fields are left as they were, which on
        // a recycled row means the previous card's text.
        if(toda!=null) {
            tv_to_top.setText(toda.getMax());
            getTvColor(tv_to_top,Ref,toda.getMax());
            tv_to_low.setText(toda.getMin());
            getTvColor(tv_to_low,Ref,toda.getMin());
            tv_to_amplitude.setText(toda.getRate());
            // Rate and average are shown without colouring.
            tv_to_average.setText(toda.getAvg());
        }

        if (yest!=null) {
            tv_ye_top.setText(yest.getMax());
            getTvColor(tv_ye_top,Ref,yest.getMax());

            tv_ye_low.setText(yest.getMin());
            getTvColor(tv_ye_low,Ref,yest.getMin());
            tv_ye_amplitude.setText(yest.getRate());
            tv_ye_average.setText(yest.getAvg());
        }


        final ImageView iv_close = (ImageView) holder.getView(R.id.iv_close);

        final WebView wb_pic = (WebView) holder.getView(R.id.wb_pic);

        final ListView ll_data = (ListView) holder.getView(R.id.ll_data);

        // The settings are reapplied to the WebView on every bind.
        WebSettings webSettings = wb_pic.getSettings();
        // 开启javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // 开启localStorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        wb_pic.setVerticalScrollBarEnabled(false);
        // Setting a WebViewClient keeps link loads inside this WebView; the super call returns
        // false, so each URL loads normally.
        wb_pic.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        wb_pic.loadUrl("http:www.baidu.com");


        // Only GONE counts as closed: it shows the list with the open icon. Any other state hides
        // it with the indent icon.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_data.getVisibility() == View.GONE) {
                    iv_close.setImageResource(R.drawable.icon_scada_open);
                    ll_data.setVisibility(View.VISIBLE);
                } else {
                    iv_close.setImageResource(R.drawable.icon_scada_indent);
                    ll_data.setVisibility(View.GONE);
                }
            }
        });
        bt_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only VISIBLE counts as open, so an INVISIBLE drop-down is shown on the next tap.
                if (lv_type.getVisibility() == View.VISIBLE) {
                    lv_type.setVisibility(View.GONE);
                } else {
                    lv_type.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both strings must parse as doubles or parseDouble throws. A value above ref gives scada_up
     * and below gives scada_low; equality keeps the current colour. For example, ref "5" and value
     * "7.2" give scada_up.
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
