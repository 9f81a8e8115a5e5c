package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.TaskTopicAdapter;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.TaskTopic;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TaskMainActivity extends BaseActivity {
    private static final String TAG = "TaskMainActivity";
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_task)
    private PullToRefreshListView lvTask;

    private List<TaskTopic> mList = new ArrayList<>();
    private TaskTopicAdapter mAdapter = null;
    private HttpHandler<String> httpHandler = null;
    private int page = 1;
    private Gson gson = new Gson();
    private int time = 10000;
    private int taskcount = 0;
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DbUtils db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_main);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        db = DbUtils.create(this);
        tvHeaderTitle.setText("任务中心");
        lvTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh header occupies position 0, so the adapter index is position
                // - 1.
                TaskTopic task = (TaskTopic) mAdapter.getItem(position - 1);
                Intent intent = new Intent(TaskMainActivity.this, ScadaMainActivity.class);
                intent.putExtra("appUrl", getUrl(task));
                // Runs before the task page opens and matches only rows for the stored phone, cid
                // and this Id. Database errors are printed and swallowed, so the page still opens.
                clearTaskState(task.getId());
                startActivity(intent);
            }
        });
    }

    //获取地址
    public String getUrl(TaskTopic task) {
        String url = "http://" + pref.getString("url", "") + "/static/apps/xunjian/#/" + task.getEventType() + "?token=" + pref.getString("token", "") + "&Id=" + task.getId();
        return url;
    }

    /**
     * Each matching ReceiveMsg row is passed back to db.update as read. An empty or null result
     * does nothing.
     */
    public void clearTaskState(String id) {
        try {
            List<ReceiveMsg> receiveMsgs = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", pref.getString("phone", ""))
                    .and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("Id", "=", id)).orderBy("startTime", true));
            if (receiveMsgs != null && receiveMsgs.size() > 0) {
                for (ReceiveMsg receiveMsg : receiveMsgs) {
                    db.update(receiveMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getData() {
        // The adapter holds mList, so it is cleared and refilled rather than reassigned.
        mList.clear();
        List<ReceiveMsg> receiveMsgs = null;
        try {
            taskcount = 0;
            String phone = pref.getString("phone", "");
            // SQLite column names are case-insensitive, so "Phone" here matches "phone" in
            // clearTaskState. Newest messages come first.
            receiveMsgs = db.findAll(Selector.from(ReceiveMsg.class)
                    .where("Phone", "=", phone).and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("Type", "=", "Workorder")).orderBy("Created", true));
            if (receiveMsgs != null && receiveMsgs.size() > 0) {
                for (ReceiveMsg receiveMsg : receiveMsgs) {
                    TaskTopic taskTopic = new TaskTopic();
                    taskTopic.setEventType(receiveMsg.getEventType());
                    taskTopic.setId(receiveMsg.getnId());
                    taskTopic.setCreated(receiveMsg.getCreated());
                    taskTopic.setMessage(receiveMsg.getMessage());
                    mList.add(taskTopic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refresh();
    }

    private void refresh() {
        // The first call only creates the adapter. Later calls notify it and end the
        // pull-to-refresh spinner.
        if (mAdapter == null) {
            mAdapter = new TaskTopicAdapter(TaskMainActivity.this, mList);
            lvTask.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            lvTask.onRefreshComplete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // getData resets taskcount, so it must run before the broadcast that reports it.
        getData();
        sendBroadcastMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void sendBroadcastMessage() {
        // The badge count is capped at 99; a count of 150 is sent as "99".
        if (taskcount >= 99) {
            taskcount = 99;
        }
        Intent taskIntent = new Intent("com.brinerex.hedaplatform.MESSAGE");
        // The count is sent as a string, together with position 2 of the receiver.
        taskIntent.putExtra("messageCount", taskcount + "");
        taskIntent.putExtra("position", 2);
        sendBroadcast(taskIntent);
    }
}
