/*
 * Lets the user pick contacts either to start a new group chat or to invite more people to an
 * existing one. When opened with "groupitemids" and "groupid" extras, the current members are
 * pre-checked and locked, and Finish posts straight away with the existing group name. Otherwise
 * Finish first asks for a name. Picks come from taps in the grouped contact tree or in search
 * results typed into etPerson. Both paths go through dealWithContact, which toggles the static
 * bcheck map and the parallel name and id lists, and then setHgrid redraws the strip of chosen
 * names. createGroup posts the token, name, id and combined member ids as JSON to the save
 * endpoint.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.CheckedpersonAdapter;
import com.brinerex.hedaplatform.adapter.ContactGroupCreateAdapter;
import com.brinerex.hedaplatform.adapter.ExpandableListAdapter;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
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

/**
 * 
 * 创建群聊
 * 
 *
 */
public class CreateGroupActivity extends BaseActivity {
	/**
	 * Ids of members already in the group when opened from a group chat, or null for a new group;
	 * dealWithContact refuses to toggle any id found here. It is static, so init resets it on
	 * every launch.
	 */
	public static String[] ids;
	/**
	 * Checked state keyed by contact id: true for existing members and current picks, false once a
	 * pick is undone, and absent if never touched. It is static and cleared in init.
	 */
	public static Map<String, Boolean> bcheck = new HashMap<String, Boolean>();
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	@ViewInject(R.id.explistview)
	private android.widget.ExpandableListView explistview;
	private ExpandableListAdapter adapter;

	@ViewInject(R.id.hsv_name)
	private HorizontalScrollView hsvName;
	@ViewInject(R.id.gv_checked_person)
	private GridView gvCheckedPerson;
	@ViewInject(R.id.lv_search_person)
	private ListView lvSearch_Person;
	@ViewInject(R.id.et_person)
	private EditText etPerson;
	private CheckedpersonAdapter checkedPersonAdapter;
	private Gson gson = new Gson();
	private ContactGroupCreateAdapter mListAdapter = null;
	/**
	 * namelist and nameidlist are parallel, in pick order, holding only new picks; the delete-key
	 * handler removes the last entry of both together.
	 */
	private List<String> namelist = new ArrayList<String>();
	private List<String> nameidlist = new ArrayList<String>();
	/**
	 * Ids of members already in the group, sent ahead of the new picks in createGroup.
	 */
	private List<String> fnameidlist = new ArrayList<String>();
	private HttpHandler<String> httpHandler = null;
	private String groupid = "";
	private String groupname;
	private boolean isfromchatgroup = false;
	private Common common = new Common();
	private List<Contact> idSearchList = new ArrayList<Contact>();
	/**
	 * iseditempty mirrors whether the search box is empty, and isSeconddl records that one Delete
	 * press has already landed on the empty box.
	 */
	private boolean iseditempty = true;
	private boolean isSeconddl = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		// Static state is reset before the extras are read, so checks from an earlier visit do not
		// carry over.
		ids = null;
		bcheck.clear();
		fnameidlist.clear();
		nameidlist.clear();
		Intent in = this.getIntent();
		if (in != null) {
			Bundle b = this.getIntent().getExtras();
			if (b != null) {
				ids = b.getStringArray("groupitemids");
				groupid = b.getString("groupid");
				// The existing group's name is read from the cache in GroupChatFragment under
				// groupid, so an invite reuses it instead of prompting.
				groupname = GroupChatFragment.groupItemIds.get(groupid)
						.getName();
				for (String d : ids) {
					bcheck.put(d, true);
					fnameidlist.add(d);
				}
				isfromchatgroup = true;
			}
		}
		tvHeaderTitle.setText("发起群聊");
		adapter = new ExpandableListAdapter(ContactFragment.mList, this);
		explistview.setAdapter(adapter);

		mListAdapter = new ContactGroupCreateAdapter(CreateGroupActivity.this,
				idSearchList);
		lvSearch_Person.setAdapter(mListAdapter);

