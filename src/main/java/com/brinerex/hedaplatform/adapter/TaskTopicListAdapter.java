/*
 * Binds XunjListItem entries to item_task_xj rows. An item with a null name shows only the
 * ll_nothing placeholder. Any other item shows begin time, name, serial number and a state label
 * whose text and color depend on the state code.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.XunjListItem;

import java.util.List;

public class TaskTopicListAdapter extends CommonAdapter<XunjListItem> {

	public TaskTopicListAdapter(Context context, List<XunjListItem> mList) {
		super(context, mList, R.layout.item_task_xj);
	}

	@Override
	public void convert(ViewHolder holder, XunjListItem entity, int position) {
		TextView tv_time = holder.getView(R.id.tv_create_time);
		TextView tv_type = holder.getView(R.id.tv_type);
		TextView tv_name = holder.getView(R.id.tv_name);
		TextView tv_no = holder.getView(R.id.tv_no);


		// A null name alone selects the placeholder, whatever the other fields hold.
		if (entity.getName()==null){
			LinearLayout ll_nothing = holder.getView(R.id.ll_nothing);
			LinearLayout ll_context = holder.getView(R.id.ll_context);
			ll_nothing.setVisibility(View.VISIBLE);
			ll_context.setVisibility(View.GONE);
		}else{
			holder.getView(R.id.ll_nothing).setVisibility(View.GONE);
			holder.getView(R.id.ll_context).setVisibility(View.VISIBLE);

			tv_time.setText(entity.getBegin());
			int type = entity.getState();
			tv_name.setText(entity.getName());
			tv_no.setText(entity.getSn());


			// States 0, 1 and 2 map to green, red and gray labels. Any other value leaves tv_type
			// with the text and color it already had, which on a recycled row belong to an earlier
			// item.
			if (type == 0) {
				tv_type.setTextColor(Color.GREEN);
				tv_type.setText(R.string.task_topic_pending);
			} else if (1 == type) {
				tv_type.setTextColor(Color.RED);
				tv_type.setText(R.string.task_topic_processing);
			} else if (2 == type) {
				tv_type.setTextColor(Color.rgb(163, 163, 163));
				tv_type.setText(R.string.task_topic_processed);
			}
		}

	}
}
