/*
 * Shows a list of stored event messages for the current user, rebuilt from the local database
 * whenever the fragment resumes or a message broadcast arrives. systemMsg turns each matching
 * ReceiveMsg row into a MessageTopic in mList. refresh then copies mList into newList, sorts it
 * unless grouping is toggled on, and binds it to the list view. The broadcast receiver is
 * registered when the view is created and unregistered in onDestroy, so the two must stay paired.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.MessageSystemActivity;
import com.brinerex.hedaplatform.adapter.MessageTopicAdapter;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.model.MessageTopic;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmFragment extends BaseFragment {
    private final static String TAG = "MessageTopicActivity";

    private TextView tvHeaderTitle;// 标题
    private ImageView action, btBack;// 顶部右侧按钮
    private ListView lvMessage;// 消息列表

    private List<MessageTopic> mList = new ArrayList<MessageTopic>();// 消息列表
    /**
     * Display copy of mList that the adapter is built on; it is refilled in place by refresh
     * rather than replaced, so the adapter keeps pointing at the same list object.
     */
    private List<MessageTopic> newList = new ArrayList<MessageTopic>();// 消息列表

    private MessageTopicAdapter mAdapter = null;// 消息列表适配器
    private HttpHandler<String> httpHandler = null;// 网络请求类
    private List<GroupListItem> mglist = new ArrayList<>();

    private Gson gson = new Gson();
    private Common common = new Common();

    private DbUtils db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_message_topic, container, false);
        // BaseFragment only fills pref in onActivityCreated, which runs after onCreateView, so it
        // is assigned here to be usable from view creation onward.
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
        initView(view);
        init();
        return view;
    }

    /**
     * Find the Views in the layout
     */
    private void initView(View v) {
        tvHeaderTitle = (TextView) v.findViewById(R.id.tv_header_title);
        action = (ImageView) v.findViewById(R.id.iv_action);
        lvMessage = (ListView) v.findViewById(R.id.lv_message);
        btBack = (ImageView) v.findViewById(R.id.iv_back);
        btBack.setVisibility(View.GONE);
    }

    /**
     * When true, refresh keeps database order instead of sorting with the Common comparator.
     */
    private boolean isclassification = false;

    /**
     * Init datas
     */
    private void init() {
        //自定义广播过虑器，过虑消息消息
        IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");
        // If the view is created again on the same fragment instance, the old receiver is dropped
        // first so broadcasts do not trigger getData twice.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
        }
        receiver = new messageCountReceiver();
        getContext().registerReceiver(receiver, filter);
        db = DbUtils.create(getContext());
        tvHeaderTitle.setText("事件中心");
        action.setVisibility(View.GONE);
        action.setImageResource(R.drawable.classification1);
        action.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between sorted and unsorted display and swaps the icon to match; the
                // button is hidden above, so this only runs if it is made visible.
                isclassification = !isclassification;
                if (isclassification) {
                    action.setImageResource(R.drawable.classification2);
                } else {
                    action.setImageResource(R.drawable.classification1);
                }
                refresh();
            }
        });
        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageTopic messageTopic = mAdapter.getItem(position);
                // Only items of type "Alarm" open the detail screen, passing the event and type as
                // extras; every click still clears the unread count.
                if (messageTopic.getType().equals("Alarm")) {
                    Intent i = new Intent(getContext(), MessageSystemActivity.class);
                    i.putExtra("Event", messageTopic.getEvent());
                    i.putExtra("Type", messageTopic.getType());
                    startActivity(i);
                }
                // This changes the shared in-memory MessageTopic, not the database row, so the
                // cleared count survives refresh but is overwritten by the next getData reload.
                newList.get(position).setUnread(0);
                refresh();
            }
        });
    }

    private void getData() {
        // Cleared first so repeated resumes and broadcasts rebuild the list rather than append
        // duplicates.
        mList.clear();
        systemMsg();
        refresh();
    }

    /**
     * 系统消息
     */
    public void systemMsg() {
        try {
            String phone = pref.getString("phone", "");
            // Selects rows for the stored phone and cid, excluding one fixed sender Name, ordered
            // by the Created column.
            List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("Name", "!=", "指挥中心")).orderBy("Created", true));
            if (list != null && list.size() > 0) {
                for (final ReceiveMsg lastMsg : list) {
                    MessageTopic messageTopic = new MessageTopic();
                    String type = lastMsg.getType();
                    messageTopic.setType(type);
                    messageTopic.setFrom(lastMsg.getName());
                    messageTopic.setContent(lastMsg.getMessage());
                    messageTopic.setTime(DateUtil.timeStamp2Date(lastMsg.getCreated(), ""));
                    messageTopic.setUnread(lastMsg.getUnreadCount());
                    messageTopic.setEvent(lastMsg.getEvent());
                    // Non-text messages also get a detail-page URL built from the server address,
                    // the saved token and the row's station sensor, id, name and serial number.
                    if (!type.equals("text")) {
                        messageTopic.setFromId(getUrl("/static/apps/scada/zw/index.html?") + "token=" + pref.getString("token", "") + "#&view/detail.html?station=" + lastMsg.getStSensor() + "&id=" + lastMsg.getStId() + "&name=" + lastMsg.getStName() + "&sn=" + lastMsg.getStSn());
                    }
                    mList.add(messageTopic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "事件加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void refresh() {
        newList.clear();
        newList.addAll(mList);
        if (!isclassification) {
            // Sharing MessageTopic objects between mList and newList means sorting reorders only
            // newList, while edits to an item show up in both.
            Collections.sort(newList, common);
        }
        if (mAdapter == null) {
            // The adapter is created once with newList; later calls only notify it because newList
            // was refilled in place.
            mAdapter = new MessageTopicAdapter(getContext(), newList, R.layout.item_message_topic);
            lvMessage.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 消息通知量改变刷新页面
     */
    public class messageCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Any broadcast passing the filter reloads the full list from the database;
                // exceptions are swallowed so a failed reload does not crash the receiver.
                if (intent.getAction() != null) {
                    getData();
                }

            } catch (Exception e) {
            }
        }
    }

    private messageCountReceiver receiver;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so messages saved while the fragment was hidden appear.
        getData();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        //注销广播
        getContext().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:// 返回箭头
                break;
        }
    }


}
