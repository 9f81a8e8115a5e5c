/*
 * Binds contacts in the group-creation picker, showing name, avatar, activation label and a check
 * image. The check state comes from the static map CreateGroupActivity.bcheck, keyed by contact
 * id. The local user and any id found in CreateGroupActivity.ids get the grey tg_cont_select_nor
 * image. Because that image is set last, it overrides the checked or unchecked one.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.CreateGroupActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class ContactGroupCreateAdapter extends CommonAdapter<Contact> {
    private Common common;
    public ContactGroupCreateAdapter(Context context, List<Contact> datas) {
        super(context, datas, R.layout.item_creat_group);
        common=new Common();
    }

    @Override
    public void convert(ViewHolder holder, Contact contact, int position) {
        BitmapUtils bitmapUtils=new BitmapUtils(mContext);
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        tvName.setText(contact.getName());

        ImageView phone = (ImageView) holder.getView(R.id.iv_face_other);
        ImageView ivcheck = (ImageView) holder.getView(R.id.iv_check);

        // getIcon() must not be null; only relative upload paths are fetched, and anything else
        // shows the default face.
        if (contact.getIcon().indexOf("upload")!=-1&&contact.getIcon().indexOf("http")==-1){
            bitmapUtils.display(phone, common.getUrl(contact.getIcon(), mContext));
        }else{
            phone.setImageResource(R.drawable.face);
        }
        // A contact with no map entry counts as unchecked, and the null check keeps a missing
        // Boolean from being unboxed.
        if (CreateGroupActivity.bcheck.get(contact.getId()) != null && CreateGroupActivity.bcheck.get(contact.getId())) {
            ivcheck.setImageResource(R.drawable.tg_cont_select_down);
        } else
            ivcheck.setImageResource(R.drawable.tg_cont_select_up);
        if(contact.getActive()!=null&&Boolean.TRUE.equals(contact.getActive().getApp())){
            ((TextView) holder.getView(R.id.user_active)).setText("激活");
        }else{
            ((TextView)holder.getView(R.id.user_active)).setText("未激活");
        }

        // getId() must not be null here, or equals throws.
        if(contact.getId().equals(MainActivity2.uid)){//自己和已被组拉起来的人不能再次被选择（变成灰色）
            ivcheck.setImageResource(R.drawable.tg_cont_select_nor);
        }
        // This runs after the own-id test, so a listed id is greyed even when bcheck marks it as
        // checked.
        if(BaseUtil.useLoop(CreateGroupActivity.ids, contact.getId())){
            ivcheck.setImageResource(R.drawable.tg_cont_select_nor);
        }
    }
}
