/*
 * Lets the group owner manage a group chat: view its members in a grid, rename the group, remove
 * members, invite more, or dissolve the group. Member ids and the group name come from the static
 * cache GroupChatFragment.groupItemIds, keyed by the "groupid" extra, and each id is resolved to a
 * Contact through ContactFragment.PERSONINFO. Renaming and member removal both post the full group
 * to save.json through createGroup, and isgroupname tells the shared callback which of the two it
 * is finishing. The field i holds the tap mode of the grid, and a successful save writes the
 * result back into the shared cache.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.GridPersonAdapter;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.CustomGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 聊天设置页面
 */
public class ChatSetActivity extends BaseActivity {
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;//标题栏
    @ViewInject(R.id.tv_group_name)
    private TextView tvGroupName;//群组名
    @ViewInject(R.id.rl_replace_name)
    private RelativeLayout rlReplaceName;//修改群组名
    @ViewInject(R.id.bt_dissolution)
    private Button btDissolution;//解散该群按钮
    @ViewInject(R.id.gv_person)
    private CustomGridView gvPerson;//gridview群成员
    /**
     * Draws mlist, so each change to mlist must be followed by notifyDataSetChanged or a setstyle
     * call to show on screen.
     */
    private GridPersonAdapter adapter;
    private Gson gson = new Gson();
    /**
     * Grid contents: one entry per member id in cache order, null where PERSONINFO has no contact,
     * plus a trailing "邀请" tile for the owner only.
     */
    private List<Contact> mlist = new ArrayList<>();
    private String groupname;//群名
    /**
     * Member ids as last read from the cache; createGroup uses them to keep members that have no
     * contact entry.
     */
    private String[] groupitemids;//群组成员
    /**
     * Filled only by createGroup and written back to the cache as the new member list after a
     * successful member save.
     */
    private List<String> nameidlist = new ArrayList<>();//裁剪名单
    private boolean isgroupname;//修改群名还是修改群成员
    /**
     * Tap mode of the grid: 1 is normal (the invite tile opens CreateGroupActivity), 0 means a
     * long press just happened, and 5 is delete mode where a tap removes a member.
     */
    private int i = 1;
    private String groupId = "";
    private String owner = "";
    /**
     * Request handles kept so onDestroy can cancel them; httpHandler2 is the dissolve request and
     * httpHandler the save request.
     */
    private HttpHandler<String> httpHandler2 = null;
    private HttpHandler<String> httpHandler = null;
    /**
     * Starts true and is cleared in init or onResume when the owner extra is missing, empty or not
     * the current uid; it gates every grid action.
     */
    private boolean isowner = true;//自己是不是群主
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_set);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        tvHeaderTitle.setText("聊天设置");
        Intent intent = getIntent();
        if (intent != null) {
            groupId = intent.getStringExtra("groupid");//拿到群Id
            owner = intent.getStringExtra("owner");
            // Assumes the cache already holds this group id; both the member ids and the name are
            // read from the same cached item.
            groupitemids = GroupChatFragment.groupItemIds.get(groupId).getUsers();
            groupname = GroupChatFragment.groupItemIds.get(groupId).getName();
            tvGroupName.setText(groupname);
        }
        //根据ID去list中获取所有mlist所要Contact的值
        mlist.clear();
        for (String s : groupitemids) {
            mlist.add(ContactFragment.PERSONINFO.get(s));
        }
        //判断是否为群主，若为群主则在gridview后面加一个item以区分其他成员
        if (owner != null && !"".equals(owner) && owner.equals(MainActivity2.uid)) {
            Contact contact = new Contact("邀请");
            mlist.add(contact);
        } else {//不是群主则隐藏修改群信息以及解散该群
            btDissolution.setVisibility(View.GONE);
            rlReplaceName.setClickable(false);
            isowner = false;
        }
        // The adapter keeps the same mlist instance, which is why later code clears and refills
        // mlist instead of replacing it.
        adapter = new GridPersonAdapter(ChatSetActivity.this, mlist, R.layout.item_grid_person);
        gvPerson.setAdapter(adapter);
        gvPerson.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isowner) {//是群主才能操作
                    adapter.setstyle(true);
                    i = 0;
                }
                // Returning false lets the click that follows the long press go through too;
                // onItemClick then sees i == 0 and only moves it to 5, so the long press itself
                // deletes nothing.
                return false;
            }
        });
        // Touching empty grid space leaves delete mode and returns to normal taps.
        gvPerson.setOnTouchBlankPositionListener(new CustomGridView.OnTouchBlankPositionListener() {
            @Override
            public void onTouchBlank(MotionEvent event) {
                i = 1;
                adapter.setstyle(false);
            }
        });
        gvPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isowner) {
                    if (i == 1) {
                        // For the owner the last position is the invite tile, e.g. members a, b, c
                        // give size 4 and position 3 opens CreateGroupActivity with the current
                        // ids.
                        if (position == mlist.size() - 1) {
                            i = 1;
                            Intent ni = new Intent(ChatSetActivity.this, CreateGroupActivity.class);
                            Bundle b = new Bundle();
                            b.putStringArray("groupitemids", groupitemids);
                            b.putString("groupid", groupId);
                            ni.putExtras(b);
                            startActivity(ni);
                        }
                    } else if (i == 0) {
                        i = 5;
                    } else if (i == 5) {
                        if (position != mlist.size() - 1) {
                            if (mlist.get(position) != null && !mlist.get(position).getId().equals(MainActivity2.uid)) {//用户不能删除自己,则自己不进行删除操作
                                // A size of 3 or less means the owner, one other member and the
                                // invite tile, e.g. [owner, x, 邀请]; removing x would leave the
                                // owner alone, so the dissolve dialog is shown instead of a save.
                                if (mlist.size() <= 3) {
                                    doDeletePerson();
                                } else {
                                    if (position != mlist.size() - 1) {
                                        if (adapter.getstyle()) {
                                            // The member is removed locally first; createGroup
                                            // sends the shortened list, and a failed save restores
                                            // it through reloadMembers.
                                            mlist.remove(position);
                                            createGroup();
                                            isgroupname = false;
                                            i = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the grid from the cache each time the screen returns, so members added in
     * CreateGroupActivity appear without reopening it.
     */
    @Override
    protected void onResume() {
        if (groupId != null && !"".equals(groupId)) {
            groupitemids = GroupChatFragment.groupItemIds.get(groupId).getUsers();
        }
        mlist.clear();
        for (String s : groupitemids) {
            mlist.add(ContactFragment.PERSONINFO.get(s));
        }
        //判断是否为群主，若为群主则在gridview后面加一个item以区分其他成员
        if (owner != null && !"".equals(owner) && owner.equals(MainActivity2.uid)) {
            Contact contact = new Contact("邀请");
            mlist.add(contact);
        } else {
            btDissolution.setVisibility(View.GONE);
            rlReplaceName.setClickable(false);
            isowner = false;
        }
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Bound through xUtils injection rather than setOnClickListener calls.
     */
    @OnClick({R.id.iv_back, R.id.rl_replace_name, R.id.ll_home, R.id.bt_dissolution})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://回退
                finish();
                break;
            case R.id.rl_replace_name://群名
                createGroupName();
                break;
            case R.id.ll_home://主界面
                // Leaves delete mode, the same as touching blank grid space.
                i = 1;
                adapter.setstyle(false);
                break;
            case R.id.bt_dissolution:
                startProgressDialog("");
                deletePerson();
                break;
        }
    }

    /**
     * Dissolves the group by posting the token and group id to del.json; the caller has already
     * shown the progress dialog, which both callbacks close.
     */
    private void deletePerson() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("Id").value
                    (groupId).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = getUrl("/hd/user/group/del.json");
            httpHandler2 = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            Log.d("msg", data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 is success and 99999 carries a message to show; any other
                                // code closes the dialog with no toast.
                                if (code == 0) {
                                    T.showShort(ChatSetActivity.this, "解散成功");
                                    // Config.TO_CONTACT picks the return path: "HOME" opens
                                    // MainActivity2 on tab 1 with isfromnotice set, and any other
                                    // value opens MessageTopicActivity and finishes this screen.
                                    if (Config.TO_CONTACT.equals("HOME")) {
                                        startActivity(new Intent(ChatSetActivity.this, MainActivity2.class));
                                        MainActivity2.currentTabIndex = 1;
                                        MainActivity2.isfromnotice = true;
                                    } else {
                                        startActivity(new Intent(ChatSetActivity.this, MessageTopicActivity.class));
                                        finish();
                                    }
                                } else if (code == 99999) {
                                    T.showShort(ChatSetActivity.this, jsonObject.optString("Message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            T.showShort(ChatSetActivity.this, "请检查您的网络");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the whole group (token, name, id and member ids) to save.json; used both for renaming,
     * with mlist unchanged, and for removing a member, after the member was taken out of mlist.
     */
    private void createGroup() {
        try {
            nameidlist.clear();
            for (Contact s : mlist) {
                if (s != null && !"".equals(s) && !"null".equals(s)) {
                    // Entries with no id are left out, so each id goes into nameidlist exactly once.
                    if (s.getId() != null && !"".equals(s.getId()) && !"null".equals(s.getId())) {
                        nameidlist.add(s.getId());
                    }
                }
            }
            // Members without a PERSONINFO entry are null in mlist and skipped above, so they are
            // added back here to keep them in the group; e.g. ids a, b, z with no contact for z
            // and b removed give [a, z].
            for (String id : groupitemids) {
                if (ContactFragment.PERSONINFO.get(id) == null) {
                    nameidlist.add(id);
                }
            }
            RequestParams params = NetUtil.getJsonRequestParams();
            // JSONStringer writes the JSONArray as a JSON array of the member ids.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("Name")
                    .value(groupname).key("Id").value(groupId).key("Users").value(new JSONArray(nameidlist)).endObject().toString();
            // For ids a and b the body holds "Users":["a","b"].
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = getUrl("/hd/user/group/save.json");
            // The progress dialog is opened in onStart, unlike deletePerson whose callers open it
            // themselves.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            startProgressDialog("");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    // isgroupname is set by the caller after createGroup returns,
                                    // before this callback reads it.
                                    if (isgroupname) {
                                        GroupListItem cpl = GroupChatFragment.groupItemIds.get(groupId);
                                        cpl.setName(groupname);
                                        GroupChatFragment.groupItemIds.put(groupId, cpl);
                                        tvGroupName.setText(groupname);
                                        T.showShort(ChatSetActivity.this, "修改成功");
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        GroupListItem cpl = GroupChatFragment.groupItemIds.get(groupId);
                                        // Keeps the shared cache in step with the server so
                                        // onResume and reloadMembers rebuild from the saved list.
                                        cpl.setUsers(nameidlist.toArray(new String[nameidlist.size()]));//用新名单覆盖列表名单
                                        GroupChatFragment.groupItemIds.put(groupId, cpl);
                                        T.showShort(ChatSetActivity.this, "删除成功");
                                    }
                                } else {
                                    T.showShort(ChatSetActivity.this,
                                            jsonObject.optString("Message"));
                                    // After a failed member save the locally removed member is put
                                    // back by rebuilding from the unchanged cache; a failed rename
                                    // needs no undo.
                                    if (!isgroupname) {
                                        reloadMembers();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            T.showShort(ChatSetActivity.this,
                                    getResources().getString(R.string.network_error));
                            if (!isgroupname) {
                                reloadMembers();
                            }

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new group name in a dialog and saves it through createGroup; an empty entry only
     * shows a toast and sends nothing.
     */
    public void createGroupName() {
        final EditText editText = new EditText(ChatSetActivity.this);
        final Dialog dialog = new AlertDialog.Builder(this).setTitle("请输入群名称").setView(editText).setPositiveButton
                ("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // groupname is overwritten before the save, so on failure the field keeps the
                // unsaved name while the header still shows the old one.
                groupname = editText.getText().toString();
                if (groupname != null && !"".equals(groupname)) {
                    createGroup();
                    isgroupname = true;
                } else {
                    T.showShort(ChatSetActivity.this, "请输入群名称");
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // Forces the soft keyboard open once the text field gets focus, so the user can type
        // without tapping the field first.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Cancels any save or dissolve request still pending when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        if (httpHandler2 != null) {
            httpHandler2.cancel();
        }
        super.onDestroy();
    }

    /**
     * Restores mlist from the cached member ids, the same way onResume does, adding the invite
     * tile only for the owner.
     */
    private void reloadMembers() {
        groupitemids = GroupChatFragment.groupItemIds.get(groupId).getUsers();
        mlist.clear();
        for (String s : groupitemids) {
            mlist.add(ContactFragment.PERSONINFO.get(s));
        }
        if (isowner) {
            mlist.add(new Contact("邀请"));
        }
        adapter.notifyDataSetChanged();
    }

    public void doDeletePerson() {
        // Shown when removing a member would leave only the owner. Confirming dissolves the group,
        // and cancelling ends delete mode.
        final Dialog dialog = new AlertDialog.Builder(ChatSetActivity.this).setTitle("温馨提示").setMessage("此群已无其他成员，该群将解散!").setPositiveButton
                ("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startProgressDialog("");
                        deletePerson();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also leaves delete mode, so the next tap is a normal one again.
                adapter.setstyle(false);
                i = 1;
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }
}