		explistview
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// A true result means the contact is locked (an existing member or the
						// current user); then nothing changed, so no refresh is needed.
						if (!dealWithContact(getid(groupPosition, childPosition))) {
							setHgrid();
							adapter.notifyDataSetChanged();
						}
						// Returning false leaves the click unconsumed.
						return false;
					}
				});

		lvSearch_Person.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dealWithContact(idSearchList.get(position));
				setHgrid();
				adapter.notifyDataSetChanged();
				mListAdapter.notifyDataSetChanged();
				// Clearing the text fires the watcher, which hides the results and shows the tree
				// again.
				etPerson.setText("");
			}
		});

		etPerson.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isNotEmpty(s.toString())) {
					iseditempty = false;
					isSeconddl = false;
					idSearchList.clear();
					// common.search yields a new list object, so the adapter is rebuilt around it;
					// the old adapter would still hold the previous list.
					idSearchList = common.search(s.toString());
					explistview.setVisibility(View.GONE);
					lvSearch_Person.setVisibility(View.VISIBLE);
					mListAdapter.notifyDataSetChanged();
					mListAdapter = new ContactGroupCreateAdapter(
							CreateGroupActivity.this, idSearchList);
					lvSearch_Person.setAdapter(mListAdapter);
				} else {
					// The key listener reads iseditempty to decide whether Delete should remove a
					// pick.
					iseditempty = true;
					lvSearch_Person.setVisibility(View.GONE);
					explistview.setVisibility(View.VISIBLE);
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

		// 输入框为空时，第一次删除键只做标记，第二次删除最后一个已选联系人
		etPerson.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Example: picks [A, B] and an empty box. The first Delete only sets
					// isSeconddl; the second unchecks B, drops it from both lists and resets the
					// flag, so removing A needs two more presses. Typing any text also resets the
					// flag. True consumes the key.
					if (iseditempty) {
						flag = true;
						if (isSeconddl) {
							if (nameidlist.size() > 0) {
								isSeconddl = false;
								bcheck.put(nameidlist.get(nameidlist.size() - 1),
										false);
								namelist.remove(namelist.size() - 1);
								nameidlist.remove(nameidlist.size() - 1);
								mListAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								setHgrid();
							}
						} else {
							isSeconddl = true;
						}
					} else {
						flag = false;
					}
				} else {
					flag = false;
				}
				return flag;
			}
		});
	}

	// 刷新已选联系人的横向列表
	private void setHgrid() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sizes are dp scaled by density. Example: 3 names at density 2.0 give a grid 3*49*2 = 294
		// px wide with 90 px columns. With one column per name, all names sit in one row, and the
		// scroll view then jumps to its right end.
		int width = 45;
		float den = dm.density;
		int div = 49;
		int gridviewWidth = (int) (namelist.size() * div * den);
		int itemWidth = (int) (width * den);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
		gvCheckedPerson.setLayoutParams(params);
		checkedPersonAdapter = new CheckedpersonAdapter(
				CreateGroupActivity.this, namelist);
		gvCheckedPerson.setNumColumns(nameidlist.size());
		gvCheckedPerson.setColumnWidth(itemWidth);
		gvCheckedPerson.setAdapter(checkedPersonAdapter);
		hsvName.fullScroll(View.FOCUS_RIGHT);
	}

	// 获取分组中指定位置的联系人
	private Contact getid(int groupPosition, int childPosition) {

		// Each group stores its members as a JSON string that is decoded on every click;
		// childPosition indexes the decoded list.
		String str = ContactFragment.mList.get(groupPosition).getUser();

		List<Contact> mList = gson.fromJson(str,
				new TypeToken<List<Contact>>() {
				}.getType());
		return mList.get(childPosition);
	}

	/**
	 * Returns true, changing nothing, when the contact is in ids or is MainActivity2.uid.
	 * Otherwise it flips the bcheck entry and adds the name and id to, or removes them from, the
	 * lists. A null contact returns false with no effect.
	 */
	private boolean dealWithContact(Contact contact) {
		boolean ischeck = false;
		if (contact != null) {
			String uid = contact.getId();
			String name = contact.getName();
			if (ids != null && BaseUtil.useLoop(ids, uid)) {
				ischeck = true;
			} else {
				if (uid.equals(MainActivity2.uid)) {
					ischeck = true;
				} else {
					boolean preb = false;
					// A missing entry counts as unchecked, so the first tap selects.
					if (bcheck.get(uid) != null) {
						preb = bcheck.get(uid);
					}
					bcheck.put(uid, !preb);
					if (preb) {
						namelist.remove(name);
						nameidlist.remove(uid);
					} else {
						namelist.add(name);
						nameidlist.add(uid);
					}
				}
			}
		}
		return ischeck;
	}

	/**
	 * Joins elements with commas and cuts the trailing one. Example: [a, b] builds "a,b," and
	 * returns "a,b"; null or empty returns "".
	 */
	public String listToString(List list) {
		String str = "";
		if (list != null && list.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i)).append(",");
			}
			str = sb.toString().substring(0, sb.toString().length() - 1);
		}
		return str;
	}

	@OnClick({ R.id.iv_back, R.id.tv_finish })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.tv_finish:
			// New groups go through the name dialog, which calls createGroup only after a
			// non-empty name is entered.
			if (isfromchatgroup) {
				createGroup();
			} else {
				createGroupName();
			}
			break;
		default:
			break;
		}
	}

	private void createGroup() {
		try {
			// idList is what the server receives. newnameidlist holds the same existing-then-new
			// ids without the creator and is written back to the cache on an invite.
			List<String> idList = new ArrayList<String>();
			List<String> newnameidlist = new ArrayList<String>();
			for (String s : fnameidlist) {
				// Ids are sent as a JSON array. Example: ids a and b give "Users":["a","b"].
				idList.add(s);
				newnameidlist.add(s);
			}
			for (String s : nameidlist) {
				idList.add(s);
				newnameidlist.add(s);
			}
			if(!isfromchatgroup){
				// For a new group the creator's own id joins Users, since dealWithContact never
				// lets it be picked.
				idList.add(MainActivity2.uid);
			}
			RequestParams params = NetUtil.getJsonRequestParams();
			// Example body: {"Token":"…","Name":"Team","Id":…,"Users":["a","b"]}. For a new group,
			// Id keeps its initial value because no extras set groupid.
			String myString = new JSONStringer()
					.object()
					.key("Token")
					.value(pref.getString("token", ""))
					.key("Name")
					.value(groupname)
					.key("Id")
					.value(groupid)
					.key("Users")
					.value(new JSONArray(idList))
					.endObject().toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			String url = getUrl("/hd/user/group/save.json");
			httpHandler = NetUtil
					.getHttpUtils()
					.send(HttpRequest.HttpMethod.POST,
							url, params, new RequestCallBack<String>() {
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									stopProgressDialog();
									String data = responseInfo.result;
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(data);
										int code = jsonObject.optInt("Code");
										// Code 0 means success, and any other code shows the
										// server's Message. getJSONObject throws when Response is
										// missing, so the catch below skips the toast and finish.
										if (code == 0) {
											jsonObject.getJSONObject("Response");
											if (isfromchatgroup) {
												T.showShort(
														CreateGroupActivity.this,
														"邀请成功");
												// Replaces the cached group's member ids so the chat
												// list sees the new members; the put stores the same
												// object back.
												GroupListItem cpl = GroupChatFragment.groupItemIds
														.get(groupid);
												cpl.setUsers(newnameidlist
														.toArray(new String[newnameidlist
																.size()]));
												GroupChatFragment.groupItemIds
														.put(groupid, cpl);
												finish();
											} else {
												T.showShort(
														CreateGroupActivity.this,
														"创建成功");
												finish();
											}
										} else {
											T.showShort(
													CreateGroupActivity.this,
													jsonObject.optString("Message"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onStart() {
									super.onStart();
									// The progress dialog opened here is closed in both onSuccess
									// and onFailure.
									startProgressDialog("");
								}

								@Override
								public void onFailure(HttpException e,
										String s) {
									stopProgressDialog();
									T.showShort(
											CreateGroupActivity.this,
											getResources().getString(
													R.string.network_error));
								}
							});
		} catch (Exception e) {
			// A failure while building the body is printed and no request is sent.
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog holding an EditText. Confirm with non-empty text stores groupname and calls
	 * createGroup, empty text shows a hint, and Cancel does nothing; the dialog closes either way.
	 */
	public void createGroupName() {
		final EditText editText = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("请输入群名称").setView(editText)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						groupname = editText.getText().toString();
						if (groupname != null && !"".equals(groupname)) {
							createGroup();
						} else {
							T.showShort(CreateGroupActivity.this,
									"请输入群名称");
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		final AlertDialog dialog = builder.create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard open once the name field gains focus inside the
					// dialog.
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		if (httpHandler != null) {
			// Cancels any request still running when the screen is destroyed.
			httpHandler.cancel();
		}
		super.onDestroy();
	}


}
