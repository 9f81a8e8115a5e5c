/*
 * Shows the station name of each PumpDataAll in the tv_title view of an item_stations row; no
 * other field of the item is bound.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.PumpDataAll;
import com.brinerex.hedaplatform.unity.Common;

import java.util.List;

public class SearchStationAdapter extends CommonAdapter<PumpDataAll> {

	private ImageView ivhisph;
	private ImageView ivmyph;
	private Common common=new Common();
	
	public SearchStationAdapter(Context mContext,List<PumpDataAll> msgEntities) {
		super(mContext,msgEntities, R.layout.item_stations);
	}
	
	@Override
	public void convert(ViewHolder holder, PumpDataAll pda, int position) {
		TextView tv_title = holder.getView(R.id.tv_title);
		// getStation() must not be null here, or the chained call throws a NullPointerException.
		tv_title.setText(pda.getStation().getName());
	}
	

}
