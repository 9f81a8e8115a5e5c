/*
 * Fills the shared person-card layout with the signed-in user's own details. It first hides the
 * actions that only make sense for someone else, then looks the id up in
 * ContactFragment.PERSONINFO. Without a cached contact, only the name and phone from preferences
 * are shown and the other fields stay as the layout has them. With a contact, every field is
 * filled, and the photo is loaded from the server when the icon is a relative upload path.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.lidroid.xutils.BitmapUtils;

/**
 * The signed-in user's own card (extra "id", else MainActivity2.uid): the contact the app
 * holds for that id, or the name and phone kept in preferences.
 */
public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        // Actions meant for another person's card: call, save, mail and chat.
        for (int id : new int[]{R.id.iv_phone, R.id.iv_phonebook_save, R.id.iv_phonebook_email, R.id.iv_chat}) {
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String uid = getIntent().getStringExtra("id");
        // Uses the "id" extra when given, otherwise the id in MainActivity2.uid.
        Contact contact = ContactFragment.PERSONINFO.get(uid != null ? uid : MainActivity2.uid);
        ImageView ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        // The default face is set first, so it stays when no photo is loaded and shows while a
        // remote one is loading.
        ivPhoto.setImageResource(R.drawable.face);
        if (contact == null) {
            // The login name fills both name fields, the same way contact.getName() does below.
            setText(R.id.tv_name, pref.getString("loginUser", ""));
            setText(R.id.tv_name_b, pref.getString("loginUser", ""));
            setText(R.id.tv_phone, pref.getString("phone", ""));
            return;
        }
        setText(R.id.tv_name, contact.getName());
        setText(R.id.tv_name_b, contact.getName());
        setText(R.id.tv_phone, contact.getMobi());
        setText(R.id.tv_short, contact.getShort());
        setText(R.id.tv_duty, contact.getDuty());
        setText(R.id.tv_email, contact.getEmail());
        setText(R.id.tv_office_phone, contact.getTel());
        String icon = contact.getIcon();
        // Only icons that contain "upload" and do not already contain "http" are loaded, after
        // common.getUrl turns them into a full address. For example, "/upload/a.png" is fetched,
        // while a value containing "http" keeps the default face.
        if (icon != null && icon.indexOf("upload") != -1 && icon.indexOf("http") == -1) {
            new BitmapUtils(this).display(ivPhoto, common.getUrl(icon, this));
        }
    }

    /**
     * Every id passed here must be a TextView in activity_person, or the cast fails.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
