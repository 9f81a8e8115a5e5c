/*
 * Shows local files grouped under titles, with each FileExpandItem as a group row and its File
 * list as the children. A child row shows the file's name, its size with a KB suffix, its
 * modification time and an icon chosen from the MIME type that Common.getFileType returns. The
 * open button builds a view intent through Common, and the delete label hands clicks to the
 * caller's MyClickListener with the group and child positions stored as tags so the listener can
 * find the file in the same list. getGroup and getChild return null, so callers reach the data
 * through the list they passed in.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.listener.MyClickListener;
import com.brinerex.hedaplatform.model.FileExpandItem;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.FileUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FileExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<FileExpandItem> mlist;
	private Common common=new Common();
	/**
	 * A single listener instance is shared by every delete label, and it tells rows apart only by
	 * the position tags set in getChildView.
	 */
	protected MyClickListener mListener;

	public FileExpandableListAdapter(List<FileExpandItem> list, Context context, MyClickListener listener) {
		super();
		this.mlist = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		mListener=listener;
	}

	@Override
	public int getGroupCount() {
		return mlist.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {


		// The children are exactly the entries of the group's file list, in that list's order.
		return mlist.get(groupPosition).getFlist().size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, so the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = null;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createGroupView();
		}
		// The arrow is drawn as a text glyph: ▼ when the group is expanded and ▲ when it is
		// collapsed.
		TextView tv=(TextView) view.findViewById(R.id.tv_arrow);
		if (isExpanded) {
			tv.setText("▼");
		} else {
			tv.setText("▲");
		}
		TextView text = (TextView) view.findViewById(R.id.tv_department);

		text.setText(mlist.get(groupPosition).getFtitle());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view=null;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createChildrenView();
		}
		TextView fname = (TextView) view.findViewById(R.id.tv_name);
		TextView fsize = (TextView) view.findViewById(R.id.tv_size);
		TextView ftime = (TextView) view.findViewById(R.id.tv_time);
		TextView fdelete = (TextView) view.findViewById(R.id.delete);
		ImageView fphoto = (ImageView) view.findViewById(R.id.iv_face_other);
		Button factive = (Button) view.findViewById(R.id.bt_active);		

		// The file is declared final so that the anonymous click listener below can capture it.
		final File newfile=mlist.get(groupPosition).getFlist().get(childPosition);
		
		fname.setText(newfile.getName());	
		
		// The size comes back as a double and is printed with Double.toString, so a value of 12.5
		// shows as "12.5KB".
		fsize.setText(Double.toString(FileUtil.getFileOrFilesSize(newfile.getPath(), 2))+"KB");
		
		// Rows under the group whose title equals the localized today string show only the time,
		// and all other groups show the full date and time.
		if(mlist.get(groupPosition).getFtitle().equals(context.getResources().getString(R.string.today))){
			ftime.setText(DateUtil.format(new Date(newfile.lastModified()),"HH:mm:ss"));
		}
		else{
			ftime.setText(DateUtil.format(new Date(newfile.lastModified()),"yyyy-MM-dd HH:mm:ss"));
		}
		String type=common.getFileType(newfile);
		// Types are matched as exact strings, so any MIME type other than these three gets the
		// generic icon.
		if (type.equals("application/vnd.ms-excel")) {
			fphoto.setImageResource(R.drawable.icon_excel);
		} else if (type
				.equals("application/vnd.ms-word")) {
			fphoto
					.setImageResource(R.drawable.icon_word);
		} else if(type
				.equals("image/*")){
			BitmapUtils bitmapUtils=new BitmapUtils(context);
			bitmapUtils.display(fphoto, "/"+newfile.getAbsolutePath());
		} else {
			fphoto.setImageResource(R.drawable.icon_other);
		}
		
		factive.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// startActivity throws when no installed app can handle the intent, and the catch
				// turns that into a short toast message instead of a crash.
				try {
					Intent intent = common.getFileIntent(newfile);
					context.startActivity(intent);
				} catch (Exception e) {
					T.showShort(context,"请先安装相关软件！");
				} 
			}
			
		});
		
		// The tags are rewritten on every bind, so a recycled row's delete label always carries
		// the positions of the file it currently shows.
		fdelete.setOnClickListener(mListener);
		fdelete.setTag(R.id.tag_1, groupPosition);
		fdelete.setTag(R.id.tag_2, childPosition);

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View createChildrenView() {
		return inflater.inflate(R.layout.item_file_child, null);
	}

	private View createGroupView() {
		return inflater.inflate(R.layout.item_file_group, null);
	}

}
