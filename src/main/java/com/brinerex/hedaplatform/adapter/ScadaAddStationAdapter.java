/*
 * Binds each SiteName to an item_add_station row showing its serial number and name, plus a check
 * icon chosen from the item's checked flag.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ScadaData.SiteName;

import java.util.List;

public class ScadaAddStationAdapter extends CommonAdapter<SiteName> {

	public ScadaAddStationAdapter(Context context, List<SiteName> mList) {
		super(context, mList, R.layout.item_add_station);
	}

	@Override
	public void convert(ViewHolder holder, SiteName siteName, int position) {
		TextView tv_number = holder.getView(R.id.tv_number);
		TextView tv_name = holder.getView(R.id.tv_name);
		ImageView iv_check = holder.getView(R.id.iv_check);
		tv_number.setText(siteName.getSn());
		tv_name.setText(siteName.getName());
		// Setting the icon in both branches keeps a recycled row from showing the previous item's
		// selection.
		if (siteName.ischecked()) {
			iv_check.setImageResource(R.drawable.tg_cont_select_down);
		} else {
			iv_check.setImageResource(R.drawable.tg_cont_select_up);
		}
	}
}
