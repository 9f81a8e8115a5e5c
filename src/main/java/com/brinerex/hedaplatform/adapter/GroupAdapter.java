/*
 * Lists groups, and each row shows the group name with its member count and the creation time
 * formatted by DateUtil.timeStamp2Date. Row views are recycled through a ListItemView holder
 * stored as the view's tag, so each bind only sets the two texts.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.DateUtil;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
	
	private Context mcontext;
	private List<GroupListItem> mlist;// 数据集合
	private int itemViewResource;
	private LayoutInflater listContainer;// 视图容器
	
	/**
	 * The caller's list is held by reference, so changes to it show after the adapter is told to
	 * refresh.
	 */
	public GroupAdapter(Context context, List<GroupListItem> list, int resource) {
		this.mcontext=context;
		this.mlist=list;
		this.itemViewResource = resource;	
		this.listContainer = LayoutInflater.from(context); 
		
	}

	@Override
	public int getCount() {
		
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView  listItemView = null;
		// The two TextViews are looked up only when a row is first inflated, and recycled rows
		// take them from the tag.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.time = (TextView)convertView.findViewById(R.id.chat_time);
			listItemView.title = (TextView)convertView.findViewById(R.id.tv_title);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
			
		GroupListItem item=mlist.get(position);
		// The member count is the length of the users array, so a group named Team with 3 users
		// shows "Team(3)".
		listItemView.title.setText(item.getName()+"("+item.getUsers().length+")");
		listItemView.time.setText(DateUtil.timeStamp2Date(item.getCreated(), ""));
		return convertView;
	}
	
	static class ListItemView{
		public TextView title; 
		public TextView time; 
	}	
}
