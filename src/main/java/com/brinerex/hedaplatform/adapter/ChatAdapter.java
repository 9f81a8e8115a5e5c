/*
 * Binds one chat message per row. It shows the "other" bubble or the "me" bubble depending on the
 * message's from flag, and hides the timestamp when it matches the previous message's time to the
 * minute. Both avatars are looked up in ContactFragment.PERSONINFO: the local user by
 * MainActivity2.uid and the other party by the message's uid. An avatar is loaded through
 * BitmapUtils only when its icon is a relative upload path. Tapping an avatar opens a profile
 * screen for that user's id.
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

public class ChatAdapter extends CommonAdapter<Chat> {
    private Common common;

    public ChatAdapter(Context context, List<Chat> datas) {
        super(context, datas, R.layout.item_chat);
        common=new Common();
    }

    @Override
    public void convert(ViewHolder holder, final Chat chat, int position) {
        int from = chat.getFrom();
        RelativeLayout rl_other;
        RelativeLayout rl_me;
        TextView tv_time;


        // A BitmapUtils is built from mContext on every bind and used for both avatars of this
        // row.
        BitmapUtils bitmapUtils=new BitmapUtils(mContext);

        rl_other= (RelativeLayout) holder.getView(R.id.rl_other);
        rl_me= (RelativeLayout) holder.getView(R.id.rl_me);

        ivhisph= (ImageView) holder.getView(R.id.iv_face_other);
        ivmyph= (ImageView) holder.getView(R.id.iv_face_me);

        tv_time = (TextView) holder.getView(R.id.tv_time);

        tv_time.setText(chat.getTime());
        // The time is made visible first so that a recycled row which hid it starts from a known
        // state; the block below may then hide it again.
        tv_time.setVisibility(View.VISIBLE);

        // 与上一条消息同一分钟时隐藏时间
        if (position>0) {
            // Only the first 16 characters of the previous time are used as the prefix;
            // StringUtils.substring returns the whole string when it is shorter. For example,
            // "12:34:56 ab" gives the prefix "12:34:56 ab", and the time hides only if the current
            // time contains it.
            String pretime = mList.get(position - 1).getTime();
            String nowtime = mList.get(position).getTime();
            // An empty previous time skips the comparison, so the time stays visible.
            if (!"".equals(pretime)) {
                String pret = StringUtils.substring(pretime, 0, 16);
                if (nowtime.indexOf(pret) != -1) {
                    tv_time.setVisibility(View.GONE);
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                }
            }
        }
        // Both lookups require PERSONINFO to hold an entry for the uid; a missing entry gives null
        // and getIcon() then throws.
        String micon=ContactFragment.PERSONINFO.get(MainActivity2.uid).getIcon();
        String hicon=ContactFragment.PERSONINFO.get(chat.getMessageuid()).getIcon();
        //设置头像
        if (micon.indexOf("upload")!=-1&&micon.indexOf("http")==-1){
            bitmapUtils.display(ivmyph, common.getUrl(micon, mContext));
        }else{
            ivmyph.setImageResource(R.drawable.face);
        }
        if (hicon.indexOf("upload")!=-1&&hicon.indexOf("http")==-1){
            bitmapUtils.display(ivhisph, common.getUrl(hicon, mContext));
        }else{
            ivhisph.setImageResource(R.drawable.face);
        }
        // A from value of 1 shows the other party's layout; any other value, including 0, shows
        // the local user's layout.
        if (from == 1) {
            rl_other.setVisibility(View.VISIBLE);
            rl_me.setVisibility(View.GONE);
            TextView tv_content_other = (TextView) holder.getView(R.id.tv_content_other);
            tv_content_other.setText(chat.getContent());
        } else {
            rl_other.setVisibility(View.GONE);
            rl_me.setVisibility(View.VISIBLE);
            TextView tv_content_me = (TextView) holder.getView(R.id.tv_content_me);
            tv_content_me.setText(chat.getContent());
        }


        //自己的个人中心
        ivmyph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext, UserActivity.class);
                intent.putExtra("id", MainActivity2.uid);
                mContext.startActivity(intent);
            }
        });
        //他人的个人中心
        ivhisph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at click time from the chat captured for this row.
                String messageUid=chat.getMessageuid();
                Intent intent=new Intent(mContext,PersonActivity.class);
                intent.putExtra("id",messageUid);
                intent.putExtra("from","ChatList");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * These avatar views are reassigned in every convert call and hold only the most recently
     * bound row's views.
     */
    private ImageView ivhisph;
    private ImageView ivmyph;
}
