/*
 * Shows the event list. On each resume, and on each broadcast with the MESSAGE action, it rebuilds
 * mList from locally stored ReceiveMsg rows for the current phone and cid. refresh then copies
 * these into newList, which the adapter displays. newList is sorted with common unless the
 * classification toggle is on. Tapping an Alarm row opens MessageSystemActivity with its Event and
 * Type and zeroes that row's unread count in memory. The receiver is registered in init during
 * onCreate and unregistered in onDestroy.
 */
package com.brinerex.hedaplatform.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.MessageTopicAdapter;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.model.MessageTopic;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 事件中心
 */
public class AlarmTopicActivity extends BaseActivity {

	private static final String TAG = "MessageTopicActivity";

	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	@ViewInject(R.id.lv_message)
	private ListView lvMessage;
	@ViewInject(R.id.iv_action)
	private ImageView action;

	/**
	 * Topics built from the database by systemMsg; emptied and refilled on every getData.
	 */
	private List<MessageTopic> mList = new ArrayList<MessageTopic>();
	/**
	 * Display copy given to the adapter when it is created; refresh must clear and refill it in
	 * place, because the adapter keeps this same list reference.
	 */
	private List<MessageTopic> newList = new ArrayList<MessageTopic>();
	private MessageTopicAdapter mAdapter = null;
	private HttpHandler<String> httpHandler = null;

	private List<GroupListItem> mglist = new ArrayList<GroupListItem>();

	private DbUtils db;
	private Gson gson = new Gson();
	private messageCountReceiver receiver;

	private Common common = new Common();
	/**
	 * When true, refresh skips sorting, so rows keep the order in which systemMsg added them.
	 */
	private boolean isclassification = false;// 是否分类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_topic);
		ViewUtils.inject(this);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");
		receiver = new messageCountReceiver();
		registerReceiver(receiver, filter);

		db = DbUtils.create(this);
		tvHeaderTitle.setText("事件中心");
		// The classification toggle starts hidden; its listener below is still wired, so making
		// the view visible enables it.
		action.setVisibility(View.GONE);
		action.setImageResource(R.drawable.classification1);
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isclassification = !isclassification;
				if (isclassification)
					action.setImageResource(R.drawable.classification2);
				else {
					action.setImageResource(R.drawable.classification1);
				}
				refresh();
			}
		});

		lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter was built over newList, so the same position is also used against
				// newList further down.
				MessageTopic messageTopic = mAdapter.getItem(position);
				if (messageTopic.getType().equals("Alarm")) {
					Intent i = new Intent(AlarmTopicActivity.this, MessageSystemActivity.class);
					i.putExtra("Event", messageTopic.getEvent());
					i.putExtra("Type", messageTopic.getType());
					startActivity(i);
				}

				// Only the in-memory topic changes, and mList and newList share it; the next
				// getData rebuilds it with the unread count stored in the database.
				newList.get(position).setUnread(0);
				refresh();
			}
		});
	}

	/**
	 * mList is emptied before systemMsg so that repeated reloads do not duplicate rows.
	 */
	private void getData() {
		mList.clear();
		systemMsg();
		refresh();
	};

	// 系统消息
	public void systemMsg() {
		try {
			String phone = pref.getString("phone", "");
			// Rows must match the stored phone and cid and have a Name other than the excluded
			// literal; results are ordered on Created.
			List<ReceiveMsg> list = db.findAll(Selector.from(ReceiveMsg.class).where("phone", "=", phone)
					.and("cid", "=", pref.getString("cid", "")).and(WhereBuilder.b("Name", "!=", "指挥中心")).orderBy("Created", true));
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
					// Non-text messages get a detail-page link in fromId: the server base from
					// getUrl, the stored token, then station sensor, id, name and sn as hash
					// parameters. A null type throws here and ends in the catch.
					if (!type.equals("text")) {
						messageTopic.setFromId(getUrl("/static/apps/scada/zw/index.html?") + "token=" + pref.getString("token", "")
								+ "#&view/detail.html?station=" + lastMsg.getStSensor() + "&id=" + lastMsg.getStId() + "&name=" + lastMsg.getStName()
								+ "&sn=" + lastMsg.getStSn());
					}
					mList.add(messageTopic);
				}
			}
		} catch (Exception e) {
			// Any failure shows a toast; topics added before the failure stay in mList and are
			// still displayed by refresh.
			e.printStackTrace();
			Toast.makeText(this, "事件加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void refresh() {
		newList.clear();
		newList.addAll(mList);
		if (!isclassification)
			Collections.sort(newList, common);
		// The adapter is created on the first refresh only; later calls just notify it, which
		// works because newList was changed in place.
		if (mAdapter == null) {
			mAdapter = new MessageTopicAdapter(this, newList, R.layout.item_message_topic);
			lvMessage.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	// 收到推送消息就重新加载一次列表
	public class messageCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Any broadcast reaching this receiver with a non-null action triggers a full
				// reload; exceptions are swallowed silently.
				if (intent.getAction() != null) {
					getData();
				}
			} catch (Exception e) {
			}
		}
	}

	@OnClick(R.id.iv_back)
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// 打开页面
		getData();

		// The list is reloaded before super.onResume, so every return to this screen picks up rows
		// stored in the meantime.
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init, so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
	}
}
