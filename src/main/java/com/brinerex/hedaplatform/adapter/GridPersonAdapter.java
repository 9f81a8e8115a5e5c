/*
 * Fills a grid of contacts with an avatar, a name and a delete badge, and caches each cell's
 * widgets in a ListItemView stored as the view's tag. The style flag, which setstyle changes and
 * follows with a refresh, shows delete badges on every cell except those for contacts without an
 * id and for the current user (MainActivity2.uid). A last item with no id is drawn as the add
 * button instead of an avatar.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GridPersonAdapter extends BaseAdapter {
	
	private Context context;
	private List<Contact> listItems;// 数据集合
	private int itemViewResource;
	private LayoutInflater listContainer;// 视图容器
	private boolean style = false; 
	private Common common=new Common();
	
	
	public GridPersonAdapter(Context context, List<Contact> list, int resource) {
		this.context=context;
		itemViewResource = resource;
		this.listItems = list;
		this.listContainer = LayoutInflater.from(context); 
		
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new BitmapUtils is created on every getView call and used only for this cell's avatar.
		BitmapUtils bitmapUtils=new BitmapUtils(context);
		// 自定义视图
		ListItemView  listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.pic = (ImageView)convertView.findViewById(R.id.iv_face_other);
			listItemView.dele = (ImageView)convertView.findViewById(R.id.iv_delete);
			listItemView.title = (TextView)convertView.findViewById(R.id.tv_name);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		// Badge visibility is reset on every bind because cells are recycled, and the check below
		// can hide the badge again for particular contacts.
		if (style) {
			listItemView.dele.setVisibility(View.VISIBLE);
		}else {
			listItemView.dele.setVisibility(View.GONE);
		}
		
		Contact item= listItems.get(position);
	
		// A null item leaves a recycled cell showing whatever it displayed before.
		if(item!=null){
			listItemView.title.setText(item.getName());
			if(item.getId()==null||"".equals(item.getId())||item.getId().equals(MainActivity2.uid)){
				listItemView.dele.setVisibility(View.GONE);
			}
			String hicon=item.getIcon();
			// Avatars load remotely only for icons that contain "upload" and no "http"; a null
			// icon or any other value shows the bundled face image.
			if(hicon!=null&&hicon.indexOf("upload")!=-1&&hicon.indexOf("http")==-1){
				bitmapUtils.display(listItemView.pic,common.getUrl(hicon,context));
			}
			else{
				listItemView.pic.setImageResource(R.drawable.face);
			}
			// This overrides the avatar set above, so with four items where the last has an empty
			// id, cell 3 shows addbutton.
			if(position==listItems.size()-1&&(item.getId()==null||"".equals(item.getId()))){
			 listItemView.pic.setImageResource(R.drawable.addbutton);
			}
			
		}

		return convertView;
	}
	/**
	 * Changing the mode calls notifyDataSetChanged, so every visible cell re-binds and shows or
	 * hides its badge without a separate refresh.
	 */
	public void setstyle(Boolean b){
		style=b ;
		this.notifyDataSetChanged();
	}
	public boolean getstyle(){
		return style;
	}
	static class ListItemView{
		public ImageView  pic;
		public ImageView dele;
		public TextView title;
	}
}
