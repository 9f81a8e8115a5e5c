/*
 * Shows each string of the list, unchanged, in the tv_name view of an item_sift row, one row per
 * element.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;

import java.util.List;

public class StringAdapter extends CommonAdapter<String> {

	public StringAdapter(Context context, List<String> mList) {
		super(context, mList, R.layout.item_sift);
	}

	@Override
	public void convert(ViewHolder holder, String str, int position) {
		TextView txt = holder.getView(R.id.tv_name);
		txt.setText(str);
	}
}
