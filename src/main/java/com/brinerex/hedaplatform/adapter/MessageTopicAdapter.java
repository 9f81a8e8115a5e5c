/*
 * Lists message conversations of several kinds (Alarm, Text, personChat, group, version), each
 * with a title, avatar, unread badge, last content, time and a delete button. getView reuses row
 * views through a ListItemView holder stored in the view's tag. Deleting goes through dldate,
 * which may first ask the server to delete a person chat, then removes the matching records from
 * the local xUtils database. After that it drops the item from the list passed to the constructor,
 * which is changed in place, refreshes the list and sends a broadcast.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaMainActivity;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.model.MessageTopic;
import com.brinerex.hedaplatform.model.PersonChat;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.view.CircleImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * 消息会话列表适配器
 * 
 */
public class MessageTopicAdapter extends BaseAdapter {
	private Context mContext;
	private int itemViewResource;// 项布局资源ID
	private List<MessageTopic> listItems;
	private LayoutInflater listContainer;// 视图容器,用于将来加载布局
	private Common common = new Common();
	/**
	 * Local database opened with DbUtils.create in the constructor; dldate deletes stored messages
	 * through it.
	 */
	private DbUtils db;
	/**
	 * Default shared preferences, which supply phone, cid, token and the isMsgChecked switch used
	 * when deleting.
	 */
	private SharedPreferences pref;

	/**
	 * Holds the child views of one inflated row so getView looks them up once and reuses them when
	 * the list hands back a convertView.
	 */
	static class ListItemView {// 自定义控件集合
		public TextView title;
		public TextView tvTime;
		public TextView tvUnread;
		public TextView tvContent;
		public TextView dele;
		public TextView pizhu;
		public LinearLayout llBution;
		public CircleImageView civ;
	}

