/*
 * Lists ShareTaskMsg entries as message rows with a fixed task icon. Each created timestamp is
 * formatted through DateUtil.timeStamp2Date. A row's time is hidden when the previous row's first
 * 16 formatted characters appear in it.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.brinerex.hedaplatform.unity.DateUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TaskShareListAdapter extends CommonAdapter<ShareTaskMsg>{
	public TaskShareListAdapter(Context context, List<ShareTaskMsg> mList) {
		super(context,mList, R.layout.item_message_system);
	}

	@Override
	public void convert(ViewHolder holder,ShareTaskMsg SystemMessage, int position) {
		TextView timeview=holder.getView(R.id.tv_time);
		timeview.setText(DateUtil.timeStamp2Date(SystemMessage.getCreated(),""));
		// Starts visible so the first row, and rows the comparison below does not hide, always
		// show their time.
		timeview.setVisibility(View.VISIBLE);
		TextView contentView = holder.getView(R.id.tv_content);
		contentView.setText(SystemMessage.getMsg());
		if(position>0){
			// mList is the inherited item list, and position - 1 is the row just above.
			String pretime=DateUtil.timeStamp2Date(mList.get(position-1).getCreated(),"");
			String nowtime=DateUtil.timeStamp2Date(mList.get(position).getCreated(),"");
			// When the previous time formats to an empty string, the check is skipped and the time
			// stays visible.
			if(!"".equals(pretime)){
				// StringUtils.substring clamps the end, so a previous time shorter than 16
				// characters is compared whole.
				pretime= StringUtils.substring(pretime,0,16);
				if(nowtime.indexOf(pretime)!=-1){
					timeview.setVisibility(View.GONE);
				}else{
					timeview.setVisibility(View.VISIBLE);
				}
			}
		}
		ImageView imageView=holder.getView(R.id.iv_face_other);
		imageView.setImageResource(R.drawable.icon_task);
	}

}
