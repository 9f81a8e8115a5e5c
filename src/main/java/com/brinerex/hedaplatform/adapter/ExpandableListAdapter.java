/*
 * Feeds an expandable contact picker in which each group row is a ContactGroup showing its
 * department, and its children are Contact objects that Gson parses from the group's JSON user
 * string on every count, child lookup and child view. Child rows read static state from
 * CreateGroupActivity (the bcheck id-to-selection map and the ids collection) and
 * MainActivity2.uid to choose among three check icons. Those statics must be filled before the
 * list is drawn, and the list must be refreshed after they change. Avatars load through
 * BitmapUtils only for upload paths, and every other icon falls back to the local face drawable.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.CreateGroupActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ContactGroup> list = new ArrayList<ContactGroup>();
	/**
	 * Overwritten by each getChildView call with the group just parsed, so it only ever holds the
	 * most recently bound group's contacts.
	 */
	private List<Contact> mList=new ArrayList<Contact>();
	private Gson gson=new Gson();
	private Common common=new Common();
	public ExpandableListAdapter(List<ContactGroup> list, Context context) {
		super();
		// The constructor keeps the caller's list reference and replaces the initial empty list,
		// so later edits to that list appear after notifyDataSetChanged.
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		List<Contact> mt = new ArrayList<Contact>();
		// The JSON is parsed again on every call, and Gson returns null for a null or empty user
		// string, which is counted here as zero children.
		mt = gson.fromJson(list.get(groupPosition).getUser(), 
	    		 new TypeToken<List<Contact>>(){}.getType());
		return mt == null ? 0 : mt.size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		// This repeats the parse that getChildrenCount does, so childPosition indexes the same
		// ordered list that the count came from.
		List<Contact> mt = new ArrayList<Contact>();
		mt = gson.fromJson(list.get(groupPosition).getUser(), 
	    		 new TypeToken<List<Contact>>(){}.getType());
		return mt.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Both positions are packed into one id, so group 2, child 5 gives 2 * 100 + 5 = 205.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions, so they shift whenever groups or contacts are inserted or
		// removed.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = null;
		// A recycled row is reused as-is and only re-labelled below, and a new one is inflated
		// only when none is offered.
		if (convertView != null) {
			view = convertView;
		} else {
			view = createGroupView();
		}
		ImageView iv = (ImageView) view.findViewById(R.id.iv_arrow);
		// An expanded group shows the down arrow and a collapsed group shows the up arrow.
		if (isExpanded) {
			iv.setImageResource(R.drawable.icon_arrow_down);
		} else {
			iv.setImageResource(R.drawable.icon_arrow_up);
		}
		TextView text = (TextView) view.findViewById(R.id.tv_department);

		text.setText(list.get(groupPosition).getDepartment());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view=null;
		BitmapUtils bitmapUtils=new BitmapUtils(context);
		if (convertView != null) {
			view = convertView;
		} else {
			view = createChildrenView();
		}
		mList=gson.fromJson(list.get(groupPosition).getUser(), 
	    		 new TypeToken<List<Contact>>(){}.getType());
		// Widgets are filled only when the parsed list has an entry at childPosition; otherwise a
		// recycled row keeps whatever it showed before.
		if (mList != null &&mList.size()>0&&mList.size()>childPosition) {

			TextView name = (TextView) view.findViewById(R.id.tv_name);
			
			name.setText(mList.get(childPosition).getName());
			ImageView photo=(ImageView) view.findViewById(R.id.iv_face_other);
			ImageView ivcheck=(ImageView) view.findViewById(R.id.iv_check);

			Contact contact = mList.get(childPosition);
			// The lookup is checked for null first because an id absent from the map yields null,
			// and comparing that with == true would unbox it and throw.
			if(CreateGroupActivity.bcheck.get(contact.getId())!=null&&
					CreateGroupActivity.bcheck.get(contact.getId())==true){
				ivcheck.setImageResource(R.drawable.tg_cont_select_down);	
			}
			else {
				ivcheck.setImageResource(R.drawable.tg_cont_select_up);
			}
			
			
			
			
			// A remote avatar is used only when the icon contains "upload" and no "http", and the
			// path is resolved through common.getUrl; any other value shows the bundled face
			// image.
			if (contact.getIcon().indexOf("upload") != -1
					&& contact.getIcon().indexOf("http") == -1) {

				bitmapUtils.display(photo,common.getUrl(contact.getIcon(), context));

			} else {
				
				photo.setImageResource(R.drawable.face);
			}
			
			// The row counts as active only when getActive() is non-null and its app flag is
			// exactly Boolean.TRUE, so a null flag is shown as inactive.
			if(contact.getActive()!=null&&Boolean.TRUE.equals(contact.getActive().getApp())){
				 ((TextView) view.findViewById(R.id.user_active)).setText("激活");
				 }
				 else{
				 ((TextView) view.findViewById(R.id.user_active)).setText("未激活");
				 }
			
			// These checks run after the selection icon is set so they overwrite it: the current
			// user and ids already in CreateGroupActivity.ids always show the neutral icon,
			// whatever bcheck holds.
			if(contact.getId().equals(MainActivity2.uid)){
				ivcheck.setImageResource(R.drawable.tg_cont_select_nor);
			}
			
			if(BaseUtil.useLoop(CreateGroupActivity.ids,contact.getId())){
				ivcheck.setImageResource(R.drawable.tg_cont_select_nor);
			
			}

		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View createChildrenView() {
		// The row is inflated with a null parent, so the list view supplies the layout parameters
		// when it attaches the row.
		return inflater.inflate(R.layout.item_creat_group, null);
	}

	private View createGroupView() {
		return inflater.inflate(R.layout.item_contact_group, null);
	}

}
