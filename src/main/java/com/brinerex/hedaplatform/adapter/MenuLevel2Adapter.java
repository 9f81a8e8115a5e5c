/*
 * Binds second-level menu entries, showing each entry's name and loading its icon from the server
 * host stored under the url preference, with ic_menu_fail as both the loading and the failure
 * image.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.MainNav;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MenuLevel2Adapter extends CommonAdapter<MainNav> {
	private SharedPreferences pref;

	public MenuLevel2Adapter(Context context, List<MainNav> list) {
		super(context, list, R.layout.item_menu_level2);
	}

	@Override
	public void convert(ViewHolder holder, MainNav menu, int position) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		BitmapUtils bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_menu_fail);
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_menu_fail);
		TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
		ImageView ivIcon = (ImageView) holder.getView(R.id.iv_icon);
		tvTitle.setText(menu.getName());
		bitmapUtils.display(ivIcon, "http://" + pref.getString("url", "")
				+ menu.getIcon());
	}

}
