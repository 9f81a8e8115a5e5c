/*
 * Binds the main navigation grid: each MainNav cell gets its name, an icon loaded with BitmapUtils
 * and an unread-count badge. When the menuColumn preference is 3, each cell's height is computed
 * from the screen height so that three rows fill the space left beside fixed content. The issecond
 * flag, set from outside, turns icon loading off.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MainNavAdpter extends CommonAdapter<MainNav> {
	private int[] images = { R.drawable.main_nav1, R.drawable.main_nav2,
			R.drawable.main_nav3, R.drawable.main_nav4, R.drawable.main_nav5,
			R.drawable.main_nav6, R.drawable.main_nav7, R.drawable.main_nav8 };
	private Common common = new Common();
	/**
	 * When true, convert does not load an icon and leaves the ImageView as it is.
	 */
	private boolean issecond = false;
	private SharedPreferences pref;

	public MainNavAdpter(Context context, List<MainNav> list) {
		super(context, list, R.layout.item_main_nav);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void convert(ViewHolder holder, MainNav mainNav, int position) {
		BitmapUtils bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.main_default);
		bitmapUtils.configDefaultLoadingImage(R.drawable.main_default);
		((TextView) holder.getView(R.id.tv_title)).setText(mainNav.getName());
		ImageView iv = (ImageView) holder.getView(R.id.iv_nav);
		TextView tvCount = (TextView) holder.getView(R.id.tv_count);
		// The preference is stored as a string and defaults to 4 columns, in which case the
		// layout's own cell height is kept.
		if (Integer.parseInt(pref.getString("menuColumn", "4")) == 3) {// 3列
			RelativeLayout ll = (RelativeLayout) holder
					.getView(R.id.ll_container);
			AbsListView.LayoutParams sp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 0);
			int resourceId = mContext.getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			int status_bar_height = 0;
			if (resourceId > 0) {
				status_bar_height = mContext.getResources()
						.getDimensionPixelSize(resourceId);
			}
			// At density 3 or higher the fixed part is subtracted twice; otherwise it is scaled by
			// the density. Example: screen height 1920, status bar 75, density 3 gives (1920 -
			// 324.5 * 2) / 3, truncated to 423 pixels per cell.
			if (BaseUtil.getScreenDensity(mContext) >= 3) {
				int mheight = (int) ((BaseUtil.getScreenHeight(mContext) - (249.5 + status_bar_height) * 2) / 3.0);
				sp.height = mheight;
				ll.setLayoutParams(sp);
			} else {
				int mheight = (int) ((BaseUtil.getScreenHeight(mContext) - (249.5 + status_bar_height)
						* BaseUtil.getScreenDensity(mContext)) / 3.0);
				sp.height = mheight;
				ll.setLayoutParams(sp);
			}
		}
		if (!issecond) {
			String icon = mainNav.getIcon();
			if (icon.indexOf("http://") == -1) {
				bitmapUtils.display(iv, common.getUrl(icon, mContext));
			} else {
				bitmapUtils.display(iv, icon);
			}
		}
		// INVISIBLE rather than GONE keeps the badge's space when the count is null or "0".
		if (mainNav.getCount() == null || mainNav.getCount().equals("0")) {
			tvCount.setVisibility(View.INVISIBLE);
		} else {
			tvCount.setVisibility(View.VISIBLE);
			tvCount.setText(mainNav.getCount());
		}
	}
	public boolean issecond() {
		return issecond;
	}

	public void setIssecond(boolean issecond) {
		this.issecond = issecond;
	}

}
