/*
 * Shows the contacts screen with two tabs, a contact list and a group-chat list, each held by a
 * child fragment, plus a search box that overlays results for whichever tab is showing. On resume
 * it reuses the static contact cache if it has entries; otherwise getData posts the stored token,
 * fills mList, builds PERSONINFO in savePersonInfo and then calls init. init wires the search box
 * and result list and selects the starting tab, which runs switchContent to hide one child
 * fragment and show or add the other. The search and item-click code decide which list is active
 * by checking whether the first child fragment is hidden.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.CreateGroupActivity;
import com.brinerex.hedaplatform.activity.GroupChatListActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.PersonActivity;
import com.brinerex.hedaplatform.activity.UserActivity;
import com.brinerex.hedaplatform.adapter.ContactAdapter;
import com.brinerex.hedaplatform.adapter.GroupAdapter;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ContactFragment extends BaseFragment {
    /**
     * Department groups from the last successful fetch. The list is static, so every instance of
     * this fragment shares it and it outlives the fragment.
     */
    public static List<ContactGroup> mList = new ArrayList<>();
    /**
     * Static cache of every contact keyed by contact id. onResume fetches from the server only
     * while this map is empty, so a filled cache skips the network call.
     */
    public static Map<String, Contact> PERSONINFO = new HashMap<>();
    private ImageView btBack;
    private EditText etUsers;
    private ListView lvContact;
    private TextView tvHeaderTitle;
    private RelativeLayout rlMailList;
    private ImageView ivMailList;
    private RelativeLayout rlGroupContact;
    private ImageView ivGroupContact;
    private LinearLayout llFrame;
    private ImageView ivCreate;
    private TextView tvCancle;
    /**
     * Raw text of the "users" intent extra, replaced by the response array's text after a
     * successful fetch.
     */
    private String users = "";
    /**
     * Handle of the in-flight mail-list request, kept so onDestroy can cancel it.
     */
    private HttpHandler<String> httpHandler = null;
    /**
     * Chooses the tab that init selects: true opens the contact-list tab, false the group tab.
     */
    private boolean firstb = true;
    private Gson gson = new Gson();
    /**
     * Current contact search results. The list's item positions map to this list while the contact
     * tab is active.
     */
    private List<Contact> mcList = new ArrayList<>();
    private ContactAdapter mcAdapter = null;
    private GroupAdapter mgAdapter = null;
    /**
     * Current group search results, used for item positions while the group tab is active.
     */
    private List<GroupListItem> mglist = new ArrayList<>();
    private Common common = new Common();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_management_contact, container, false);
        // Default shared preferences supply the "token" and "url" values that getData reads.
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
        initView(view);
        return view;
    }

    /**
     * Binds the header, tab, search and list views. Every click listener here is newListen, which
     * dispatches on the view id.
     */
    private void initView(View v) {
        tvHeaderTitle = (TextView) v.findViewById(R.id.tv_header_title);
        rlMailList = (RelativeLayout) v.findViewById(R.id.rl_mail_list);
        ivMailList = (ImageView) v.findViewById(R.id.iv_mail_list);
        rlGroupContact = (RelativeLayout) v.findViewById(R.id.rl_group_contact);
        ivGroupContact = (ImageView) v.findViewById(R.id.iv_group_contact);
        etUsers = (EditText) v.findViewById(R.id.et_users);
        lvContact = (ListView) v.findViewById(R.id.lv_contact);
        llFrame = (LinearLayout) v.findViewById(R.id.ll_frame);
        ivCreate = (ImageView) v.findViewById(R.id.iv_create_group);
        tvCancle = (TextView) v.findViewById(R.id.tv_cancel);
        btBack = (ImageView) v.findViewById(R.id.iv_back);
        btBack.setVisibility(View.GONE);
        rlGroupContact.setOnClickListener(newListen);
        rlMailList.setOnClickListener(newListen);
        ivCreate.setOnClickListener(newListen);
        tvCancle.setOnClickListener(newListen);
    }

    /**
     * Finishes setup once contact data is available. It is called from getData's success path or
     * from onResume when the cache has entries. It re-registers the watcher and item listener on
     * every call.
     */
    private void init() {
        tvHeaderTitle.setText("联系人");
        // getStringExtra returns null when the extra is absent, so users can become null here.
        if (getActivity().getIntent() != null) {
            users = getActivity().getIntent().getStringExtra("users");
        }
        etUsers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text replaces the tab frame with a result list; empty text restores
                // the frame.
                if (StringUtil.isNotEmpty(s.toString())) {
                    // A hidden first child fragment means the group tab is showing, so the text is
                    // matched against groups. Otherwise it is matched against contacts.
                    if (management_fragment.get(0).isHidden()) {
                        mglist.clear();
                        mglist = common.searchGroup(s.toString());
                        mgAdapter = new GroupAdapter(getContext(), mglist, R.layout.item_group);
                        lvContact.setAdapter(mgAdapter);
                        lvContact.setVisibility(View.VISIBLE);
                        llFrame.setVisibility(View.GONE);
                    } else {
                        mcList.clear();
                        mcList = common.search(s.toString());
                        mcAdapter = new ContactAdapter(getContext(), mcList);
                        lvContact.setAdapter(mcAdapter);
                        lvContact.setVisibility(View.VISIBLE);
                        llFrame.setVisibility(View.GONE);
                    }
                } else {
                    llFrame.setVisibility(View.VISIBLE);
                    lvContact.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same hidden check as the search so the position indexes the list the
                // adapter was built from. Switching tabs clears the text, which hides the list
                // again.
                if (management_fragment.get(0).isHidden()) {
                    GroupListItem groupListItem = mglist.get(position);
                    Intent intent = new Intent(getContext(), GroupChatListActivity.class);
                    intent.putExtra("groupname", groupListItem.getName());
                    intent.putExtra("groupid", groupListItem.getId());
                    intent.putExtra("owner", groupListItem.getOwner());
                    startActivity(intent);
                } else {
                    Contact contact = mcList.get(position);
                    Intent intent;
                    // A contact whose id equals the signed-in uid opens the user's own screen
                    // instead of another person's.
                    if (contact.getId().equals(MainActivity2.uid))
                        intent = new Intent(getContext(), UserActivity.class);
                    else
                        intent = new Intent(getContext(), PersonActivity.class);
                    intent.putExtra("id", contact.getId());
                    startActivity(intent);
                }
            }
        });
        // callOnClick runs the tab's listener, so the tab icons, backgrounds and shown child
        // fragment match the chosen tab.
        if (firstb)
            rlMailList.callOnClick();
        else
            rlGroupContact.callOnClick();
    }

    /**
     * Performs the same per-id actions as newListen.
     */
    @OnClick({R.id.rl_mail_list, R.id.rl_group_contact, R.id.tv_cancel, R.id.iv_create_group, R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                etUsers.setText("");
                etUsers.clearFocus();
                break;
            case R.id.iv_create_group:
                Intent createIntent = new Intent(getContext(), CreateGroupActivity.class);
                startActivity(createIntent);
                break;
            case R.id.rl_mail_list:
                etUsers.setText("");
                ivMailList.setImageResource(R.drawable.group_tab_button_phone_sel);
                ivGroupContact.setImageResource(R.drawable.group_tab_button_group);
                rlMailList.setBackgroundResource(R.drawable.btn_tab_blue);
                rlGroupContact.setBackgroundResource(R.color.colorWhite);
                // Hides the group fragment (index 1) and shows or adds the contact fragment (index
                // 0).
                switchContent(management_fragment.get(1), management_fragment.get(0));
                break;
            case R.id.rl_group_contact:
                etUsers.setText("");
                ivMailList.setImageResource(R.drawable.group_tab_button_phone);
                ivGroupContact.setImageResource(R.drawable.group_tab_button_group_sel);
                rlGroupContact.setBackgroundResource(R.drawable.btn_tab_blue);
                rlMailList.setBackgroundResource(R.color.colorWhite);
                switchContent(management_fragment.get(0), management_fragment.get(1));
                break;
        }
    }

    /**
     * Index 0 is the contact-list child and index 1 the group child. The hidden check in init
     * depends on this order.
     */
    private ArrayList<Fragment> management_fragment = new ArrayList<Fragment>() {
        {
            add(new MailListFragment());
            add(new GroupChatFragment());
        }
    };

    /**
     * Swaps the visible child inside R.id.fl_indent using the activity's support fragment manager.
     * It hides "from" only if it was added and adds "to" only on its first showing. Later showings
     * just unhide it, so each child keeps its state between switches.
     */
    private void switchContent(Fragment from, Fragment to) {
        // new一个事务
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // 判断from是否有被添加
        if (from.isAdded()) {
            // 从当前的布局切换到新的布局，隐藏
            transaction.hide(from);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {// 没有添加，则添加
            transaction.add(R.id.fl_indent, to);
        }
        transaction.commit();
    }

    /**
     * Attached to both tabs, the cancel text and the create button. Selecting a tab first empties
     * the search box, which hides the results list through the text watcher.
     */
    private View.OnClickListener newListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    etUsers.setText("");
                    etUsers.clearFocus();
                    break;
                case R.id.iv_create_group:
                    Intent createIntent = new Intent(getContext(), CreateGroupActivity.class);
                    startActivity(createIntent);
                    break;
                case R.id.rl_mail_list:
                    etUsers.setText("");
                    ivMailList.setImageResource(R.drawable.group_tab_button_phone_sel);
                    ivGroupContact.setImageResource(R.drawable.group_tab_button_group);
                    rlMailList.setBackgroundResource(R.drawable.btn_tab_blue);
                    rlGroupContact.setBackgroundResource(R.color.colorWhite);
                    switchContent(management_fragment.get(1), management_fragment.get(0));
                    break;
                case R.id.rl_group_contact:
                    etUsers.setText("");
                    ivMailList.setImageResource(R.drawable.group_tab_button_phone);
                    ivGroupContact.setImageResource(R.drawable.group_tab_button_group_sel);
                    rlGroupContact.setBackgroundResource(R.drawable.btn_tab_blue);
                    rlMailList.setBackgroundResource(R.color.colorWhite);
                    switchContent(management_fragment.get(0), management_fragment.get(1));
                    break;
            }
        }
    };

    /**
     * Posts the stored token to the mail-list endpoint on the host named by the "url" preference.
     * A progress dialog stays up from onStart until a success, failure or parse error closes it.
     */
    private void getData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // Example body: a token "abc" gives {"Token":"abc"}; with no stored token the value is
            // empty.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).endObject().toString();
            StringEntity entity = new StringEntity(myString, "UTF-8");
            params.setBodyEntity(entity);
            String url = "http://" + pref.getString("url", "") + "/hd/app/1.0/maillist.json";
            Log.d("url", url);
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String data = responseInfo.result;
                    Log.d("data", data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // Only Code 0 is treated as data. A missing Code reads as 0 through
                        // optInt, and a missing Response array would then make jArr null.
                        if (code == 0) {
                            JSONArray jArr = jsonObject.optJSONArray("Response");
                            // Stores the whole Response array's text, overwriting any value taken
                            // from the intent.
                            users = jsonObject.optString("Response");
                            mList.clear();
                            for (int i = 0; i < jArr.length(); i++) {
                                // Each array entry becomes one group holding its "Department" text
                                // and its "User" text, which savePersonInfo parses later as a JSON
                                // list of contacts.
                                mList.add(new ContactGroup(jArr.optJSONObject(i).optString("Department"), jArr.optJSONObject(i).optString("User")));
                            }
                            // The cache must be built before init, so searches started from init
                            // see current data.
                            savePersonInfo();
                            init();
                            stopProgressDialog();
                        } else {
                            stopProgressDialog();
                            // For code 99999 the server's Message is shown. Any other non-zero
                            // code only closes the dialog.
                            if (code == 99999) {
                                T.showShort(getContext(), jsonObject.optString("Message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        stopProgressDialog();
                    }
                }

                @Override
                public void onStart() {
                    // Runs before the request is sent, so the dialog covers the whole wait.
                    startProgressDialog("");
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(getContext(), "请检查您的网络");
                }
            });
        } catch (Exception e) {
            stopProgressDialog();
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds PERSONINFO from mList by parsing each group's User JSON with Gson into Contact
     * objects.
     */
    private void savePersonInfo() {
        PERSONINFO.clear();
        for (ContactGroup contactGroup : mList) {
            List<Contact> cList = gson.fromJson(contactGroup.getUser(), new TypeToken<List<Contact>>() {
            }.getType());
            // A group whose User text parses to null adds nothing.
            if (cList == null) continue;
            for (Contact contact : cList) {
                // A contact listed in more than one department is stored once; the entry from the
                // later department overwrites the earlier one.
                PERSONINFO.put(contact.getId(), contact);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending request keeps its callback from touching views and the progress
        // dialog after the fragment is gone.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Clearing the results and the search text first means each resume starts with the tab
        // frame showing.
        clearInfo();
        if (PERSONINFO == null || PERSONINFO.size() == 0) {
            getData();
        } else {
            init();
        }
        super.onResume();
    }

    /**
     * Emptying the search text triggers the watcher's empty branch, which hides the result list.
     */
    private void clearInfo() {
        mglist.clear();
        mcList.clear();
        etUsers.setText("");
        etUsers.clearFocus();
    }

}
