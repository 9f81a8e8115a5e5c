/*
 * Lists VersionMsg entries as message rows with a fixed system icon. The created text is shown
 * as-is, with no date formatting. A row's time is hidden when it repeats the previous row's time
 * prefix.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.VersionMsg;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VersionSystemAdapter extends CommonAdapter<VersionMsg>{
	public VersionSystemAdapter(Context context, List<VersionMsg> messages) {
		super(context,messages, R.layout.item_message_system);
	}
	
	@Override
	public void convert(ViewHolder holder, VersionMsg SystemMessage, int position) {
		TextView timeview=holder.getView(R.id.tv_time);
		timeview.setText(SystemMessage.getCreated());
		// Reset to visible first because a recycled view may have been hidden, and the comparison
		// below only ever hides.
		timeview.setVisibility(View.VISIBLE);
		if(position>0){
			String pretime=mList.get(position-1).getCreated();
			String nowtime=mList.get(position).getCreated();
			// The first row skips the comparison and always shows its time; later rows need a
			// non-null created text for the substring and indexOf calls.
			if(!"".equals(pretime)){
				// The time is hidden when the first 16 characters of the previous time appear in
				// this one. Otherwise it stays visible.
				pretime= StringUtils.substring(pretime,0,16);
				if(nowtime.indexOf(pretime)!=-1){
					timeview.setVisibility(View.GONE);
				}
			}
		}
		TextView contentView = (TextView) holder.getView(R.id.tv_content);
		contentView.setText(SystemMessage.getMessage());
		ImageView imageView=holder.getView(R.id.iv_face_other);
		imageView.setImageResource(R.drawable.system_messages);
	}

}
