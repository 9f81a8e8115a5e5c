/*
 * Binds one contact per row with its name, avatar and activation label. The avatar is fetched only
 * for a relative upload path, otherwise the default face is shown. The label reads 激活 only when
 * the contact has an activation record whose app flag is Boolean.TRUE.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class ContactAdapter extends CommonAdapter<Contact> {
    private Common common;

    public ContactAdapter(Context context, List<Contact> datas) {
        super(context, datas, R.layout.item_contact);
        common=new Common();
    }

    @Override
    public void convert(ViewHolder holder, final Contact contact, int position) {
        BitmapUtils bitmapUtils=new BitmapUtils(mContext);
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        tvName.setText(contact.getName());
        ivphoto= (ImageView) holder.getView(R.id.iv_face_other);
        // getIcon() must not be null here, or indexOf throws.
        if (contact.getIcon().indexOf("upload")!=-1&&contact.getIcon().indexOf("http")==-1){
            bitmapUtils.display(ivphoto, common.getUrl(contact.getIcon(), mContext));
        }else{
            ivphoto.setImageResource(R.drawable.face);
        }
        // contacer是否激活
        if(contact.getActive()!=null&&Boolean.TRUE.equals(contact.getActive().getApp())){
            ((TextView)holder.getView(R.id.user_active)).setText("激活");
        }else{
            ((TextView)holder.getView(R.id.user_active)).setText("未激活");
        }
    }

    /**
     * Reassigned on each bind; it holds the avatar view of the last bound row.
     */
    private ImageView ivphoto;

}
