/*
 * Binds a flat list of File objects into item_file_child rows through CommonAdapter's ViewHolder,
 * and is the ungrouped counterpart of the expandable file list. A file with a null or empty name
 * shows the placeholder layout in place of the file details. Delete clicks go to the listener
 * handed to CommonAdapter and carry -1 in tag_1 where grouped rows store a group index, plus the
 * row position in tag_2.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.listener.MyClickListener;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.FileUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends CommonAdapter<File> {

	private Common common=new Common();

	public FileListAdapter(Context context, List<File> mDatas,MyClickListener listener) {
		super(context, mDatas, R.layout.item_file_child,listener);
		
	}




	@Override
	public void convert(ViewHolder holder,final File file,int position) {
		
		TextView fname = (TextView) holder.getView(R.id.tv_name);
		TextView fsize = (TextView) holder.getView(R.id.tv_size);
		TextView ftime = (TextView) holder.getView(R.id.tv_time);
		ImageView fphoto = (ImageView) holder.getView(R.id.iv_face_other);
		Button factive = (Button) holder.getView(R.id.bt_active);	
		TextView fdelete = (TextView) holder.getView(R.id.delete);		
		LinearLayout llNothing = (LinearLayout)holder.getView(R.id.ll_nothing);
		LinearLayout llContext = (LinearLayout)holder.getView(R.id.ll_context);
		// A File built from an empty path has an empty name, which is how a caller can put a
		// placeholder row into the data list.
		if(file.getName()==null||"".equals(file.getName())){
			llNothing.setVisibility(View.VISIBLE);
			llContext.setVisibility(View.GONE);
		}
		else{
			// Both layouts are toggled on every bind, because a recycled row may last have been
			// used as a placeholder.
			llNothing.setVisibility(View.GONE);
			llContext.setVisibility(View.VISIBLE);
			fname.setText(file.getName());	
			
			fsize.setText(Double.toString(FileUtil.getFileOrFilesSize(file.getPath(), 2))+"KB");
			// When DateUtil.getGapCount between the modification time and now is zero or negative,
			// only the time is shown; otherwise the full date and time are shown.
			if(DateUtil.getGapCount(new Date(file.lastModified()),new Date())<=0){
				ftime.setText(DateUtil.format(new Date(file.lastModified()),"HH:mm:ss"));
			}
			else{
				ftime.setText(DateUtil.format(new Date(file.lastModified()),"yyyy-MM-dd HH:mm:ss"));
			}
			// The same exact-string MIME matching as the grouped list decides the icon, and images
			// are displayed from their own file path.
			String type=common.getFileType(file);
			if (type.equals("application/vnd.ms-excel")) {
				fphoto.setImageResource(R.drawable.icon_excel);
			} else if (type
					.equals("application/vnd.ms-word")) {
				fphoto
						.setImageResource(R.drawable.icon_word);
			} else if(type
					.equals("image/*")){
				BitmapUtils bitmapUtils=new BitmapUtils(mContext);
				bitmapUtils.display(fphoto, "/"+file.getAbsolutePath());
			} else {
				fphoto.setImageResource(R.drawable.icon_other);
			}
			
			// A fresh listener is attached on every bind so that it captures this row's file
			// rather than the file a recycled view showed earlier.
			factive.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						Intent intent = common.getFileIntent(file);
						mContext.startActivity(intent);
					} catch (Exception e) {
						T.showShort(mContext,"请先安装相关软件！");
					} 
				}
				
			});

			fdelete.setOnClickListener(mListener);
			// -1 stands where a group index would go, so the shared delete listener can tell flat
			// rows from grouped ones.
			fdelete.setTag(R.id.tag_1, -1);
			fdelete.setTag(R.id.tag_2, position);

		}
		
	}
	
}
