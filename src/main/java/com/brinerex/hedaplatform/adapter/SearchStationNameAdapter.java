/*
 * Lists SiteName entries as serial-number and name pairs in item_search_station_name rows, setting
 * both texts on every bind so recycled rows are overwritten.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ScadaData.SiteName;

import java.util.List;

public class SearchStationNameAdapter extends CommonAdapter<SiteName> {

	public SearchStationNameAdapter(Context context, List<SiteName> mList) {
		super(context, mList, R.layout.item_search_station_name);
	}

	@Override
	public void convert(ViewHolder holder, SiteName siteName, int position) {
		TextView tv_number = holder.getView(R.id.tv_number);
		TextView tv_name = holder.getView(R.id.tv_name);
		tv_number.setText(siteName.getSn());
		tv_name.setText(siteName.getName());
	}
}
