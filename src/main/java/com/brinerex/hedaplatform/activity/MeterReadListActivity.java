/*
 * Switches between two MeterReadListFragment instances inside fl_meter using a radio group:
 * newInstance(0) for unread meters and newInstance(1) for read ones. The unread fragment is added
 * at start-up, and the read one is created only when its button is first chosen. Switching hides
 * the visible fragment and then shows or adds the target, so each fragment keeps its state and is
 * not rebuilt.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.MeterReadListFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 抄表管理
 */
public class MeterReadListActivity extends BaseActivity {
    @ViewInject(R.id.rg_meter)
    private RadioGroup rgMeter;
    /**
     * The fragment now on screen; replaceFragment hides it, so it must be set before any switch.
     */
    private Fragment currentFragment;
    /**
     * 已抄表
     */
    private MeterReadListFragment readListFragment = null;
    /**
     * 未抄表
     */
    private MeterReadListFragment unreadListFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_read_list);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        // Runs before the listener is attached, so currentFragment is already set when the first
        // tab change calls replaceFragment.
        setDefaultFragment();
        rgMeter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_unreaded:
                        if (null == unreadListFragment) {
                            unreadListFragment = MeterReadListFragment.newInstance(0);
                        }
                        replaceFragment(unreadListFragment);
                        break;
                    case R.id.rb_readed:
                        if (null == readListFragment) {
                            readListFragment = MeterReadListFragment.newInstance(1);
                        }
                        replaceFragment(readListFragment);
                        break;
                }
            }
        });
    }

    private void setDefaultFragment() {
        unreadListFragment = MeterReadListFragment.newInstance(0);
        FragmentTransaction transaction = fm.beginTransaction();
        // commitAllowingStateLoss lets the transaction commit even after the activity's state has
        // been saved, instead of throwing.
        transaction.add(R.id.fl_meter,unreadListFragment).commitAllowingStateLoss();
        currentFragment = unreadListFragment;
    }

    /**
     * 替换显示Fragment
     *
     * @param newFragment
     */
    private void replaceFragment(Fragment newFragment) {
        // Choosing the tab that is already shown does nothing. isAdded decides whether the target
        // is added for the first time or only shown again.
        if (currentFragment != newFragment) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (!newFragment.isAdded()) {
                transaction.hide(currentFragment).add(R.id.fl_meter, newFragment).commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(newFragment).commitAllowingStateLoss();
            }
            currentFragment = newFragment;
        }
    }

    @OnClick(R.id.iv_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
