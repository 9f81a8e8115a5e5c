/*
 * User page fragment whose only behaviour is a click handler on the reset-password row, which
 * passes a fixed message to T.showShort.
 */
package com.brinerex.bi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.BaseFragment;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 用户
 */
public class UserFragment extends BaseFragment {

	@ViewInject(R.id.rl_reset_pwd)
	private RelativeLayout rgTab;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_bi, container, false);
		ViewUtils.inject(this, v);
		return v;
	}

	/**
	 * xUtils binds this private method to clicks on rl_reset_pwd once ViewUtils.inject has run in
	 * onCreateView.
	 */
	@OnClick({R.id.rl_reset_pwd})
	private void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.rl_reset_pwd:
			T.showShort(getActivity(), "重置密码");
			break;

		default:
			break;
		}
	}
	
	
	
}
