package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.TaskTopic;

import java.util.List;

/**
 * Task topic rows with date and description.
 */
public class TaskTopicAdapter extends CommonAdapter<TaskTopic> {

	public TaskTopicAdapter(Context context, List<TaskTopic> mList) {
		super(context, mList, R.layout.item_task_topic);
	}

	@Override
	public void convert(ViewHolder holder, TaskTopic entity, int position) {
		TextView date=holder.getView(R.id.tv_date);
		TextView des=holder.getView(R.id.tv_describe);
		// Unread topics get black date and description text.
		if(!entity.getRead()){
			date.setTextColor(Color.parseColor("#000000"));
			des.setTextColor(Color.parseColor("#000000"));
		}
		((TextView) holder.getView(R.id.tv_date)).setText(entity.getCreated());
		((TextView) holder.getView(R.id.tv_describe)).setText(entity.getMessage());
	}
}
