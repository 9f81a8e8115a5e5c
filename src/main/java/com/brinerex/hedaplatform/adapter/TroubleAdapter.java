package com.brinerex.hedaplatform.adapter;

import android.content.Context;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.Trouble;

import java.util.List;

/**
 * Inflates item_trouble_main rows for each Trouble but binds no data, so every row shows the
 * layout's default content.
 */
public class TroubleAdapter extends CommonAdapter<Trouble> {

	public TroubleAdapter(Context context, List<Trouble> mList) {
		super(context, mList, R.layout.item_trouble_main);
	}

	@Override
	public void convert(ViewHolder holder, Trouble entity, int position) {
	}
}
