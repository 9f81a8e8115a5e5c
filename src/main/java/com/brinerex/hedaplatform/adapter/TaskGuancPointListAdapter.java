/*
 * Renders GuanCPointItem entries in item_task_point_xj rows. An item with a null id shows the
 * ll_nothing placeholder. Any other item shows a two-digit order number and its name, with the
 * object and type views hidden.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.GuanCPointItem;

import java.util.List;

public class TaskGuancPointListAdapter extends CommonAdapter<GuanCPointItem> {

	public TaskGuancPointListAdapter(Context context, List<GuanCPointItem> mList) {
		super(context, mList, R.layout.item_task_point_xj);
	}

	@Override
	public void convert(ViewHolder holder, GuanCPointItem entity, int position) {
		LinearLayout ll_nothing = holder.getView(R.id.ll_nothing);
		LinearLayout ll_context = holder.getView(R.id.ll_context);
		// Both layouts are switched on every bind because a recycled row may come from the other
		// case.
		if (entity.get_id() == null) {
			ll_nothing.setVisibility(View.VISIBLE);
			ll_context.setVisibility(View.GONE);
		} else {
			ll_nothing.setVisibility(View.GONE);
			ll_context.setVisibility(View.VISIBLE);
			TextView tv_order = holder.getView(R.id.tv_order);
			TextView tv_name = holder.getView(R.id.tv_name);
			ImageView iv_type = holder.getView(R.id.iv_type);
			//gone object颜色标示图标和名称
			LinearLayout ll_O = holder.getView(R.id.ll_object);
			ll_O.setVisibility(View.GONE);
			iv_type.setVisibility(View.GONE);


			// Pads single-digit numbers: position 0 gives "01", position 8 gives "09", position 9
			// gives "10".
			if ((position + 1) <= 9) {
				tv_order.setText("0" + (position + 1));
			} else {
				tv_order.setText((position + 1) + "");
			}
				tv_name.setText(entity.getNm());
		}
	}
}
