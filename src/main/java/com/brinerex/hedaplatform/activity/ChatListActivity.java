package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.ChatAdapter;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.Chat;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatListActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_chat)
    private PullToRefreshListView lvChat;
    @ViewInject(R.id.et_chat)
    private EditText etChat;
    @ViewInject(R.id.btn_send)
    private Button btnSend;
    @ViewInject(R.id.pb)
    private ProgressBar pb;

    DbUtils db;//数据库

    private List<Chat> mList = new ArrayList<Chat>();

    private ChatAdapter mAdapter = null;

    private String name;
    private String id;
    private String saveDate;
    private String[] item;

    private String checked = "";

    private HttpHandler<String> httpHandler = null;
    private HttpHandler<String> httpHandler2 = null;
    private Gson gson = new Gson();
    private List<String> items;
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//时间格式
    private int time = 1000;
    private Common common = new Common();

    private int messagecount = 10;//每次拉取的消息数量
    private String LastId = "";

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //当ListView刷新一次数据后，将ListView定位到列表的底部。
                    ((ListView) (lvChat.getRefreshableView())).setSelection(mList.size() - 1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        ViewUtils.inject(this);

        init();
    }

    private void init() {
        /**
         * 注册广播，获取个人聊天消息
         */
        IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");
        receiver = new messageCountReceiver();
        registerReceiver(receiver, filter);

        db = DbUtils.create(this);
        common.initSoundPool(this);
        if (getIntent() != null) {
            Intent i = getIntent();
            name = i.getStringExtra("title");
            tvHeaderTitle.setText(name);
            id = i.getStringExtra("id");
        }

        initUnreadCount();
        getuserInfo();//获取用户电话号码

        etChat.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().length() > 0) {
                    btnSend.setEnabled(true);
                } else {
                    btnSend.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lvChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getData();
            }

        });
    }

    /**
     * 初始化消息状态，将消息数量清空
     */
    public void initUnreadCount() {
        try {
            List<PersonChat> list = db.findAll(Selector
                    .from(PersonChat.class)
                    .where("phone", "=", pref.getString("phone", ""))
                    .and("cid", "=", pref.getString("cid", ""))
                    .and(WhereBuilder.b("chatManId", "=", id))
                    .orderBy("time", true));

            if (list != null && list.size() > 0) {
                for (PersonChat personChat : list) {
                    personChat.setUnreadCount(0);
                    db.update(personChat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取消息数据
     */
    private void getData() {
        try {

            RequestParams params = NetUtil.getJsonRequestParams();

            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                    .key("From").value(id)
                    .key("Limit").value(messagecount)
                    .key("Type").value("Text")
                    .key("Sort").value("DESC")
                    .key("LastId").value(LastId)
                    .endObject().toString();


            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = getUrl("/hd/msg/list.json");

            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    lvChat.onRefreshComplete();
                    String data = responseInfo.result;
                    Log.d("data", data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject jResult = jsonObject.optJSONObject("Response");
                        int code = jsonObject.optInt("Code");

                        if (code == 0) {

                            List<Chat> nowlist = new ArrayList<Chat>();

                            JSONArray jArray = jResult.optJSONArray("List");

                            for (int i = jArray.length() - 1; i >= 0; i--) {

                                JSONObject jo = jArray.getJSONObject(i);

                                int From = 2;

                                if (id.equals(jo.optString("From"))) {
                                    From = 1;
                                }

                                Date time = new Date(Long.valueOf(jo.optLong("Created")) * 1000);
                                nowlist.add(new Chat(jo.optString("Message"),
                                        From, formatter.format(time), jo.optString("Name"), jo.optString("Group"), jo.optString("From")));
                            }

                            List<Chat> clist = new ArrayList<Chat>();
                            clist.clear();
                            clist.addAll(mList);
                            mList.clear();
                            mList.addAll(nowlist);
                            mList.addAll(clist);

                            refresh();

                            if ("".equals(LastId)) {
                                handler.sendEmptyMessage(1);
                            }

                            if (!jResult.optString("LastId").equals("") && jResult.optString("LastId") != null) {
                                LastId = jResult.optString("LastId");
                            }


                        } else if (code == 99999) {
                            T.showShort(ChatListActivity.this, jsonObject.optString("Message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    lvChat.onRefreshComplete();
                    T.showShort(ChatListActivity.this, "网络链接不畅");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        initUnreadCount();
    }

    @Override
    protected void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        if (httpHandler2 != null) {
            httpHandler2.cancel();
        }
        unregisterReceiver(receiver);

        /**
         * 重置未读消息数
         */
        initUnreadCount();

        super.onDestroy();
    }

    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new ChatAdapter(ChatListActivity.this, mList);
            lvChat.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            lvChat.onRefreshComplete();
        }
    }

    private void sendMsg() {

        final String msg = etChat.getText().toString();
        if (StringUtil.isNotEmpty(msg)) {
            List<String> idList = new ArrayList<String>();
            idList.add(id);
            try {
                RequestParams params = NetUtil.getJsonRequestParams();
                String myString = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                        .key("To").value(new JSONArray(idList))
                        .key("Type").value("Text")
                        .key("Message").value(msg)
                        .key("Attachments").value(new JSONArray())
                        .endObject().toString();

                params.setBodyEntity(new StringEntity(myString, "UTF-8"));
                String url = getUrl("/hd/msg/send.json");
                httpHandler2 = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        pb.setVisibility(View.GONE);
                        String data = responseInfo.result;
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("Code");

                            if (code == 0) {

                                saveDate = formatter.format(new Date());
                                mList.add(new Chat(msg, 2, saveDate, "", "", id));
                                //记录最近聊天的人的聊天记录和时间
                                chatDbDeal(msg);
                                // 刷新会话列表
                                refresh();

                                etChat.setText("");
                                handler.sendEmptyMessage(1);

                            } else if (code == 99999) {
                                T.showShort(ChatListActivity.this, jsonObject.optString("Message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        pb.setVisibility(View.GONE);
                        T.showShort(ChatListActivity.this, "发送失败");
                    }
                });

            } catch (Exception e) {
                pb.setVisibility(View.GONE);
                T.showShort(this, "发送失败");
                e.printStackTrace();
            }
        }

    }

    /**
     * 记录最近聊天的人的聊天记录和时间
     */
    public void chatDbDeal(String msg) {
        try {
            PersonChat personChat = getPerson(pref.getString("phone", ""), id);

            if (personChat == null) {
                personChat = new PersonChat();
            }

            personChat.setPhone(pref.getString("phone", ""));
            personChat.setCid(pref.getString("cid", ""));
            personChat.setChatMan(name);
            personChat.setChatManId(id);
            personChat.setMessage(msg);
            personChat.setTime(saveDate);
            personChat.setUnreadCount(0);

            db.saveOrUpdate(personChat);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PersonChat getPerson(String phone, String chatManId) {
        PersonChat personChat = null;

        try {
            List<PersonChat> list = db.findAll(Selector
                    .from(PersonChat.class)
                    .where("phone", "=", phone)
                    .and("cid", "=", pref.getString("cid", ""))
                    .and(WhereBuilder.b("chatManId", "=", chatManId))
                    .orderBy("time", true));

            if (list != null && list.size() > 0) {
                personChat = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return personChat;
    }

    @OnClick({R.id.iv_back, R.id.iv_person, R.id.iv_phone, R.id.btn_send})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (Config.TO_CONTACT.equals("HOME")) {
                    Intent intent = new Intent(ChatListActivity.this, MainActivity2.class);
                    startActivity(intent);
                    MainActivity2.currentTabIndex = 1;
                    MainActivity2.isfromnotice = true;
                } else {
                    Intent intent = new Intent(ChatListActivity.this, MessageTopicActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.iv_person:
                /**
                 * 跳转到个人信息界面
                 */
                Intent intent = new Intent(ChatListActivity.this, PersonActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("from", "ChatList");
                startActivity(intent);
                break;

            case R.id.iv_phone:

                doNewVersionUpdate();

                break;
            case R.id.btn_send:
                pb.setVisibility(View.VISIBLE);
                sendMsg();
                break;
            default:
                break;
        }
    }

    public void doNewVersionUpdate() {
        checked = "";

        new EditText(this);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("电话号码")
                .setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked = item[which];
                    }
                })
                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent phoneintent = new Intent(
                                "android.intent.action.CALL");
                        if ("".equals(checked)) {
                            checked = item[0];
                        }
                        Uri data = Uri.parse("tel:" + checked);
                        phoneintent.setData(data);
                        try {
                            startActivity(phoneintent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .create();
        dialog.show();
    }

    private void getuserInfo() {
        Contact contact = ContactFragment.PERSONINFO.get(id);
        String phone = contact.getMobi();
        String ashort = contact.getShort();
        String officephone = contact.getTel();
        items = new ArrayList<String>();
        if (phone != null && !"".equals(phone)) {
            items.add(phone);
        }
        if (ashort != null && !"".equals(ashort)) {
            items.add(ashort);
        }
        if (officephone != null && !"".equals(officephone)) {
            items.add(officephone);
        }
        item = (String[]) items.toArray(new String[items.size()]);
    }

    /**
     * 个人聊天接收到消息处理
     */
    public void getpersonmsg(Intent intent) {
        try {
            PersonChat personChat = getPerson(pref.getString("phone", ""), id);
            personChat.setUnreadCount(0);
            db.saveOrUpdate(personChat);

            Date createTime = new Date(Long.parseLong(intent.getStringExtra("Created")) * 1000);
            String chatTime = formatter.format(createTime);

            mList.add(new Chat(intent.getStringExtra("Message"), 1, chatTime, intent.getStringExtra("Name"), "", intent.getStringExtra("From")));
            refresh();
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        LastId = "";
        mList.clear();
        getData();
        super.onResume();
    }

    private messageCountReceiver receiver;

    public class messageCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (id.equals(intent.getStringExtra("From"))) {
                    getpersonmsg(intent);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 物理返回键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Config.TO_CONTACT.equals("HOME")) {
                Intent intent = new Intent(ChatListActivity.this, MainActivity2.class);
                startActivity(intent);
                MainActivity2.currentTabIndex = 1;
                MainActivity2.isfromnotice = true;
            } else {
                Intent intent = new Intent(ChatListActivity.this, MessageTopicActivity.class);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
