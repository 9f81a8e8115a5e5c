/*
 * Shows each selected person's name in its own row, with a comma appended.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class CheckedpersonAdapter extends CommonAdapter<String> {
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

    public CheckedpersonAdapter(Context context, List<String> datas) {
        super(context, datas, R.layout.item_name);
    }

    @Override
    public void convert(ViewHolder holder, String person, int position) {
        TextView tvTitle = (TextView) holder.getView(R.id.tv_name);
        // The comma is added after every name, including the last one.
        tvTitle.setText(person + ",");
    }
}
