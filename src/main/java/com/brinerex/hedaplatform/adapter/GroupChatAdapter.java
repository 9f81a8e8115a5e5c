/*
 * Binds one chat message per row of a group conversation, showing either the other member's bubble
 * or the user's own bubble depending on the message's from value. Avatars for both sides are
 * looked up in ContactFragment.PERSONINFO by user id and loaded with BitmapUtils. Tapping an
 * avatar opens the profile screen for that id. Each row's time header is hidden when it repeats
 * the previous row's time to the first 16 characters.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.PersonActivity;
import com.brinerex.hedaplatform.activity.UserActivity;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.Chat;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupChatAdapter extends CommonAdapter<Chat> {
	private Common common = new Common();
	/**
	 * Hold the avatar views of the row currently being bound; the click listeners below are
	 * attached to whatever these fields point to during that convert call.
	 */
	private ImageView ivhisph, ivmyph;

	public GroupChatAdapter(Context context, List<Chat> list) {
		super(context, list, R.layout.item_group_chat);
	}

	@Override
	public void convert(ViewHolder holder, final Chat chat, int position) {
		int from = chat.getFrom();
		BitmapUtils bitmapUtils = new BitmapUtils(mContext);
		TextView tvothername, tvTime;
		RelativeLayout rlOther, rlMe;
		tvothername = (TextView) holder.getView(R.id.tv_other_name);
		rlOther = (RelativeLayout) holder.getView(R.id.rl_other);
		rlMe = (RelativeLayout) holder.getView(R.id.rl_me);
		tvTime = (TextView) holder.getView(R.id.tv_time);
		ivhisph = (ImageView) holder.getView(R.id.iv_face_other);
		ivmyph = (ImageView) holder.getView(R.id.iv_face_me);
		tvothername.setText(chat.getName());
		tvTime.setText(chat.getTime());
		tvTime.setVisibility(View.VISIBLE);
		// Row 0 always keeps its time header. A later row hides its header if its time string
		// contains the previous message's first 16 characters, and shows it otherwise. An empty
		// previous time leaves the header visible.
		if (position > 0) {
			String pretime = mList.get(position - 1).getTime();
			String nowtime = mList.get(position).getTime();
			if (!"".equals(pretime)) {
				String pret = StringUtils.substring(pretime, 0, 16);
				if (nowtime.indexOf(pret) != -1) {
					tvTime.setVisibility(View.GONE);
				} else {
					tvTime.setVisibility(View.VISIBLE);
				}
			}
		}
		String micon = ContactFragment.PERSONINFO.get(MainActivity2.uid)
				.getIcon();
		String hicon = ContactFragment.PERSONINFO.get(chat.getMessageuid())
				.getIcon();
		// Only an icon containing upload and not containing http is loaded from the server through
		// common.getUrl; every other icon string shows the built-in face image.
		if (micon.indexOf("upload") != -1 && micon.indexOf("http") == -1) {
			bitmapUtils.display(ivmyph, common.getUrl(micon, mContext));

		} else {
			ivmyph.setImageResource(R.drawable.face);
		}
		if (hicon.indexOf("upload") != -1 && hicon.indexOf("http") == -1) {
			bitmapUtils.display(ivhisph, common.getUrl(hicon, mContext));
		} else {
			ivhisph.setImageResource(R.drawable.face);
		}
		TextView tv;
		// A from value of 1 marks a message from someone else; every other value is drawn as the
		// user's own message.
		if (from == 1) {
			rlOther.setVisibility(View.VISIBLE);
			rlMe.setVisibility(View.GONE);
			tv = (TextView) holder.getView(R.id.tv_content_other);
			tv.setText(chat.getContent());
		} else {
			rlOther.setVisibility(View.GONE);
			rlMe.setVisibility(View.VISIBLE);
			tv = (TextView) holder.getView(R.id.tv_content_me);
			tv.setText(chat.getContent());
		}
		ivmyph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 启动个人信息页面
				Intent intent1 = new Intent(mContext, UserActivity.class);
				intent1.putExtra("id", MainActivity2.uid);
				mContext.startActivity(intent1);
			}
		});
		ivhisph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, PersonActivity.class);
				intent.putExtra("id", chat.getMessageuid());
				mContext.startActivity(intent);
			}
		});
	}
}
