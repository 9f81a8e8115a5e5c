/*
 * Shows up to five photo thumbnails from file paths, followed by a camera cell after the last
 * photo while fewer than five are present. Each thumbnail is decoded at 50 by 50 through
 * ImageUtils on the calling thread every time getView binds the cell. Cells are recycled with a
 * ListItemView holder stored as the view's tag.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.unity.ImageUtils;

import java.util.List;

public class GridPhotoAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> listItems;// 数据集合
	private int itemViewResource;
	private LayoutInflater listContainer;// 视图容器
	
	
	public GridPhotoAdapter(Context context, List<String> list, int resource) {
		this.context=context;
		itemViewResource = resource;
		this.listItems = list;
		this.listContainer = LayoutInflater.from(context); 
		
	}

	@Override
	public int getCount() {
		// With 3 paths the grid shows 4 cells, the camera cell being at position 3; with 5 or more
		// paths it shows 5 cells, with no camera cell and no cells for paths past the fifth.
		int Listsize=0;
		if(listItems.size()<5){		
			Listsize=listItems.size()+1;
		}
		else{
			Listsize= 5;
		}
		return  Listsize;
	}

	@Override
	public Object getItem(int position) {
		// the extra camera slot has no item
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
				
		// This uses the same condition as getCount, so the camera cell appears only in the extra
		// slot that exists while the list holds fewer than five paths.
		if(position==listItems.size()&&listItems.size()<5){
			 listItemView.pic.setImageResource(R.drawable.chat_camera);
		}
		else{
			String item= listItems.get(position);
			// A null path leaves a recycled cell showing its previous image.
			if(item!=null){
				Bitmap hisPhoto = ImageUtils.loadImgThumbnail(item,50, 50);
				// When the thumbnail cannot be decoded, the face placeholder is shown in its
				// place.
				if(hisPhoto!=null){
					listItemView.pic.setImageBitmap(hisPhoto);
				}
				else{
					listItemView.pic.setImageResource(R.drawable.face);
				}				
			}
			
		}

		return convertView;
	}
	static class ListItemView{
		public ImageView  pic;
		public ImageView dele;
	}
}
