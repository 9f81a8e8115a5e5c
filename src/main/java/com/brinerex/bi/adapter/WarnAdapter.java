/*
 * Adapter that inflates item_warn_bi rows for a list of WarnItem objects through CommonAdapter;
 * convert binds no fields, so every row shows only what the layout itself contains.
 */
package com.brinerex.bi.adapter;

import android.content.Context;

import com.brinerex.bi.model.WarnItem;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.CommonAdapter;
import com.brinerex.hedaplatform.adapter.ViewHolder;

import java.util.List;

/**
 * 警告适配器
 */
public class WarnAdapter extends CommonAdapter<WarnItem> {

	public WarnAdapter(Context context, List<WarnItem> list) {
		super(context, list, R.layout.item_warn_bi);
	}

	@Override
	public void convert(ViewHolder holder, WarnItem bean, int position) {
	}
	
}
