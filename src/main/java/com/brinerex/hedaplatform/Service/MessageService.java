/*
 * Runs in the background and polls the server every 2.5 seconds while the app is in the
 * foreground, storing each received message in the local xUtils database as a conversation row
 * with an unread count. onCreate opens the preferences and the database, then posts the polling
 * runnable. The runnable calls receiveMsg only while the static MESSAGEING gate is true and clears
 * it first; the HTTP callbacks set it back, so polls do not overlap while a request is pending.
 * Each message in a response goes through msgDbDeal, which picks a work-order, person, group or
 * system handler and then broadcasts the message with an optional sound or vibration. onDestroy
 * stops polling, cancels the request and starts the service again.
 */
package com.brinerex.hedaplatform.Service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.ShareTaskMsg;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 后台消息服务，接收
 */
public class MessageService extends Service {

    /**
     * Static flag that each polling tick resets to false; nothing in this class sets it to true.
     */
    public static boolean isgetpersons = false;
    private SharedPreferences pref;
    private DbUtils db;
    /**
     * Delay in milliseconds between polling ticks: 2500 means one tick every 2.5 seconds.
     */
    private int Time = 2500;
    /**
     * Holds only the most recently sent request, from either receiveMsg or getTaskcount, so that
     * onDestroy can cancel it.
     */
    private HttpHandler<String> httpHandler = null;
    /**
     * Turns server timestamps into local "yyyy-MM-dd HH:mm:ss" strings for person and group rows.
     * Because the pattern runs from year down to second, these strings sort in time order, which
     * the "time" ordering in getPerson and getGroup relies on.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<Contact> cList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Set to true by the first successful receive response and never reset in this class.
     */
    public static boolean isStartService = false;
    private Common common = new Common();
    /**
     * Static gate for polling: true means a new receive request may be sent. The runnable clears
     * it, and the success and failure callbacks set it again.
     */
    public static boolean MESSAGEING = true;
    /**
     * Recomputed for each message in a batch, and read by sendBroadcastMessage to decide whether
     * sound or vibration may run.
     */
    private boolean isopensound;
    /**
     * Holds the "Mount" string from the count endpoint. It keeps the initial "0" until that
     * endpoint answers with code 0.
     */
    private String taskcount = "0";

    private NotificationManager manager;

