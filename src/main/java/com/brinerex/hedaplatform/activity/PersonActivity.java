/*
 * Shows one contact's details and lets the user call, save, email or chat with them. init reads
 * the "id" extra, looks the Contact up in ContactFragment.PERSONINFO, fills the text views and
 * builds the list of dialable numbers. onClick then dispatches the header buttons. The phone
 * button opens a single-choice dialog over that number list and dials the choice with ACTION_CALL.
 * The chat button either finishes back to an opening chat or starts ChatListActivity with the
 * contact's name and id, depending on the "from" extra.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人页面
 */
public class PersonActivity extends BaseActivity {
	/** 控件声明 */
	@ViewInject(R.id.tv_name)
	private TextView tvName;
	@ViewInject(R.id.tv_short)
	private TextView tvShorte;
	@ViewInject(R.id.tv_duty)
	private TextView tvDuty;
	@ViewInject(R.id.tv_name_b)
	private TextView tvNameb;
	@ViewInject(R.id.tv_email)
	private TextView tvEmail;
	@ViewInject(R.id.tv_phone)
	private TextView tvPhone;
	@ViewInject(R.id.tv_office_phone)
	private TextView tvOfficePhone;
	@ViewInject(R.id.iv_photo)
	private ImageView ivPhoto;
	/** 单选条目 */
	private String[] item;
	private List<String> items;
	private String name;

	/** 选中条目 */
	private String checked = "";
	private String uid;

	private Common common = new Common();

	/**
	 * True when the screen was opened with a non-empty "from" extra; the chat button then finishes
	 * instead of opening a new chat screen.
	 */
	private boolean isFromChat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		// Injection must run before init, since init writes into the @ViewInject fields.
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		if (getIntent() != null) {
			Intent i = getIntent();
			uid = i.getStringExtra("id");
			// Any non-empty "from" value counts; its content is not inspected.
			isFromChat = i.getStringExtra("from") != null && !"".equals(i.getStringExtra("from"))?true:false;
			// PERSONINFO is a static map keyed by contact id, so the contact must already be
			// loaded there before this screen opens.
			Contact contact = ContactFragment.PERSONINFO.get(uid);
			name = contact.getName();
			String phone = contact.getMobi();
			String ashort = contact.getShort();
			String officephone = contact.getTel();
			tvName.setText(name);
			tvNameb.setText(name);
			tvPhone.setText(phone);
			tvShorte.setText(ashort);
			tvDuty.setText(contact.getDuty());
			tvEmail.setText(contact.getEmail());
			tvOfficePhone.setText(officephone);
			// Empty or null numbers are skipped, so the array holds zero to three entries; a
			// contact with only a mobile and an office phone gives [mobile, office].
			items = new ArrayList<String>();
			if (phone != null && !"".equals(phone)){
				items.add(phone);
			}
			if (ashort != null && !"".equals(ashort)){
				items.add(ashort);
			}
			if (officephone != null && !"".equals(officephone)){
				items.add(officephone);
			}

			item= (String[])items.toArray(new String[items.size()]);

            String hicon = contact.getIcon();
            BitmapUtils bitmapUtils = new BitmapUtils(this);
            // Only icon paths containing "upload" and not containing "http" are resolved through
            // common.getUrl and loaded; any other icon, such as a full http address, falls back to
            // the default face image.
            if (hicon.indexOf("upload") != -1 && hicon.indexOf("http") == -1){
                bitmapUtils.display(ivPhoto,common.getUrl(hicon, this));
            }else{
				ivPhoto.setImageResource(R.drawable.face);
            }
		}
	}

	@OnClick({ R.id.iv_back, R.id.iv_phone, R.id.iv_phonebook_save,
			R.id.iv_phonebook_email, R.id.iv_chat })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_phone:
			// 显示电话列表
			doNewVersionUpdate();
			break;
		case R.id.iv_phonebook_save:
			// 添加联系人到通讯录
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.dir/person");
			intent.setType("vnd.android.cursor.dir/contact");
			intent.setType("vnd.android.cursor.dir/raw_contact");
			// Fields are prefilled from the displayed text: the name, the mobile as PHONE, the
			// short number as SECONDARY_PHONE and the office phone as TERTIARY_PHONE.
			intent.putExtra(Intents.Insert.NAME, tvName.getText());
			intent.putExtra(Intents.Insert.SECONDARY_PHONE, tvShorte.getText());
			intent.putExtra(Intents.Insert.SECONDARY_PHONE, tvShorte.getText());
			intent.putExtra(Intents.Insert.TERTIARY_PHONE, tvOfficePhone.getText());
			intent.putExtra(Intents.Insert.PHONE, tvPhone.getText());
			startActivity(intent);
			break;
		case R.id.iv_phonebook_email:
			Uri uri = Uri.parse("mailto:"+tvEmail.getText());  
			  startActivity(Intent.createChooser(new Intent("android.intent.action.SENDTO",uri), "电子邮箱"));
			break;
		case R.id.iv_chat:
			// When opened from a chat, finishing returns to that chat rather than stacking a
			// second one.
			if (isFromChat){
                finish();
            }else{
				Intent intent2 = new Intent(this,ChatListActivity.class);
				intent2.putExtra("title",name);
				intent2.putExtra("id",uid);
				startActivity(intent2);
            }

			break;

		}
	}

	public void doNewVersionUpdate() {

		// Reset so that a choice from an earlier dialog cannot be dialled; the dialog shows row 0
		// as selected but records nothing until a row is tapped.
		checked = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("电话号码");
		// 设置选择模式
		builder.setSingleChoiceItems(item,0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checked = item[which];
			}
		});
		builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_CALL);

				// If nothing was tapped, fall back to the first row, which matches what the dialog
				// shows as selected; with no numbers at all the button does nothing.
				if ("".equals(checked)){
					// 没有可拨打的号码
					if (item.length == 0){
						return;
					}
					checked = item[0];
				}
						Uri data = Uri.parse("tel:" + checked);
						intent.setData(data);
						// Any exception from starting the call is printed and swallowed, so the
						// screen stays open.
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

			}
		});

		Dialog dialog = builder.create();
		dialog.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
