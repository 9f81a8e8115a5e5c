/*
 * Shows a message-center list that merges several locally stored message kinds (version notices,
 * system alerts, group chats and person chats) into one sorted list of topics, with a task-share
 * entry as a fixed header row above it. Each refresh first posts a group-list query to the server.
 * A successful reply rebuilds the shared GroupChatFragment.groupItemIds map and then rereads every
 * local table through getData. The group rows depend on that map, so the fetch has to finish
 * before them. A broadcast with action "com.brinerex.hedaplatform.MESSAGE" and onResume both
 * restart this cycle, and clicking a topic opens the activity that matches its type.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ChatListActivity;
import com.brinerex.hedaplatform.activity.ContactFragmentActivity;
import com.brinerex.hedaplatform.activity.GroupChatListActivity;
import com.brinerex.hedaplatform.activity.MessageSystemActivity;
import com.brinerex.hedaplatform.activity.TaskShareListActivity;
import com.brinerex.hedaplatform.activity.VersionSystemActivity;
import com.brinerex.hedaplatform.adapter.MessageTopicAdapter;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.model.MessageTopic;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MessageFragment extends BaseFragment {
    private static final String TAG = "MessageTopicActivity";

    /**
     * mList is rebuilt from the database on each refresh, while newList is the sorted copy the
     * adapter holds; keeping two lists lets mList be cleared and refilled without the adapter's
     * list changing identity.
     */
    private List<MessageTopic> mList = new ArrayList<MessageTopic>();
    private List<MessageTopic> newList = new ArrayList<MessageTopic>();

    private MessageTopicAdapter mAdapter = null;
    private TextView tvHeaderTitle;
    private ImageView btBack;
    private ImageView action;
    private ListView lvMessage;

    private HttpHandler<String> httpHandler = null;
    private messageCountReceiver receiver;

    private DbUtils db;

    private ShareTaskMsg shareTaskMsg;
    private RelativeLayout rlTask;
    private TextView tvTaskCount;
    private TextView tvTaskTime;
    private ImageView ivUnread;

    private Gson gson = new Gson();

    private List<GroupListItem> mglist = new ArrayList<GroupListItem>();
    private Common common = new Common();
    /**
     * When false, refresh sorts newList with the Common comparator; the only assignment in this
     * class is this initializer.
     */
    private boolean isclassification = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_message_topic, container, false);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();

        tvHeaderTitle = (TextView) view.findViewById(R.id.tv_header_title);
        action = (ImageView) view.findViewById(R.id.iv_action);
        lvMessage = (ListView) view.findViewById(R.id.lv_message);
        btBack = (ImageView) view.findViewById(R.id.iv_back);
        btBack.setVisibility(View.GONE);

        // The header holds the task-share row, so the list reports data rows one position later,
        // which the item click handler offsets by 1.
        View header = View.inflate(getActivity(), R.layout.item_msg_header, null);
        initView(header);
        lvMessage.addHeaderView(header);

        init();

        return view;
    }

    private void initView(View v) {
        rlTask = (RelativeLayout) v.findViewById(R.id.rl_task);
        tvTaskCount = (TextView) v.findViewById(R.id.tv_task_count);
        tvTaskTime = (TextView) v.findViewById(R.id.tv_task_time);
        ivUnread = (ImageView) v.findViewById(R.id.iv_unread);
        rlTask.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the broadcast receiver, opens the local database and wires the click handlers; it
     * runs from onCreateView, so it must finish before onResume starts a fetch that uses db.
     */
    private void init() {
        IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");
        // The null check keeps the receiver from being registered twice if the view is created
        // again for the same fragment instance; onDestroy unregisters it.
        if (receiver == null) {
            receiver = new messageCountReceiver();
            getContext().registerReceiver(receiver, filter);
        }

        db = DbUtils.create(getContext());
        tvHeaderTitle.setText("消息中心");
        action.setImageResource(R.drawable.editbtn);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ContactFragmentActivity.class));
            }
        });
        // Only the exact preference value "true" hides the contacts button; a missing key reads as
        // "" and leaves it visible.
        if ("true".equals(pref.getString("hideContact", ""))) {
            action.setVisibility(View.GONE);
        } else {
            action.setVisibility(View.VISIBLE);
        }

        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header row, so position 1 maps to adapter item 0.
                MessageTopic messageTopic = mAdapter.getItem(position - 1);
                if (messageTopic.getType().equals("personChat")) {
                    Intent intent = new Intent(getContext(), ChatListActivity.class);
                    intent.putExtra("id", messageTopic.getFromId());
                    intent.putExtra("title", messageTopic.getFrom());
                    startActivity(intent);
                } else if (messageTopic.getType().equals("group")) {
                    Intent intent = new Intent(getContext(), GroupChatListActivity.class);
                    intent.putExtra("groupid", messageTopic.getFromId());
                    // The owner is looked up in the shared group map, which groupMsg has just
                    // checked contains this group id before it built the topic.
                    intent.putExtra("owner", GroupChatFragment.groupItemIds.get(messageTopic.getFromId()).getOwner());
                    startActivity(intent);
                } else if (messageTopic.getType().equals("Text")) {
                    Intent i = new Intent(getContext(), MessageSystemActivity.class);
                    i.putExtra("Event", messageTopic.getEvent());
                    i.putExtra("Type", messageTopic.getType());
                    startActivity(i);
                } else if (messageTopic.getType().equals("version")) {
                    Intent i = new Intent(getContext(), VersionSystemActivity.class);
                    startActivity(i);
                }
            }
        });
        rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unread count is set to 0 and saved before the task list opens, so the
                // header's unread icon is hidden on the next taskMsg. If the update throws, the
                // exception is swallowed and the activity does not start.
                try {
                    if (shareTaskMsg != null) {
                        shareTaskMsg.setUnreadcount(0);
                        db.update(shareTaskMsg);
                    }
                    startActivity(new Intent(getContext(), TaskShareListActivity.class));
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Rebuilds every topic in a fixed order: version, task header, system, group, person. refresh
     * then sorts them, so the order of these calls does not decide the final order unless sorting
     * is turned off.
     */
    private void getData() {
        mList.clear();
        versionMsg();
        taskMsg();
        systemMsg();
        groupMsg();
        personMsg();
        refresh();
    }

    public void systemMsg() {
        try {
            String phone = pref.getString("phone", "");
            // Reads only alerts for the current phone and cid whose Name is "指挥中心", ordered by
            // Created with the descending flag set.
            List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("Name", "=", "指挥中心")).orderBy("Created", true));
            if (list != null && list.size() > 0) {
                for (ReceiveMsg receiveMsg : list) {
                    ReceiveMsg lastMsg = receiveMsg;
                    MessageTopic messageTopic = new MessageTopic();
                    String type = lastMsg.getType();
                    messageTopic.setType(type);
                    messageTopic.setFrom(lastMsg.getName());
                    messageTopic.setContent(lastMsg.getMessage());
                    messageTopic.setTime(DateUtil.timeStamp2Date(lastMsg.getCreated(), ""));
                    messageTopic.setUnread(lastMsg.getUnreadCount());
                    messageTopic.setEvent(lastMsg.getEvent());
                    // For any type other than lowercase "text", fromId gets a detail-page URL
                    // built from getUrl, the token and the alert's station fields.
                    if (!type.equals("text")) {
                        messageTopic.setFromId(getUrl("/static/apps/scada/zw/index.html?") + "token=" + pref.getString("token", "") + "#&view/detail.html?station=" + lastMsg.getStSensor() + "&id=" + lastMsg.getStId() + "&name=" + lastMsg.getStName() + "&sn=" + lastMsg.getStSn());
                    }
                    mList.add(messageTopic);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the header row and adds nothing to mList. It uses the first matching
     * ShareTaskMsg row and keeps it in shareTaskMsg so the header click can reset its unread
     * count. With no rows the header is hidden.
     */
    public void taskMsg() {

        try {
            String phone = pref.getString("phone", "");
            List<ShareTaskMsg> list = db.findAll(Selector.from(ShareTaskMsg.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")));
            if (list != null && list.size() > 0) {
                shareTaskMsg = list.get(0);
                rlTask.setVisibility(View.VISIBLE);
                tvTaskCount.setText(shareTaskMsg.getMsg());
                tvTaskTime.setText(StringUtil.getChatTime(DateUtil.timeStamp2Date(shareTaskMsg.getCreated(), null)));
                // An unread count of 1 or more shows the unread icon; 0 or a negative count hides
                // it.
                if (shareTaskMsg.getUnreadcount() >= 1) {
                    ivUnread.setVisibility(View.VISIBLE);
                } else {
                    ivUnread.setVisibility(View.GONE);
                }
            } else {
                rlTask.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One topic per stored person chat, with fromId set to the chat partner's id, which the click
     * handler passes to ChatListActivity as "id".
     */
    public void personMsg() {
        try {
            String phone = pref.getString("phone", "");
            List<PersonChat> list = db.findAll(Selector.from(PersonChat.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")).orderBy("time", true));
            if (list != null && list.size() > 0) {
                for (PersonChat personChat : list) {
                    MessageTopic messageTopic = new MessageTopic();
                    messageTopic.setFrom(personChat.getChatMan());
                    messageTopic.setFromId(personChat.getChatManId());
                    messageTopic.setContent(personChat.getMessage());
                    messageTopic.setTime(personChat.getTime());
                    messageTopic.setUnread(personChat.getUnreadCount());
                    messageTopic.setType("personChat");
                    mList.add(messageTopic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds group topics only for groups present in GroupChatFragment.groupItemIds, using the
     * group's name from that map and "sender:message" as the content.
     */
    public void groupMsg() {
        try {
            String phone = pref.getString("phone", "");
            List<GroupItem> list = db.findAll(Selector.from(GroupItem.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")).orderBy("time", true));
            if (list != null && list.size() > 0) {
                for (GroupItem groupItem : list) {
                    if (GroupChatFragment.groupItemIds.get(groupItem.getGroupId()) != null) {
                        GroupListItem gp = GroupChatFragment.groupItemIds.get(groupItem.getGroupId());
                        MessageTopic messageTopic = new MessageTopic();
                        messageTopic.setFrom(gp.getName());
                        messageTopic.setFromId(groupItem.getGroupId());
                        messageTopic.setContent(groupItem.getChatMan() + ":" + groupItem.getMessage());
                        messageTopic.setTime(groupItem.getTime());
                        messageTopic.setUnread(groupItem.getUnreadCount());
                        messageTopic.setType("group");
                        messageTopic.setHeadportrait(groupItem.getChatManId());
                        mList.add(messageTopic);
                    } else {
                        // A stored group missing from the server's list has all its local rows for
                        // this phone and cid deleted. The count broadcast then sends the changed
                        // unread total.
                        List<GroupItem> gplist = db.findAll(Selector.from(GroupItem.class).where("phone", "=", pref.getString("phone", "")).and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("GroupId", "=", groupItem.getGroupId())));
                        db.deleteAll(gplist);
                        sendcoutBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every VersionMsg row regardless of phone or cid and folds them into one "系统消息" topic.
     * Its content and time come from the last row returned. Its unread count is the number of rows
     * not yet read: for example 3 rows with 2 unread give a topic with unread 2.
     */
    public void versionMsg() {
        try {
            List<VersionMsg> list = db.findAll(Selector.from(VersionMsg.class));
            if (list != null && list.size() > 0) {
                int i = 0;
                for (VersionMsg versionMsg : list) {
                    if (versionMsg.getIsRead() == false) {
                        i = i + 1;
                    }
                }
                VersionMsg versionMsg = list.get(list.size() - 1);
                MessageTopic messageTopic = new MessageTopic();
                messageTopic.setFrom("系统消息");
                messageTopic.setType("version");
                messageTopic.setContent(versionMsg.getMessage());
                messageTopic.setTime(versionMsg.getCreated());
                messageTopic.setUnread(i);
                mList.add(messageTopic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter keeps a reference to newList, so it is cleared and refilled in place rather than
     * replaced. If the adapter exists but the ListView has none, as after the view is recreated,
     * it is attached again instead of only being notified.
     */
    private void refresh() {
        newList.clear();
        newList.addAll(mList);
        if (!isclassification) {
            Collections.sort(newList, common);
        }
        if (mAdapter == null) {
            mAdapter = new MessageTopicAdapter(getContext(), newList, R.layout.item_message_topic);
            lvMessage.setAdapter(mAdapter);
        } else if (lvMessage.getAdapter() == null) {
            lvMessage.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Each resume starts a server fetch; the list updates only when that fetch calls back, not
        // here.
        getGroupList();
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        // Cancels any request still running so its callback does not touch views after
        // destruction.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        // Pairs with the registration in init.
        getContext().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @OnClick(R.id.iv_export)
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Posts {"Token": token, "Owner": false} to the group query endpoint on the host stored under
     * "url". On success the reply feeds grefresh. An error code shows the server message and falls
     * back to the local data.
     */
    private void getGroupList() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("Owner").value(false)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "http://" + pref.getString("url", "") + "/hd/user/group/query.json";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");

                        if (code == 0) {
                            // Code 0 means success; the "Response" field is parsed as a JSON array
                            // of GroupListItem.
                            mglist = gson.fromJson(jsonObject.optString("Response"), new TypeToken<List<GroupListItem>>() {
                            }.getType());
                            grefresh();
                        } else {
                            com.brinerex.hedaplatform.unity.T.showShort(getContext(), jsonObject.optString("Message"));
                            stopProgressDialog();
                            // getLocalData reads group rows only if the group map already has
                            // entries. With an empty map, groupMsg would treat every stored group
                            // as missing and delete its rows.
                            getLocalData();
                        }
                    } catch (JSONException e) {
                        stopProgressDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // retry after one second
                    lvMessage.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getGroupList();
                        }
                    }, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as getData, except that groupMsg is skipped while the shared group map is
     * empty, so local group rows are kept when the server did not supply a list.
     */
    private void getLocalData() {
        mList.clear();
        versionMsg();
        taskMsg();
        systemMsg();
        if (GroupChatFragment.groupItemIds.size() > 0) {
            groupMsg();
        }
        personMsg();
        refresh();
    }

    /**
     * Replaces the whole shared map, keyed by group id, with the freshly fetched groups before
     * rereading local data, so groupMsg sees the server's current membership.
     */
    private void grefresh() {
        GroupChatFragment.groupItemIds.clear();
        for (GroupListItem groupListItem : mglist) {
            GroupChatFragment.groupItemIds.put(groupListItem.getId(), groupListItem);
        }
        getData();
    }

    /**
     * Any broadcast on the message action without isAlarm set to true starts a new group fetch;
     * alarm broadcasts are ignored.
     */
    public class messageCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null) {
                    if (!intent.getBooleanExtra("isAlarm", false)) {
                        getGroupList();
                    }
                }
            } catch (Exception e) {


            }
        }
    }

    /**
     * Sends the unread total from Common as a string, tagged with position "message". It uses the
     * action this fragment's receiver listens for, so that receiver also picks it up; since
     * isAlarm is absent, this starts another group fetch.
     */
    private void sendcoutBroadcast() {
        Intent intent = new Intent("com.brinerex.hedaplatform.MESSAGE");
        intent.putExtra("messageCount", "" + common.getUnreadMessage(getContext()));
        intent.putExtra("position", "message");
        getActivity().sendBroadcast(intent);
    }


}
