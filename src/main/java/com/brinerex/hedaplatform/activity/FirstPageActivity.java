/*
 * Launch screen: if the "first" preference is set, it goes straight to MainActivity2 when a token
 * is stored, or to LoginActivity otherwise, and finishes. When that preference is empty, it shows
 * a three-page guide in a ViewPager.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.BaseFragment;
import com.brinerex.hedaplatform.fragment.GuideOneFragment;
import com.brinerex.hedaplatform.fragment.GuideThreeFragment;
import com.brinerex.hedaplatform.fragment.GuideTwoFragment;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 启动页
 * 
 */
public class FirstPageActivity extends BaseActivity {
	@ViewInject(R.id.vp_first)
	private ViewPager vpFirst;

	private FragmentPagerAdapter fragmentStatePagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// jump runs before setContentView, but finish only schedules the close, so the layout and
		// pager are still set up.
		jump();
		setContentView(R.layout.activity_first_page);
		ViewUtils.inject(this);
		init();
	}

	/**
	 * 已看过引导页时，按是否已登录跳转到主页或登录页
	 */
	private void jump() {
		if (StringUtil.isNotEmpty(pref.getString("first", ""))) {
			if (StringUtil.isNotEmpty(pref.getString("token", ""))) {
				Intent i = new Intent(this, MainActivity2.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
			finish();
		}
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		if (fragmentStatePagerAdapter == null) {
			// getItem builds a new fragment for each requested position; positions other than 0–2
			// fall back to the first guide page, and getCount caps the pager at 3.
			fragmentStatePagerAdapter = new FragmentPagerAdapter(fm) {
				@Override
				public Fragment getItem(int position) {
					BaseFragment fragment = null;
					switch (position) {
					case 0:
						fragment = new GuideOneFragment();
						break;
					case 1:
						fragment = new GuideTwoFragment();
						break;
					case 2:
						fragment = new GuideThreeFragment();
						break;
					default:
						fragment = new GuideOneFragment();
						break;
					}
					return fragment;
				}

				@Override
				public int getCount() {
					return 3;
				}
			};
		}
		// ViewPager treats any limit below 1 as 1, so neighbouring pages are still preloaded.
		vpFirst.setOffscreenPageLimit(0);
		vpFirst.setAdapter(fragmentStatePagerAdapter);
	}
}
