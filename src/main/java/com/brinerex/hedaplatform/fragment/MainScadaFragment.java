/*
 * Hosts a five-tab bar that switches child fragments inside fragment_container by hiding and
 * showing them, so once added, a child keeps its state across tab changes. Tabs 0 to 2 show the
 * realtime, optional and warning-list fragments, and tabs 3 and 4 both show the same MineFragment
 * instance. setDrawerViewInterface has to be called before onCreateView, because initView passes
 * the interface to the realtime and warning children at that point. onCloseFiler forwards a close
 * request to the current tab's child, and only tabs 0 and 2 react.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.inserface.DrawerViewInterface;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MainScadaFragment extends BaseFragment {

    /**
     * Index into both fragments and mTabs, always in the range 0 to 4.
     */
    public int currentTabIndex = 0; // 当前fragment的index

    private RelativeLayout[] mTabs;
    private ImageView[] imTabs;
    private Fragment[] fragments;
    private MineFragment mineFragment;
    private WarnListCommonCenterFragment warnListCommonCenterFragment;
    private ScadaRealtimeFragment scadaRealtimeFragment;
    private ScadaOptionalFragment scadaOptionalFragment;
    private LayoutInflater inflater;
    private DrawerViewInterface drawerViewInterface;

    private int index;//索引
    private Common common = new Common();
    private Gson gson = new Gson();

    public void setDrawerViewInterface(DrawerViewInterface drawerViewInterface) {
        this.drawerViewInterface = drawerViewInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_scada_tab, container, false);
        ViewUtils.inject(this, view);
        this.inflater = inflater;
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
        initView(view);
        currentTabIndex = 0;
        // Removes any child fragments the manager still holds, such as ones restored after
        // recreation, so they do not stack under the freshly built children.
        FragmentTransaction initTrx = getChildFragmentManager().beginTransaction();
        for (Fragment old : getChildFragmentManager().getFragments()) {
            initTrx.remove(old);
        }
        // Only tab 0 is added at start, and the others are added the first time they are selected.
        initTrx.add(R.id.fragment_container, fragments[0]).show(fragments[0]).commit();

        return view;
    }

    private void initView(View view) {
        mineFragment = new MineFragment();
        scadaOptionalFragment = new ScadaOptionalFragment();
        scadaRealtimeFragment = new ScadaRealtimeFragment();
        warnListCommonCenterFragment = new WarnListCommonCenterFragment();
        warnListCommonCenterFragment.setDrawerViewInterface(drawerViewInterface);
        scadaRealtimeFragment.setDrawerViewInterface(drawerViewInterface);
        // Indices 3 and 4 hold one instance, so switching from 3 to 4 hides and then shows the
        // same fragment without adding it again.
        fragments = new Fragment[]{scadaRealtimeFragment, scadaOptionalFragment,warnListCommonCenterFragment, mineFragment,mineFragment};
        mTabs = new RelativeLayout[5];
        mTabs[0] = (RelativeLayout) view.findViewById(R.id.rl_one);
        mTabs[1] = (RelativeLayout) view.findViewById(R.id.rl_two);
        mTabs[2] = (RelativeLayout) view.findViewById(R.id.rl_three);
        mTabs[3] = (RelativeLayout) view.findViewById(R.id.rl_four);
        mTabs[4] = (RelativeLayout) view.findViewById(R.id.rl_five);
        imTabs = new ImageView[5];
        imTabs[0] = (ImageView) view.findViewById(R.id.iv_one);
        imTabs[1] = (ImageView) view.findViewById(R.id.iv_two);
        imTabs[2] = (ImageView) view.findViewById(R.id.iv_three);
        imTabs[3] = (ImageView) view.findViewById(R.id.iv_four);
        imTabs[4] = (ImageView) view.findViewById(R.id.iv_five);
        // 默认选中第一页
        mTabs[0].setSelected(true);
    }

    @OnClick({R.id.rl_one, R.id.rl_two, R.id.rl_three, R.id.rl_four, R.id.rl_five})
    public void onTabClicked(View view) {
        switch (view.getId()) {
            case R.id.rl_one:
                index = 0;
                // The refresh broadcast is sent on every tap of this tab, even when it is already
                // the current one.
                getActivity().sendBroadcast(new Intent("com.brinerex.hedaplatform.scada_refresh"));
                break;
            case R.id.rl_two:
                index = 1;
                break;
            case R.id.rl_three:
                index = 2;
                break;
            case R.id.rl_four:
                index = 3;
                break;
            case R.id.rl_five:
                index = 4;
                break;
        }
        // Reselecting the current tab skips the transaction, though the selection state below is
        // still set.
        if (index != currentTabIndex) {
            FragmentTransaction trx = getChildFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // A fragment can be added only once, so later visits just show it.
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        // The old tab is cleared before the new one is set, so when both are the same tab it ends
        // up selected.
        mTabs[currentTabIndex].setSelected(false);
        // 把当前tab设为选中状态
        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }

    public void onCloseFiler() {
        // Only tabs 0 and 2 have a filter to close, and any other tab does nothing.
        switch (currentTabIndex) {
            case 0:
                scadaRealtimeFragment.closeCondition();
                break;
            case 2:
                warnListCommonCenterFragment.closeCondition();
                break;
        }
    }
}
