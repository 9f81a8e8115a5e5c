/*
 * Shows a contacts screen with two tabs, a mail-list fragment and a group fragment, swapped inside
 * one container, plus a search box that covers the container with a filtered list while it holds
 * text. Typed text goes to Common's search methods, and which search runs depends on which
 * fragment is hidden; tapping a result opens a group chat, a person page or the user's own page.
 * getData posts the stored token to the mail-list endpoint, fills the static department list and
 * id-to-contact map, then re-applies the current tab. Views must be injected before init runs.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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
import com.brinerex.hedaplatform.adapter.ContactAdapter;
import com.brinerex.hedaplatform.adapter.GroupAdapter;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.fragment.MailListFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.view.CustomProgressDialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ContactFragmentActivity extends BaseActivity{
	
	/**
	 * Department groups from the last successful response; static, so shared by every instance and
	 * kept after this activity is destroyed.
	 */
	public static List<ContactGroup> mList = new ArrayList<>();
	/**
	 * Rebuilt from mList by savePersonInfo; when two contacts share an id, the one read last wins.
	 */
	public static Map<String,Contact> PERSONINFO = new HashMap<>();
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	@ViewInject(R.id.ll_frame)
	private LinearLayout llFrame;
	@ViewInject(R.id.lv_contact)
	private ListView lvContact;
	@ViewInject(R.id.iv_mail_list)
	private ImageView ivMailList;
	@ViewInject(R.id.iv_group_contact)
	private ImageView ivGroupContact;
	@ViewInject(R.id.rl_mail_list)
	private RelativeLayout rlMailList;
	@ViewInject(R.id.rl_group_contact)
	private RelativeLayout rlGroupContact;
	@ViewInject(R.id.et_users)
	private EditText etUsers;
	private SharedPreferences pref;

	/**
	 * Starts from the "users" intent extra, which may be null, and is later replaced with the raw
	 * Response text in getData.
	 */
	private String users = "";

	/**
	 * Kept so onDestroy can cancel a request that is still pending.
	 */
	private HttpHandler<String> httpHandler = null;
	
	private CustomProgressDialog progressDialog = null;
	/**
	 * Chooses which tab is re-applied after init and after loading data; true picks the mail list,
	 * and nothing here sets it to false.
	 */
	private boolean firstb = true;
	private Gson gson = new Gson();
	private List<Contact> mcList = new ArrayList<>();
	private ContactAdapter mcAdapter = null;
	private GroupAdapter mgAdapter = null;
	private List<GroupListItem> mglist = new ArrayList<>();
	
	private Common common = new Common();
	
	/**
	 * Index 0 is the mail list and index 1 the group fragment; the search watcher and the item
	 * click listener test index 0's hidden state to tell which tab is active.
	 */
	private ArrayList<Fragment> management_fragment = new ArrayList<Fragment>() {{
        add(new MailListFragment());
        add(new GroupChatFragment());
    }};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management_contact);
		// Fills the @ViewInject fields, which init reads straight away.
		ViewUtils.inject(this);
		init();

	}

	private void init() {
		tvHeaderTitle.setText("联系人");
		if(getIntent()!=null) {
			users = getIntent().getStringExtra("users");
		}
		etUsers.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text replaces the fragment container with the result list; empty text
				// brings the container back.
				if(StringUtil.isNotEmpty(s.toString())){
					// A hidden mail list means the group tab is showing, so groups are searched
					// instead of contacts.
					if(management_fragment.get(0).isHidden()){
						mglist.clear();
						mglist=common.searchGroup(s.toString());
						
						mgAdapter = new GroupAdapter(ContactFragmentActivity.this, mglist, R.layout.item_group);
						lvContact.setAdapter(mgAdapter);
						lvContact.setVisibility(View.VISIBLE);
						llFrame.setVisibility(View.GONE);
					}else{
						mcList.clear();
						mcList = common.search(s.toString());
						mcAdapter = new ContactAdapter(
								ContactFragmentActivity.this,
								mcList
						);
						lvContact.setAdapter(mcAdapter);
						lvContact.setVisibility(View.VISIBLE);
						llFrame.setVisibility(View.GONE);
					}
				}else{
					llFrame.setVisibility(View.VISIBLE);
					lvContact.setVisibility(View.GONE);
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
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same hidden test as the watcher, so position indexes the list the
                // current adapter was built from.
                if (management_fragment.get(0).isHidden()) {
                    GroupListItem groupListItem = mglist.get(position);
                    Intent intent = new Intent(ContactFragmentActivity.this, GroupChatListActivity.class);
                    intent.putExtra("groupname", groupListItem.getName());
                	intent.putExtra("groupid", groupListItem.getId());
                    intent.putExtra("owner", groupListItem.getOwner());
                    startActivity(intent);
                    // Only the group path closes this screen; the contact path leaves it on the
                    // back stack.
                    finish();
                } else {
                    Contact contact = mcList.get(position);

                    Intent intent;
                    // The current user's own entry opens UserActivity rather than PersonActivity.
                    if (contact.getId().equals(MainActivity2.uid)) {
                        intent = new Intent(ContactFragmentActivity.this, UserActivity.class);
                    } else {
                        intent = new Intent(ContactFragmentActivity.this, PersonActivity.class);
                    }
                    intent.putExtra("id", contact.getId());
                    startActivity(intent);
                }
            }
        });

		pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// callOnClick runs the matching tab branch of onClick, which adds the first fragment,
		// since none has been added yet.
		if(firstb)
			rlMailList.callOnClick();
		else
			rlGroupContact.callOnClick();

	}

	@OnClick({R.id.tv_cancel,R.id.iv_back,R.id.iv_create_group,R.id.rl_mail_list,R.id.rl_group_contact})
	public void onClick(View v){
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			MainActivity2.isfromnotice = false;
			break;
		case R.id.iv_create_group:
			Intent ni = new Intent(ContactFragmentActivity.this,CreateGroupActivity.class);
			startActivity(ni);
			break;
		case R.id.rl_mail_list:
			// Emptying the text fires onTextChanged with an empty string, hiding the search list
			// before the tab changes.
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
		case R.id.tv_cancel:
			etUsers.setText("");
			etUsers.clearFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * Each fragment is added to fl_indent once and afterwards only hidden or shown, so it keeps
	 * its state between tab switches. Example: on the first mail-list click the group fragment is
	 * not added, so nothing is hidden and the mail list is added.
	 */
	private void switchContent(Fragment from, Fragment to) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		if (from.isAdded()) {
			transaction.hide(from);
		}

		// 先判断是否被add过

		if (to.isAdded()) {
			transaction.show(to);
		} else {
			// add下一个到Activity中
			transaction.add(R.id.fl_indent, to);
		}
		transaction.commit();
	}

	private void getData() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// The body is {"Token": value}, using an empty string when no token is stored.
			String myString = new JSONStringer().object().key("Token").value(
					pref.getString("token", "")).endObject()
					.toString();
			StringEntity myEntity = new StringEntity(myString,
					"UTF-8");
			params.setBodyEntity(myEntity);
			// The host comes from the stored "url" preference.
			String url = "http://" + pref.getString("url", "")
					+ "/hd/app/1.0/maillist.json";
			Log.d("url", url);
			
			httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							String data = responseInfo.result;
							Log.d("data", data);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(data);
								// optInt gives 0 when Code is absent, so a reply without a code
								// takes the success branch.
								int code = jsonObject.optInt("Code");
								if (code == 0) {
									JSONArray jArr = jsonObject.optJSONArray("Response");
									// Each array element supplies a Department and a User value.
									// User is read as text and later parsed by savePersonInfo as a
									// list of contacts.
									users = jsonObject.optString("Response");
									mList.clear();
									for (int i = 0;i<jArr.length();i++) {
										mList.add(new ContactGroup(
												jArr.optJSONObject(i)
														.optString("Department"), 
												jArr.optJSONObject(i)
														.optString("User")
										));
									}
									savePersonInfo();
									stopProgressDialog();
									// Re-applies the active tab so the view reflects the freshly
									// loaded data.
									if(firstb)
										rlMailList.callOnClick();
									else
										rlGroupContact.callOnClick();
								}else if(code == 99999){
										T.showShort(
												ContactFragmentActivity.this,
												jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(HttpException e, String s) {
							stopProgressDialog();
							T.showShort(ContactFragmentActivity.this,
									"请检查您的网络");
						}

						@Override
						public void onStart() {
							// Runs before the request is sent; the dialog is stopped on code 0, on
							// failure, or when building the request throws.
							startProgressDialog("");
							super.onStart();
						}
					});
		} catch (Exception e) {
			stopProgressDialog();
			e.printStackTrace();
		}
	}

	private void savePersonInfo() {
		PERSONINFO.clear();
		List<Contact> cList;
		for (ContactGroup contactGroup : mList) {
			cList= gson.fromJson(contactGroup.getUser(), 
						new TypeToken<List<Contact>>(){}.getType());
			// Gson returns null for empty User text, and that group is skipped.
			if (cList == null) continue;
			for (Contact contact : cList) {
				PERSONINFO.put(contact.getId(), contact);
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		// Cancelling stops a late response from updating this activity after it is destroyed.
		if(httpHandler!=null)
			httpHandler.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs every time the screen returns, so the search starts empty.
		clearInfo();
		super.onResume();
	}

	private void clearInfo() {
		// Clearing the text afterwards fires the watcher, which shows the fragment container
		// again.
		mglist.clear();
		mcList.clear();
		etUsers.setText("");
		etUsers.clearFocus();
	}

}
