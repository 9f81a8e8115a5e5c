/*
 * Feeds an expandable contact list whose groups are ContactGroup departments and whose children
 * are Contact objects decoded with Gson from each group's JSON user string. getChild,
 * getChildrenCount and getChildView each reparse that string, so counts and rows follow the
 * group's current text. The same class answers the pinned-header callbacks of
 * PinnedHeaderExpandableListView. Header state reads expansion from the listView given to the
 * constructor. Per-group click status lives in a sparse map that reports 0 for groups never set.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.view.PinnedHeaderExpandableListView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {
	private List<Contact> mList=new ArrayList<Contact>();
	private List<ContactGroup> list = new ArrayList<ContactGroup>();
	private ImageView photo;
	private Gson gson=new Gson();
	private Context context;
	private Common common=new Common();
	private LayoutInflater inflater;
	/**
	 * Initial capacity only; the map grows past 100 groups, and positions with no entry read as 0
	 * in getGroupClickStatus.
	 */
	private SparseIntArray groupStatusMap = new SparseIntArray(100);
	private PinnedHeaderExpandableListView listView;

	public PinnedHeaderExpandableAdapter(List<ContactGroup> list, Context context, PinnedHeaderExpandableListView listView) {
		// Keeps the caller's list reference, so group and child counts follow whatever that list
		// holds when the view next asks.
		this.list = list;
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<Contact> mt=new ArrayList<Contact>();
		// A null or malformed user string makes Gson return null or throw, and mt.get then fails;
		// callers should only ask for positions below getChildrenCount.
		mt=gson.fromJson(list.get(groupPosition).getUser(), new TypeToken<List<Contact>>() {}.getType());

		return mt.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled convertView is reused; otherwise item_contact is inflated with no parent, so
		// the list view attaches it.
		View view = null;
		BitmapUtils bitmapUtils=new BitmapUtils(context);
		if (convertView != null) {
			view = convertView;
		} else {
			view = createChildrenView();
		}
		// Overwrites the shared mList field on every call, so its content always belongs to the
		// group bound most recently.
		mList=gson.fromJson(list.get(groupPosition).getUser(), new TypeToken<List<Contact>>() {}.getType());
		// If the group has too few contacts, the view is returned with whatever text and image it
		// already held.
		if(mList!=null&&mList.size()>0&&mList.size()>childPosition){
			TextView contentView = (TextView) view.findViewById(R.id.tv_name);
			contentView.setText(mList.get(childPosition).getName());
			photo=(ImageView) view.findViewById(R.id.iv_face_other);
			Contact contact=mList.get(childPosition);
			// Decides the avatar. For example, an icon text "upload/a.png" is loaded remotely
			// through common.getUrl. An icon without "upload", or one containing "http", shows the
			// bundled face drawable.
			if(contact.getIcon().indexOf("upload")==-1||contact.getIcon().indexOf("http")!=-1){
				photo.setImageResource(R.drawable.face);
			}else{
				bitmapUtils.display(photo, common.getUrl(contact.getIcon(), context));
			}
			// Boolean.TRUE.equals treats a null app flag as false, so only an explicit true picks
			// the first label.
			if(contact.getActive()!=null&&Boolean.TRUE.equals(contact.getActive().getApp())){
				((TextView)view.findViewById(R.id.user_active)).setText("激活");
			}
			else{
				((TextView)view.findViewById(R.id.user_active)).setText("未激活");
			}
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Contact> mt=new ArrayList<Contact>();
		mt=gson.fromJson(list.get(groupPosition).getUser(), new TypeToken<List<Contact>>() {}.getType());
		// Gson yields null for a null or empty user string, which counts as zero children instead
		// of failing.
		return mt==null?0:mt.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the group's raw JSON user string, not the ContactGroup itself.
		return list.get(groupPosition).getUser();
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		View view = null;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createGroupView();
		}
		ImageView imageView=(ImageView) view.findViewById(R.id.iv_arrow);
		// Expanded groups get the down arrow and collapsed ones the up arrow; both branches run so
		// a recycled row never keeps the old icon.
		if(isExpanded){
			imageView.setImageResource(R.drawable.icon_arrow_down);
		}else{
			imageView.setImageResource(R.drawable.icon_arrow_up);
		}
		TextView text = (TextView) view.findViewById(R.id.tv_department);
		text.setText(list.get(groupPosition).getDepartment());
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View createChildrenView() {
		View view = inflater.inflate(R.layout.item_contact, null);
		return view;
	}

	private View createGroupView() {
		View view = inflater.inflate(R.layout.item_contact_group, null);
		return view;
	}

	@Override
	public int getHeaderState(int groupPosition, int childPosition) {
		// Worked cases: with 3 children, childPosition 2 returns 2. A group row (childPosition -1)
		// that is collapsed returns 0. Anything else returns 1. With 0 children, childCount - 1 is
		// -1, so a group row returns 2 before expansion is checked.
		final int childCount = getChildrenCount(groupPosition);
		if (childPosition == childCount - 1) {
			return 2;
		} else if (childPosition == -1
				&& !listView.isGroupExpanded(groupPosition)) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void configureHeader(View header, int groupPosition,int childPosition, int alpha) {
		// Only the department text is bound; childPosition and alpha are ignored.
		String groupData = list.get(groupPosition).getDepartment();
		((TextView) header.findViewById(R.id.tv_department)).setText(groupData);
	}

	@Override
	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getGroupClickStatus(int groupPosition) {
		if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
			return groupStatusMap.get(groupPosition);
		} else {
			return 0;
		}
	}

}
