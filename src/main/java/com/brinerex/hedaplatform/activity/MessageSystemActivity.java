/*
 * Lists the system messages of one event for the stored phone and cid, ordered by Created, and
 * clears each row's unread count while loading. The database is read once in onCreate and
 * pull-to-refresh is disabled, so the list does not change while the screen is open.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.MessageSystemAdapter;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * System or alarm messages of one topic (extras "Event" and "Type"), read from the local
 * ReceiveMsg rows MessageService stores; opening it marks them read.
 */
public class MessageSystemActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    private List<ReceiveMsg> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system);
        ViewUtils.inject(this);
        lvMessage.setMode(PullToRefreshBase.Mode.DISABLED);
        // Only the Type "Alarm" picks the alarm title; any other value, or none, gives the system
        // title.
        tvHeaderTitle.setText("Alarm".equals(getIntent().getStringExtra("Type")) ? R.string.scr_alarm_message : R.string.scr_system_message);
        DbUtils db = DbUtils.create(this);
        try {
            List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class)
                    .where("phone", "=", pref.getString("phone", ""))
                    .and("cid", "=", pref.getString("cid", ""))
                    .and(WhereBuilder.b("MsgFrom", "=", "system"))
                    .and(WhereBuilder.b("Event", "=", getIntent().getStringExtra("Event")))
                    .orderBy("Created"));
            // A null result leaves mList empty, so the adapter shows no rows.
            if (list != null) {
                for (ReceiveMsg msg : list) {
                    // If an update throws part-way, earlier rows stay marked read but addAll is
                    // skipped, so the screen shows nothing.
                    msg.setUnreadCount(0);
                    db.update(msg);
                }
                mList.addAll(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lvMessage.setAdapter(new MessageSystemAdapter(this, mList));
        // Scrolls to the last row, the end of the Created order; with no rows this passes -1.
        lvMessage.getRefreshableView().setSelection(mList.size() - 1);
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        MainActivity2.isfromnotice = false;
        finish();
    }
}
