/*
 * Binds message rows with title, content and a short date.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends CommonAdapter<Message> {
	/**
	 * One formatter serves every row of this adapter; the MM/dd pattern drops the year and the
	 * time of day.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

	public MessageAdapter(Context context, List<Message> list) {
		super(context, list, R.layout.item_message);
	}

	@Override
	public void convert(ViewHolder holder, Message message, int position) {
		TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
		tvTitle.setText(message.getTitle());
		TextView tvContent = (TextView) holder.getView(R.id.tv_content);
		tvContent.setText(message.getContent());
		TextView tvDate = (TextView) holder.getView(R.id.tv_date);
		// The Date constructor reads getTime as milliseconds since the epoch.
		tvDate.setText(sdf.format(new Date(message.getTime())));
	}
}
