/*
 * Binds meter reading rows with serial number, name, last reading and last reading date.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.MeterRead;

import java.util.List;

public class MeterReadAdapter extends CommonAdapter<MeterRead> {

	public MeterReadAdapter(Context context, List<MeterRead> list) {
		super(context, list, R.layout.item_meter_read);
	}

	/**
	 * Fills the four text fields; the last reading is joined to an empty string so that setText
	 * receives text rather than a number.
	 */
	@Override
	public void convert(ViewHolder holder, MeterRead meterRead, int position) {
		((TextView) holder.getView(R.id.tv_num)).setText(meterRead.getSn());
		((TextView) holder.getView(R.id.tv_name)).setText(meterRead.getName());
		((TextView) holder.getView(R.id.tv_record)).setText(""
				+ meterRead.getLastReader());
		((TextView) holder.getView(R.id.tv_date)).setText(meterRead
				.getLastDate());
	}

}
