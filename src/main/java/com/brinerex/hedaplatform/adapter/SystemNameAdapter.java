/*
 * Lists TokenCount entries by app name. The check icon is shown only on the row whose cid equals
 * the "cid" string kept in the default SharedPreferences.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.TokenCount;

import java.util.List;

public class SystemNameAdapter extends CommonAdapter<TokenCount> {


	private SharedPreferences pref;

	public SystemNameAdapter(Context mContext, List<TokenCount>tokenCounts) {
		super(mContext,tokenCounts, R.layout.item_system_name);
	}

	@Override
	public void convert(ViewHolder holder, TokenCount tokenCount, int position) {
		// Preferences are read on every bind, so a newly saved cid shows once the list redraws.
		pref=PreferenceManager.getDefaultSharedPreferences(mContext);
		TextView tv_title=(TextView)holder.getView(R.id.tv_title);
		ImageView imageView=(ImageView)holder.getView(R.id.iv_check);
		tv_title.setText(tokenCount.getAppName());
		// A missing key gives the default text. Calling equals on that non-null value means an
		// entry whose getCid() is null never matches.
		String cid=pref.getString("cid","");
		if(cid.equals(tokenCount.getCid())){
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.GONE);
		}

	}
}
