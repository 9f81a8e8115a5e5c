/*
 * Binds system notification rows. Each row shows the creation time converted by DateUtil, the
 * message text and an icon chosen from the message type and content. A row's time header is hidden
 * when its time matches the previous row's to the first 16 characters.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.unity.DateUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MessageSystemAdapter extends CommonAdapter<ReceiveMsg> {

	public MessageSystemAdapter(Context context, List<ReceiveMsg> list) {
		super(context, list, R.layout.item_message_system);
	}

	@Override
	public void convert(ViewHolder holder, ReceiveMsg receiveMsg, int position) {
		TextView tvTime = (TextView) holder.getView(R.id.tv_time);
		tvTime.setText(DateUtil.timeStamp2Date(receiveMsg.getCreated(), ""));
		tvTime.setVisibility(View.VISIBLE);
		TextView tvContent = (TextView) holder.getView(R.id.tv_content);
		tvContent.setText(receiveMsg.getMessage());
		// Both times are formatted the same way before they are compared, so the 16-character
		// prefix test applies to the displayed text.
		if (position > 0) {
			String pretime = DateUtil.timeStamp2Date(mList.get(position - 1)
					.getCreated(), "");
			String nowtime = DateUtil.timeStamp2Date(mList.get(position)
					.getCreated(), "");
			if (!"".equals(pretime)) {
				String pret = StringUtils.substring(pretime, 0, 16);
				if (nowtime.indexOf(pret) != -1) {
					tvTime.setVisibility(View.GONE);
				} else {
					tvTime.setVisibility(View.VISIBLE);
				}
			}
		}
		// Text messages get the group icon. Any other type gets message_police_on when its text
		// contains 恢复, and message_police otherwise.
		if ("Text".equals(receiveMsg.getType())) {
			((ImageView) holder.getView(R.id.iv_face_other))
					.setImageResource(R.drawable.group_heade_images);
		} else {
			if (receiveMsg.getMessage().indexOf("恢复") != -1) {
				((ImageView) holder.getView(R.id.iv_face_other))
						.setImageResource(R.drawable.message_police_on);
			} else {
				((ImageView) holder.getView(R.id.iv_face_other))
						.setImageResource(R.drawable.message_police);
			}
		}
	}
}
