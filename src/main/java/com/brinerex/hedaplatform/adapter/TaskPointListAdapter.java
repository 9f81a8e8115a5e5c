/*
 * Binds XunjPointItem entries to item_task_point_xj rows. An item with a null id shows the
 * ll_nothing placeholder. Any other item shows a two-digit order number, its name and its object
 * names joined by commas. A check icon appears only when the point status is true.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.XunjPointItem;

import java.util.List;

public class TaskPointListAdapter extends CommonAdapter<XunjPointItem> {

	public TaskPointListAdapter(Context context, List<XunjPointItem> mList) {
		super(context, mList, R.layout.item_task_point_xj);
	}

	@Override
	public void convert(ViewHolder holder, XunjPointItem entity, int position) {
		TextView tv_order = holder.getView(R.id.tv_order);
		TextView tv_name = holder.getView(R.id.tv_name);
		TextView tv_object = holder.getView(R.id.tv_object);
		ImageView iv_type = holder.getView(R.id.iv_type);
		LinearLayout ll_nothing = holder.getView(R.id.ll_nothing);
		LinearLayout ll_context = holder.getView(R.id.ll_context);
		// Placeholder and content are toggled together; the text views above are looked up first
		// but filled only in the content branch.
		if (entity.get_id() == null) {
			ll_nothing.setVisibility(View.VISIBLE);
			ll_context.setVisibility(View.GONE);
		} else {
			ll_nothing.setVisibility(View.GONE);
			ll_context.setVisibility(View.VISIBLE);
			String objsName = "";
			// getObjs() must not be null, and each element is cast to XunjPointItem.Objs; every
			// name is followed by a comma, so two objects A and B build "A,B,".
			for (int i=0;i<entity.getObjs().size();i++){
				objsName=objsName+((XunjPointItem.Objs) entity.getObjs().get(i)).getNm()+",";
			}

			// Order text is position + 1, padded with a leading zero below 10: position 4 gives
			// "05", position 9 gives "10".
			if ((position + 1) <= 9) {
				tv_order.setText("0" + (position + 1));
			} else {
				tv_order.setText((position + 1) + "");
			}
			tv_name.setText(entity.getNm());
			// Drops the final comma ("A,B," becomes "A,B"). With no objects, tv_object is cleared.
			if (objsName.length()>0){
				tv_object.setText(objsName.substring(0,objsName.length()-1));
			} else {
				tv_object.setText("");
			}


			// The image is set again on every visible bind, and the icon is hidden otherwise, so a
			// recycled row never keeps a stale check.
			if (entity.isPointStatus()) {
				iv_type.setVisibility(View.VISIBLE);
				iv_type.setImageResource(R.drawable.tg_cont_select_down);
			} else {
				iv_type.setVisibility(View.GONE);
			}
		}

	}


}
