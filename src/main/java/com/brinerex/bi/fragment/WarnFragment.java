/*
 * Warning screen fragment with four radio tabs above a ViewPager of four WarnListFragment pages,
 * one page per tab position. Checking a radio button moves the pager. Swiping the pager checks the
 * matching button and slides the indicator view vTab. rList holds the buttons in page order so
 * that a page position maps to its button, and index records the indicator's current page so the
 * next slide starts from there.
 */
package com.brinerex.bi.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.BaseFragment;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 警告
 */
public class WarnFragment extends BaseFragment {

	@ViewInject(R.id.rg_top)
	private RadioGroup rgTop;
	@ViewInject(R.id.rb_all)
	private RadioButton rbAll;
	@ViewInject(R.id.rb_untreated)
	private RadioButton rbUntreated;
	@ViewInject(R.id.rb_process)
	private RadioButton rbProcess;
	@ViewInject(R.id.rb_completed)
	private RadioButton rb_completed;
	
	@ViewInject(R.id.v_tab)
	private View vTab;
	@ViewInject(R.id.vp_warn)
	private ViewPager vpWarn;
	
	/**
	 * One quarter of the screen width, which is the indicator's width for four tabs.
	 */
	private int viewWidth; // tab宽度
	/**
	 * Page the indicator currently sits on; tab() uses it as the animation start and then updates
	 * it.
	 */
	private int index = 0; // viewpager当前页
	private List<RadioButton> rList = new ArrayList<RadioButton>(); 
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				vpWarn.setCurrentItem(index);
				break;
			}
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_warn_bi, container, false);
		ViewUtils.inject(this, v);
		init();
		return v;
	}

	/**
	 * 初始化类表
	 */
	private void init() {
		
		// The order must match page positions 0 to 3, since onPageSelected indexes this list by
		// position.
		rList.add(rbAll);
		rList.add(rbUntreated);
		rList.add(rbProcess);
		rList.add(rb_completed);
		
		setViewWidth();
		
		rgTop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checking a button jumps the pager to that page, which in turn slides the
				// indicator through onPageSelected.
				switch (checkedId) {
				case R.id.rb_all:
					vpWarn.setCurrentItem(0);
					break;
				case R.id.rb_untreated:
					vpWarn.setCurrentItem(1);
					break;
				case R.id.rb_process:
					vpWarn.setCurrentItem(2);
					break;
				case R.id.rb_completed:
					vpWarn.setCurrentItem(3);
					break;
				}
			}
		});
		
		setFragment();
		vpWarn.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				tab(position);
				rList.get(position).setChecked(true);
			}
		});
	}
	
	/**
	 * 设置页面项
	 */
	private void setFragment() {
		FragmentManager fm = getChildFragmentManager();
		vpWarn.setAdapter(new FragmentStatePagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				// Each page receives its position as its type, so types run from 0 to 3 in the
				// same order as rList.
				return WarnListFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				return 4;
			}
		});
	}
	
	/**
	 * 设置标签指示条宽度
	 */
	private void setViewWidth() {
		// Screen width divided by four; for example, 1080 px gives a 270 px indicator.
		viewWidth = BaseUtil.getScreenWidth(getActivity()) / 4;
		ViewGroup.LayoutParams params = vTab.getLayoutParams();
		params.width = viewWidth;
		vTab.setLayoutParams(params);
	}
	
	/**
	 * 标签指示条滑动
	 */
	private void tab(int i) {
		// RELATIVE_TO_SELF values are multiples of the indicator's own width, so moving from page
		// 1 to page 3 animates from 1 to 3 widths, that is from 270 to 810 px on a 1080 px screen.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, index, 
				Animation.RELATIVE_TO_SELF, i, 
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(300); 
	    // fillAfter keeps the indicator drawn at its end position, because the view's layout
	    // position never changes; this is why each start offset is measured from page 0.
	    translateAnimation.setFillAfter(true); 
	    vTab.startAnimation(translateAnimation);
	    index = i;
	}
	
	
}
