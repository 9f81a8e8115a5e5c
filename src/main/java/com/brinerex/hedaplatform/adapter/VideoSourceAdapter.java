/*
 * Shows each VideoInfo's title, with a camera label numbered from its list position.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.VideoInfo;

import java.util.List;

/**
 * 视频源列表适配器
 */
public class VideoSourceAdapter extends CommonAdapter<VideoInfo> {

    public VideoSourceAdapter(Context context, List<VideoInfo> mList) {
        super(context, mList, R.layout.item_video_source);
    }

    @Override
    public void convert(ViewHolder holder, VideoInfo info, int position) {
        TextView tv_name = holder.getView(R.id.tv_name);
        tv_name.setText(info.getTitle());
        TextView tv_number = holder.getView(R.id.tv_number);
        String number;
        // Positions 0 to 8 get a leading zero: position 0 gives "Camera 01" and position 8 gives
        // "Camera 09". Position 9 gives "Camera 10" and position 99 gives "Camera 100".
        if (position <= 8) {
            number = "Camera 0" + (position + 1);
        } else {
            number = "Camera " + (position + 1);
        }
        tv_number.setText(number);
    }
}
