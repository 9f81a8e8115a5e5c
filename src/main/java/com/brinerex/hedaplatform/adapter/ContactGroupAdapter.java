/*
 * Renders each department as a collapsible header with a body of contacts that is rebuilt on every
 * bind. The contacts come from the JSON list in the group's user string. The expanded flag lives
 * on the ContactGroup model, so the header click and every later bind read the same state. Each
 * contact becomes an inflated item_contact view showing its name and activation label. Tapping a
 * contact opens PersonActivity with its details passed as extras.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.PersonActivity;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupAdapter extends CommonAdapter<ContactGroup> {

    public static final float[] BT_SELECTED = new float[] {
            0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0,
            0, 0, 0, 1, 0 };


    /**
     * Holds the contacts parsed for the group bound last; each convert call replaces it.
     */
    private List<Contact> mList = new ArrayList<Contact>();
    private Gson gson = new Gson();

    public ContactGroupAdapter(Context context, List<ContactGroup> datas) {
        super(context, datas, R.layout.item_contact_group);
    }

    @Override
    public void convert(ViewHolder holder, final ContactGroup contactGroup, int position) {

        String people=contactGroup.getDepartment();
        ((TextView) holder.getView(R.id.tv_department)).setText(people);
        final LinearLayout llContents = (LinearLayout) holder.getView(R.id.ll_contact);
        RelativeLayout rlHeader = (RelativeLayout) holder.getView(R.id.rl_header);
        final ImageView ivArrow = (ImageView) holder.getView(R.id.iv_arrow);
        // The model flag is flipped together with the view, so a later rebind applies the same
        // state through the block below. Expanded means the body is visible with the down arrow;
        // collapsed means the body is gone with the up arrow.
        rlHeader.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactGroup.isexpand()) {
                    contactGroup.setIsexpand(false);
                    llContents.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.drawable.icon_arrow_up);

                } else {
                    contactGroup.setIsexpand(true);
                    llContents.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });

        //初始化默认界面
        if (contactGroup.isexpand()) {
            // The stored state is applied on every bind, because a recycled holder may still show
            // another group's expansion.
            llContents.setVisibility(View.VISIBLE);
            ivArrow.setImageResource(R.drawable.icon_arrow_down);
        } else {
            llContents.setVisibility(View.GONE);
            ivArrow.setImageResource(R.drawable.icon_arrow_up);
        }

        // 删除所有已存在的子项
        llContents.removeAllViews();
        //开始序列化json数据user
        String goups=contactGroup.getUser();
        // Gson returns null for a null or empty string, so the check below also covers a group
        // with no user data.
        mList=gson.fromJson(goups, new TypeToken<List<Contact>>(){}.getType());

        //如果子项还有朋友的话
        if (mList != null && mList.size()>0) {
            //循环该组好友的个数
            for (int i = 0; i < mList.size(); i++) {
                // 添加子View item
                final LinearLayout llContent = (LinearLayout) LayoutInflater.from(
                        mContext).inflate(R.layout.item_contact, null);
                // Only the name and activation label are filled on the inflated view; its avatar
                // is not set here.
                TextView tvItem = (TextView) llContent
                        .findViewById(R.id.tv_name);
                tvItem.setText(mList.get(i).getName());

                // The contact is captured per iteration, so each child's click opens its own
                // contact rather than the last one parsed.
                final Contact contact = mList.get(i);

                // 激活
                if (contact.getActive() != null && Boolean.TRUE.equals(contact.getActive().getApp())){
                    ((TextView)llContent.findViewById(R.id.user_active)).setText("激活");
                }else{
                    ((TextView)llContent.findViewById(R.id.user_active)).setText("未激活");
                }

                llContents.addView(llContent);
                llContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(mContext, PersonActivity.class);
                        // The "active" extra uses the same test as the label, so the opened screen
                        // agrees with what the row showed.
                        if (contact.getActive() != null && Boolean.TRUE.equals(contact.getActive().getApp()))
                            intent.putExtra("active", Boolean.TRUE);
                        else
                            intent.putExtra("active", Boolean.FALSE);
                        intent.putExtra("name", contact.getName());
                        intent.putExtra("mobile", contact.getMobi());
                        intent.putExtra("ashort", contact.getShort());
                        intent.putExtra("email", contact.getEmail());
                        intent.putExtra("id", contact.getId());
                        intent.putExtra("duty", contact.getDuty());
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

}
