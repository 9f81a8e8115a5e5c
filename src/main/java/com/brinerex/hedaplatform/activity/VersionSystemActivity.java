/*
 * Shows the locally stored version messages and marks them all as read when the screen opens. init
 * creates the xUtils database handle, initUnreadCount loads every VersionMsg row into mlist and
 * writes each back with its read flag set, then refresh binds mlist to the pull-to-refresh list
 * and scrolls to the last entry.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.VersionSystemAdapter;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class VersionSystemActivity extends BaseActivity {

    private final static String TAG = "MessageSystemActivity";

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;

    @ViewInject(R.id.lv_message)
    private PullToRefreshListView lvMessage;

    private List<VersionMsg> mlist = new ArrayList<>();
    private VersionSystemAdapter mAdapter = null;
    DbUtils db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        db = DbUtils.create(this);
        tvHeaderTitle.setText("系统消息");
        initUnreadCount();
        refresh();
    }

    /**
     * A null query result becomes an empty list so refresh can read its size; if an update throws,
     * the rows after it stay unread.
     */
    public void initUnreadCount() {
        try {
            mlist = db.findAll(Selector.from(VersionMsg.class));
            if (mlist == null) {
                mlist = new ArrayList<>();
            }
            if (mlist.size() > 0) {
                for (VersionMsg versionMsg : mlist) {
                    versionMsg.setRead(true);
                    db.update(versionMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call wraps mlist in a new adapter; later calls refresh it and end the pull
     * animation.
     */
    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new VersionSystemAdapter(this, mlist);
            lvMessage.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            lvMessage.onRefreshComplete();
        }
        // With 4 messages this selects index 3, the newest stored row.
        lvMessage.getRefreshableView().setSelection(mlist.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                // Clears MainActivity2's static flag after requesting the close.
                MainActivity2.isfromnotice = false;
                break;
        }
    }
}