    // 常量
    private static final int NOTIFICATION_FLAG = 1;
    private PersonChat personChat;
    private GroupItem groupItem;
    /**
     * Reset at the start of msgDbDeal and set to true only by receiveMsgNew for system messages
     * that are not "Text". Because it is shared state, it must be settled before sendcoutBroadcast
     * reads it.
     */
    private boolean isAlarm;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        db = DbUtils.create(MessageService.this);
        //初始化声音
        common.initSoundPool(this);
        manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Starts the polling loop at once; the runnable then schedules itself again on every tick.
        handler.post(runnable);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only by being started.
        return null;
    }

    public String getUrl(String url) {
        String returnUrl = "http://" + pref.getString("url", "") + url;
        return returnUrl;
    }

    private void receiveMsg() {
        try {
            // 设置请求参数
            RequestParams params = NetUtil.getJsonRequestParams();
            // The body is {"Token": <saved token>, "Sort": "ASC"}, sent as UTF-8 JSON.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("Sort").value("ASC").endObject().toString();
            params.setBodyEntity(new StringEntity(myString,"UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/msg/receive.json"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Both flags are set before parsing, so the gate reopens even when the
                            // code is nonzero, the list is empty or the JSON fails to parse.
                            isStartService = true;
                            MESSAGEING = true;
                            // 返回正确数据后的操作
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    JSONArray jArr = jsonObject.optJSONArray("Response");
                                    // An empty list returns here, before anything is stored,
                                    // broadcast or played.
                                    if (jArr.length() == 0) {
                                        return;
                                    }
                                    if (jArr.length() > 0) {

                                        for (int i = 0; i < jArr.length(); i++) {
                                            // Only the first 30 messages of a batch may trigger an
                                            // alert. For a batch of 45, indices 0 to 29 get true
                                            // and indices 30 to 44 get false.
                                            isopensound = (i < 30);
                                            JSONObject msg = jArr.optJSONObject(i);
                                            msgDbDeal(msg);
                                        }
                                        // handleMessage takes no action for what == 1.
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // Reopening the gate lets the next tick, 2.5 seconds later, retry the
                            // request.
                            MESSAGEING = true;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts {"Token": ...} to the count endpoint. On code 0 it stores Response.Mount in taskcount
     * and then calls sendTackcountBroadcast. Any error response leaves taskcount unchanged.
     */
    private void getTaskcount() {
        try {
            // 设置请求参数
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).endObject().toString();
            params.setBodyEntity(new StringEntity(myString,"UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/event/mount.json"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // 返回正确数据后的操作
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    JSONObject response = jsonObject.optJSONObject("Response");
                                    taskcount = response.optString("Mount");
                                    sendTackcountBroadcast();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // 返回错误信息后的操作
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routing: Type "Workorder" goes to alaemmsg; otherwise a From other than "system" goes to
     * person or group, depending on Group; From "system" goes to receiveMsgNew. The broadcast and
     * alert follow every route, because each handler catches its own exceptions.
     */
    public void msgDbDeal(JSONObject msg) {
        try {
            isAlarm = false;
            String from = msg.optString("From");
            if ("Workorder".equals(msg.optString("Type")))
                alaemmsg(msg);
            else if (!"system".equals(from)) {
                // Android's optString returns the text "null" for a JSON null, so that case is
                // treated like a missing or empty Group and handled as a one-to-one chat.
                if (msg.optString("Group") == null || "".equals(msg.optString("Group")) || "null".equals(msg.optString("Group"))) {
                    person(msg);
                } else {
                    group(msg);
                }
            } else {
                receiveMsgNew(msg);
            }

            // 通知，铃声震动
            sendBroadcastMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds an existing system row for the same phone, cid and Event. If one exists, its fields
     * are overwritten and its unread count goes up by one; otherwise a new row starts at 1.
     * Non-"Text" types are alarms that copy Title and the Station fields. getJSONObject throws
     * when Station is absent, so in that case the exception is caught and the row is not saved.
     */
    public void receiveMsgNew(JSONObject msg) {
        try {
            String event = msg.optString("Event");
            ReceiveMsg receiveMsgNew = getReceiveMsgItem(pref.getString("phone", ""), event);
            if (receiveMsgNew != null) {
                String type = msg.optString("Type");

                receiveMsgNew.setnId(msg.optString("Event"));

                receiveMsgNew.setType(type);
                receiveMsgNew.setMsgFrom(msg.optString("From"));
                receiveMsgNew.setCreated(msg.optString("Created"));
                receiveMsgNew.setEvent(msg.optString("Event"));
                receiveMsgNew.setEventType(msg.optString("EventType"));
                receiveMsgNew.setMessage(msg.optString("Message"));
                receiveMsgNew.setPhone(pref.getString("phone", ""));
                receiveMsgNew.setCid(pref.getString("cid", ""));
                if (!type.equals("Text")) {
                    isAlarm = true;
                    receiveMsgNew.setName(msg.optString("Title"));
                    JSONObject object = msg.getJSONObject("Station");
                    receiveMsgNew.setStName(object.optString("Name"));
                    receiveMsgNew.setStSensor(object.optString("Sensor"));
                    receiveMsgNew.setStId(object.optString("Id"));
                    receiveMsgNew.setStSn(object.optString("Sn"));

                } else {
                    receiveMsgNew.setName("指挥中心");
                }
                // An existing row with 3 unread becomes 4.
                receiveMsgNew.setUnreadCount(receiveMsgNew.getUnreadCount()+1);
                db.saveOrUpdate(receiveMsgNew);
            } else {
                ReceiveMsg receiveMsgNew1 = new ReceiveMsg();
                String type = msg.optString("Type");

                receiveMsgNew1.setnId(msg.optString("Event"));
                receiveMsgNew1.setType(type);
                receiveMsgNew1.setMsgFrom(msg.optString("From"));
                receiveMsgNew1.setCreated(msg.optString("Created"));
                receiveMsgNew1.setEvent(msg.optString("Event"));
                receiveMsgNew1.setEventType(msg.optString("EventType"));
                receiveMsgNew1.setMessage(msg.optString("Message"));
                receiveMsgNew1.setPhone(pref.getString("phone", ""));
                receiveMsgNew1.setCid(pref.getString("cid", ""));
                if (!type.equals("Text")) {
                    isAlarm = true;
                    receiveMsgNew1.setName(msg.optString("Title"));
                    JSONObject object = msg.getJSONObject("Station");
                    receiveMsgNew1.setStName(object.optString("Name"));
                    receiveMsgNew1.setStSensor(object.optString("Sensor"));
                    receiveMsgNew1.setStId(object.optString("Id"));
                    receiveMsgNew1.setStSn(object.optString("Sn"));
                } else {
                    receiveMsgNew1.setName("指挥中心");
                }
                receiveMsgNew1.setUnreadCount(1);
                db.saveOrUpdate(receiveMsgNew1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a single work-order summary row per phone and cid, because the lookup ignores Event.
     * An existing row gets only the new Message and Created and one more unread. A new row also
     * records Type, EventType, Event and Title, starting at 1 unread.
     */
    public void alaemmsg(JSONObject msg) {
        try {
            ShareTaskMsg shareTaskMsg = getAlarmmsg(pref.getString("phone", ""));

            if (shareTaskMsg != null) {
                shareTaskMsg.setMsg(msg.optString("Message"));
                shareTaskMsg.setCreated(msg.optString("Created"));
                shareTaskMsg.setUnreadcount(shareTaskMsg.getUnreadcount() + 1);
                db.update(shareTaskMsg);
            } else {
                shareTaskMsg = new ShareTaskMsg();
                shareTaskMsg.setPhone(pref.getString("phone", ""));
                shareTaskMsg.setCid(pref.getString("cid", ""));
                shareTaskMsg.setMsg(msg.optString("Message"));
                shareTaskMsg.setCreated(msg.optString("Created"));
                shareTaskMsg.setUnreadcount(1);
                shareTaskMsg.setType(msg.optString("Type"));
                shareTaskMsg.setEventType(msg.optString("EventType"));
                shareTaskMsg.setEvent(msg.optString("Event"));
                shareTaskMsg.setTitle(msg.optString("Title"));
                db.save(shareTaskMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys the chat row by saved phone, cid and sender ("From"). Created is in seconds and is
     * multiplied by 1000 to get milliseconds. A missing Created becomes 0, which formats as the
     * start of the epoch.
     */
    public void person(JSONObject msg) {
        try {
            String chatManId = msg.optString("From");
            Date createTime = new Date(Long.valueOf(msg.optLong("Created")) * 1000);
            String chatTime = formatter.format(createTime);

            personChat = getPerson(pref.getString("phone", ""), chatManId);

            if (personChat != null) {
                personChat.setPhone(pref.getString("phone", ""));
                personChat.setCid(pref.getString("cid", ""));
                personChat.setChatMan(msg.optString("Name"));
                personChat.setChatManId(chatManId);
                personChat.setMessage(msg.optString("Message"));
                personChat.setTime(chatTime);
                personChat.setUnreadCount(personChat.getUnreadCount()+1);
                db.saveOrUpdate(personChat);
            } else {
                personChat = new PersonChat();
                personChat.setPhone(pref.getString("phone", ""));
                personChat.setCid(pref.getString("cid", ""));
                personChat.setChatMan(msg.optString("Name"));
                personChat.setChatManId(chatManId);
                personChat.setMessage(msg.optString("Message"));
                personChat.setTime(chatTime);
                personChat.setUnreadCount(1);
                db.saveOrUpdate(personChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys the row by Group instead of sender, so messages from any member update one row per
     * group, with the latest sender's name and id. An existing row goes through db.update and a
     * new one through db.save.
     */
    public void group(JSONObject msg) {
        try {
            String groupId = msg.optString("Group");
            Date createTime = new Date(Long.valueOf(msg.optLong("Created")) * 1000);
            String chatTime = formatter.format(createTime);

            groupItem = getGroup(pref.getString("phone", ""), groupId);

            if (groupItem != null) {
                groupItem.setPhone(pref.getString("phone", ""));
                groupItem.setCid(pref.getString("cid", ""));
                groupItem.setChatMan(msg.optString("Name"));
                groupItem.setChatManId(msg.optString("From"));
                groupItem.setMessage(msg.optString("Message"));
                groupItem.setTime(chatTime);
                groupItem.setGroupId(groupId);
                groupItem.setGroupName(msg.optString("GroupName"));
                groupItem.setUnreadCount(groupItem.getUnreadCount()+1);
                db.update(groupItem);
            } else {
                groupItem = new GroupItem();
                groupItem.setPhone(pref.getString("phone", ""));
                groupItem.setCid(pref.getString("cid", ""));
                groupItem.setChatMan(msg.optString("Name"));
                groupItem.setChatManId(msg.optString("From"));
                groupItem.setMessage(msg.optString("Message"));
                groupItem.setTime(chatTime);
                groupItem.setGroupId(groupId);
                groupItem.setGroupName(msg.optString("GroupName"));
                groupItem.setUnreadCount(1);
                db.save(groupItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters by phone, cid, sender "system", a Type other than "Workorder" and the matching
     * Event. orderBy("Created", true) sorts descending, so element 0 is the newest. Any query
     * error is printed and gives null, which callers treat as no existing row.
     */
    public ReceiveMsg getReceiveMsgItem(String phone, String Event) {
        ReceiveMsg receiveMsg = null;

        try {
            List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", phone)
                    .and(WhereBuilder.b("cid", "=", pref.getString("cid", ""))).and(WhereBuilder.b("MsgFrom", "=", "system"))
                    .and(WhereBuilder.b("Type", "!=", "Workorder")).and(WhereBuilder.b("Event", "==", Event)).orderBy("Created", true));
            if (list != null && list.size() > 0) {
                receiveMsg = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receiveMsg;
    }

    /**
     * Matches only phone and cid and applies no ordering, so whichever row the query returns first
     * is the one updated.
     */
    public ShareTaskMsg getAlarmmsg(String phone) {
        ShareTaskMsg shareTaskMsg = null;

        try {
            List<ShareTaskMsg> list = db.findAll(
                    Selector.from(ShareTaskMsg.class).where("phone", "=", phone).and("cid", "=", pref.getString("cid", "")));
            if (list != null && list.size() > 0) {
                shareTaskMsg = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shareTaskMsg;
    }

    /**
     * Descending order on the formatted "time" string puts the most recent chat with this sender
     * first.
     */
    public PersonChat getPerson(String phone, String chatManId) {
        PersonChat personChat = null;

        try {
            List<PersonChat> list = db.findAll(Selector.from(PersonChat.class).where("phone", "=", phone)
                    .and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("chatManId", "=", chatManId)).orderBy("time", true));
            if (list != null && list.size() > 0) {
                personChat = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return personChat;
    }

    /**
     * Same lookup as getPerson, keyed by GroupId.
     */
    public GroupItem getGroup(String phone, String groupId) {
        GroupItem groupItem = null;

        try {
            List<GroupItem> list = db.findAll(Selector.from(GroupItem.class).where("phone", "=", phone)
                    .and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("GroupId", "=", groupId)).orderBy("time", true));
            if (list != null && list.size() > 0) {
                groupItem = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupItem;
    }

    /**
     * The broadcast is always sent. The alert runs only when Common.isFastDoubleClick(2000) allows
     * it, which per the inline comment limits frequent repeats, and only for messages marked by
     * isopensound. Both preferences default to true. Both on gives sound and vibration, one on
     * gives just that one, and neither on gives nothing.
     */
    private void sendBroadcastMessage(JSONObject msg) {
        sendcoutBroadcast(msg);
        if (!Common.isFastDoubleClick(2000)) {// 防止频繁操作
            if (isopensound) {
                if (pref.getBoolean("isSoundChecked", true) && pref.getBoolean("isVibrateChecked", true)) {
                    common.playSound(1);
                    common.vibrate(MessageService.this);
                } else if (pref.getBoolean("isVibrateChecked", true))
                    common.vibrate(MessageService.this);
                else if (pref.getBoolean("isSoundChecked", true))
                    common.playSound(1);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * the polling runnable and the network calls it starts are issued from that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 判断当前应用程序处于前台
     */
    private boolean isRunningForeground(Context context) {
        // Reads only the top task. The result is true only when that task's top activity belongs
        // to this app's package; an empty task list gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
            return true;
        }
        return false;
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Polling is skipped while the app is in the background, but the tick is still
            // rescheduled below so it resumes once the app returns.
            if (isRunningForeground(MessageService.this)) {
                if (MESSAGEING) {
                    MESSAGEING = false;
                    receiveMsg();
                }
            }
            if (isgetpersons) {
                isgetpersons = false;
            }
            // Rescheduling happens on every tick and stops only when onDestroy removes the
            // callbacks.
            handler.postDelayed(this, Time);
        }
    };

    /**
     * setPackage limits delivery to receivers inside this app. The extras copy Name, From, Message
     * and Created as strings, along with the isAlarm value set while the message was stored.
     */
    private void sendcoutBroadcast(JSONObject msg) {
        Intent intent = new Intent("com.brinerex.hedaplatform.MESSAGE");
        intent.setPackage(getPackageName());
        intent.putExtra("isAlarm", isAlarm);
        intent.putExtra("Name", msg.optString("Name"));
        intent.putExtra("From", msg.optString("From"));
        intent.putExtra("Message", msg.optString("Message"));
        intent.putExtra("Created", msg.optString("Created"));
        sendBroadcast(intent);
    }

    private void sendTackcountBroadcast() {
    }

    // 数量超过99时显示为99
    private String checkNumber(String no) {
        if (no != null && no.length() > 0) {
            if (Integer.valueOf(no) > 99) {
                no = "99";
            }
        }
        return no;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so that no tick fires after teardown. The pending request is
        // cancelled, and the gate is reopened because a cancelled request never runs its callback
        // to do so.
        handler.removeCallbacks(runnable);
        if (httpHandler != null) {
            httpHandler.cancel();
            httpHandler = null;
        }
        MESSAGEING = true;
        super.onDestroy();
        // The service starts itself again right after being destroyed, so it comes back after each
        // stop.
        Intent localIntent = new Intent();
        localIntent.setClass(this, MessageService.class);
        startService(localIntent);
    }
}