	public MessageTopicAdapter(Context context, List<MessageTopic> list,
			int resource) {
		mContext = context;
		itemViewResource = resource;
		listItems = list;
		listContainer = LayoutInflater.from(context);
		db = DbUtils.create(context);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public MessageTopic getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes for later rows when an item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BitmapUtils bitmapUtils = new BitmapUtils(mContext);
		ListItemView listItemView = null;

		// A new row is inflated only when no view is handed back; its children are then found once
		// and cached in the tag, and otherwise the cached holder is read back.
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.title = (TextView) convertView
					.findViewById(R.id.tv_title);
			listItemView.tvTime = (TextView) convertView
					.findViewById(R.id.chat_time);
			listItemView.tvUnread = (TextView) convertView
					.findViewById(R.id.tv_unread);
			listItemView.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			listItemView.dele = (TextView) convertView
					.findViewById(R.id.delete);
			listItemView.pizhu = (TextView) convertView
					.findViewById(R.id.pizhu);
			listItemView.civ = (CircleImageView) convertView
					.findViewById(R.id.iv_face_other);
			listItemView.llBution = (LinearLayout) convertView
					.findViewById(R.id.ll_bution);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		final MessageTopic messageTopic = listItems.get(position);

		listItemView.tvContent.setText(messageTopic.getContent());
		// The unread badge is shown only for a positive count and is removed from the layout
		// otherwise.
		if (messageTopic.getUnread() > 0) {
			listItemView.tvUnread.setText(messageTopic.getUnread() + "");
			listItemView.tvUnread.setVisibility(View.VISIBLE);
		} else {
			listItemView.tvUnread.setVisibility(View.GONE);
		}
		listItemView.tvTime.setText(StringUtil.getChatTime(messageTopic
				.getTime()));
		// Every type hides the annotation button and sets the button area to 77 dp wide; alarms
		// also get the 报警 prefix on the title and the alarm icon.
		if (messageTopic.getType().equals("Alarm")) {
			listItemView.title.setText("报警" + messageTopic.getFrom());
			listItemView.civ.setImageResource(R.drawable.message_police);
			listItemView.pizhu.setVisibility(View.GONE);
			listItemView
					.llBution
					.setLayoutParams(new FrameLayout.LayoutParams(common
							.dip2px(mContext, 77), ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			listItemView.pizhu.setVisibility(View.GONE);
			listItemView
					.llBution
					.setLayoutParams(new FrameLayout.LayoutParams(common
							.dip2px(mContext, 77), ViewGroup.LayoutParams.MATCH_PARENT));
			if (messageTopic.getType().equals("Text")) {
				listItemView.title.setText(messageTopic.getFrom());
				listItemView.civ.setImageResource(R.drawable.group_heade_images);
			} else if (messageTopic.getType().equals("personChat")) {
				listItemView.title.setText(messageTopic.getFrom());
				String hicon = "";
				// If the sender's PERSONINFO lookup fails, a network toast is shown and hicon
				// stays empty, which leads to the default face below.
				try {
					hicon = ContactFragment.PERSONINFO
							.get(messageTopic.getFromId()).getIcon();
				} catch (Exception e) {
					T.showShort(mContext, "网络不畅通");
				}
				// Only an icon containing upload and not containing http is loaded from the
				// server; anything else shows the face image.
				if (hicon.indexOf("upload") != -1 && hicon.indexOf("http") == -1) {
					bitmapUtils.display(listItemView.civ,
							common.getUrl(hicon, mContext));
				} else {
					listItemView.civ.setImageResource(R.drawable.face);
				}
			} else if (messageTopic.getType().equals("group")) {
				listItemView.title.setText(messageTopic.getFrom());
				listItemView.civ.setImageResource(R.drawable.group_heade_images);
			} else if (messageTopic.getType().equals("version")) {
				listItemView.title.setText(messageTopic.getFrom());
				listItemView.civ.setImageResource(R.drawable.lead_a02_dial_icon);
			}
		}
		// The position is captured when the row is bound and is passed to dldate on click.
		listItemView.dele.setOnClickListener(new View.OnClickListener() {// 删除按钮
							@Override
							public void onClick(View arg0) {
								dldate(position);
							}
						});
		// Opens ScadaMainActivity titled 批注, with the sender id passed as appUrl.
		listItemView.pizhu.setOnClickListener(new View.OnClickListener() {// 批注点击
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(mContext, ScadaMainActivity.class);
						i.putExtra("appUrl", messageTopic.getFromId());
						i.putExtra("title", "批注");
						mContext.startActivity(i);
					};
				});
		return convertView;
	}

	/**
	 * 删除消息
	 * 
	 * @param position
	 */
	@SuppressWarnings("unchecked")
	private void dldate(int position) {
		// Deletes the conversation at position. The server is asked to delete only for personChat
		// items when isMsgChecked is set, and its reply is ignored. If the local delete succeeds,
		// the item leaves the list, the list refreshes and the broadcast is sent. On any local
		// failure the error is printed and a deletion-failed toast is shown, so the row stays.
		MessageTopic messageTopic = listItems.get(position);
		if (pref.getBoolean("isMsgChecked", false)
				&& "personChat".equals(messageTopic.getType())) {
			try {
				RequestParams params = NetUtil.getJsonRequestParams();
				String myString = new JSONStringer().object().key("Token")
						.value(pref.getString("token", "")).key("From")
						.value(messageTopic.getFromId()).endObject().toString();
				// The body is the JSON object {Token, From}. Stripping backslashes and unquoting
				// "[ and ]" turns any array serialized as a string back into a raw JSON array.
				params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"),
						"UTF-8"));
				String url = getUrl("/hd/msg/delete.json");
				NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url,
						params, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
							}

							@Override
							public void onFailure(HttpException arg0,
									String str) {
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Alarm and Text conversations are stored as ReceiveMsg rows. The rows removed are
			// those for the current phone and cid, sent by system, not of type Workorder, and
			// carrying this conversation's Event.
			if (messageTopic.getType().equals("Alarm")
					|| messageTopic.getType().equals("Text")) {
				List<ReceiveMsg> list = db.findAll(Selector
						.from(ReceiveMsg.class)
						.where("phone", "=", pref.getString("phone", ""))
						.and("cid", "=", pref.getString("cid", ""))
						.and(WhereBuilder.b("MsgFrom", "=", "system"))
						.and(WhereBuilder.b("Type", "!=", "Workorder"))
						.and(WhereBuilder.b("Event", "==",
								messageTopic.getEvent())));
				db.deleteAll(list);
			} else if (messageTopic.getType().equals("version")) {
				List<VersionMsg> mlist = db.findAll(Selector
						.from(VersionMsg.class));
				db.deleteAll(mlist);
			} else if (messageTopic.getType().equals("group")) {
				List<GroupItem> list = db
						.findAll(Selector
								.from(GroupItem.class)
								.where("phone", "=", pref.getString("phone", ""))
								.and("cid", "=", pref.getString("cid", ""))
								.and(WhereBuilder.b("GroupId", "=",
										messageTopic.getFromId())));
				db.deleteAll(list);
			} else if (messageTopic.getType().equals("personChat")) {
				List<PersonChat> list = db
						.findAll(Selector
								.from(PersonChat.class)
								.where("phone", "=", pref.getString("phone", ""))
								.and("cid", "=", pref.getString("cid", ""))
								.and(WhereBuilder.b("chatManId", "=",
										messageTopic.getFromId())));
				db.deleteAll(list);
			}
			listItems.remove(position);
			notifyDataSetChanged();
			sendcoutBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
			T.showShort(mContext, "删除失败");
		}
	}

	public String getUrl(String url) {
		String returnUrl = "http://"
				+ ExitApplication.getInstance().getPref()
						.getString("url", "") + url;
		return returnUrl;
	}

	/**
	 * Sends a broadcast with the action com.brinerex.hedaplatform.MESSAGE after a conversation is
	 * deleted.
	 */
	private void sendcoutBroadcast() {
		Intent intent = new Intent("com.brinerex.hedaplatform.MESSAGE");
		mContext.sendBroadcast(intent);
	}
}
