/*
 * Adapter that fills each cell of the item_main_nav_bi grid layout with one MainNavItem's image,
 * through the CommonAdapter base class.
 */
package com.brinerex.bi.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.brinerex.bi.model.MainNavItem;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.CommonAdapter;
import com.brinerex.hedaplatform.adapter.ViewHolder;

import java.util.List;

public class MainNavAdapter extends CommonAdapter<MainNavItem> {
	
	public MainNavAdapter(Context context, List<MainNavItem> list) {
		super(context, list, R.layout.item_main_nav_bi);
	} 

	@Override
	public void convert(ViewHolder holder, MainNavItem bean, int position) {
		ImageView iv_nav = (ImageView) holder.getView(R.id.iv_nav);
		// getImage() supplies only the path, which is appended to the fixed server host;
		// main_nav_product is passed as the default image.
		holder.setImageByUrl(mContext, R.id.iv_nav, "http://demo.example:9015"+bean.getImage(), R.drawable.main_nav_product);
		
	}

}
