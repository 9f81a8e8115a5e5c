/*
 * Binds each WaterWriterTopic to an item_water_writer_topic row, showing its type, number, name
 * and date as text.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.WaterWriterTopic;

import java.util.List;

public class WaterWriterTopicAdapter extends CommonAdapter<WaterWriterTopic> {

    public WaterWriterTopicAdapter(Context context, List<WaterWriterTopic> datas) {
        super(context, datas, R.layout.item_water_writer_topic);
    }

    @Override
    public void convert(ViewHolder holder, WaterWriterTopic waterWriterTopic, int position) {
        TextView tvStyle = (TextView) holder.getView(R.id.tv_style);
        TextView tvNo = (TextView) holder.getView(R.id.tv_no);
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        TextView tvTime = (TextView) holder.getView(R.id.tv_time);


        tvStyle.setText(waterWriterTopic.getTp());
        // Appending an empty string turns the number into text, so setText treats it as characters
        // and not as a resource id.
        tvNo.setText(waterWriterTopic.getNumber() + "");
        tvName.setText(waterWriterTopic.getNm());
        tvTime.setText(waterWriterTopic.getDate());

    }

}
