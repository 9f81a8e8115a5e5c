/*
 * Works like the photo grid, except that the limit is the maxSize constructor argument and images
 * load through a single BitmapUtils that shows the face drawable when loading fails. While fewer
 * than maxSize paths exist, one extra camera cell follows them. Cells are recycled with a
 * ListItemView holder kept as the view's tag.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinerex.hedaplatform.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.util.List;

public class GridPhotoAdapterEx extends BaseAdapter {
	
	private Context context;
	private List<String> listItems;// 数据集合
	private int itemViewResource;
	private LayoutInflater listContainer;// 视图容器
	/**
	 * This default is always replaced by the constructor argument.
	 */
	private int maxSize=1;
	private BitmapUtils bUtils;
	private BitmapDisplayConfig config = new BitmapDisplayConfig();
	
	public GridPhotoAdapterEx(Context context, List<String> list, int resource,int maxSize) {
		this.context=context;
		itemViewResource = resource;
		this.listItems = list;
		this.maxSize=maxSize;
		this.listContainer = LayoutInflater.from(context); 
		bUtils=new BitmapUtils(this.context);
		// The failure drawable is set once here and reused by every display call.
		config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.face));
	}

	@Override
	public int getCount() {
		// With maxSize 3, two paths give 3 cells (the camera cell at position 2), and three or
		// more paths give 3 cells with no camera cell. With maxSize 0 and an empty list, 0 < 0 is
		// false, so the count is 0.
		int Listsize=0;
		if(listItems.size()<maxSize){		
			Listsize=listItems.size()+1;
		}
		else{
			Listsize= maxSize;
		}
		return  Listsize;
	}

	@Override
	public Object getItem(int position) {
		// Position listItems.size() is the camera cell and has no item; once the list reaches
		// maxSize the count stops before that position.
		return position==listItems.size()?null:listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 自定义视图
		ListItemView  listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.pic = (ImageView)convertView.findViewById(R.id.iv_face_other);
			listItemView.dele = (ImageView)convertView.findViewById(R.id.iv_delete);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
				
		// This repeats getCount's condition, so the camera image is drawn only in the extra slot.
		if(position==listItems.size()&&listItems.size()<maxSize){
			 listItemView.pic.setImageResource(R.drawable.chat_camera);
		}
		else{
			String item= listItems.get(position);
			if(item!=null){
				// The path goes to BitmapUtils unchanged, and the shared config supplies the face
				// drawable if loading fails.
				bUtils.display(listItemView.pic, item,config);
			}
			
		}

		return convertView;
	}
	static class ListItemView{
		public ImageView  pic;
		public ImageView dele;
	}
}
