/*
 * Shows a read-only list of cameras parsed with Gson from the "info" extra. There is nothing to
 * reload from, so pull-to-refresh is turned off. A null extra or one that fails to parse leaves
 * list null, and the adapter then gets an empty list, so the screen opens with no rows instead of
 * failing.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.VideoSourceAdapter;
import com.brinerex.hedaplatform.model.VideoInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Video sources (menu code "camera"): the cameras in the menu entry's payload, extra "info" =
 * the JSON array written between the braces of its Val, listed with VideoSourceAdapter.
 */
public class VideoSourceActivity extends BaseActivity {
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system);
        ViewUtils.inject(this);
        tvHeaderTitle.setText(R.string.scr_video);
        lvMessage.setMode(PullToRefreshBase.Mode.DISABLED);
        // Stays null if the extra is missing or parsing throws; the check at setAdapter covers
        // both cases.
        List<VideoInfo> list = null;
        try {
            list = new Gson().fromJson(getIntent().getStringExtra("info"), new TypeToken<List<VideoInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is set once and never updated, since the data is fixed for the life of the
        // screen.
        lvMessage.setAdapter(new VideoSourceAdapter(this, list != null ? list : new ArrayList<VideoInfo>()));
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        finish();
    }
}
