/*
 * One page of the warning pager: a pull-to-refresh list of WarnItem rows for the type passed in
 * through newInstance. onCreateView reads the type from the arguments, then adds nine items with
 * ids 0 to 8 and empty fields and attaches a WarnAdapter. Later refresh calls only notify the
 * adapter and end the pull-to-refresh state.
 */
package com.brinerex.bi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.bi.adapter.WarnAdapter;
import com.brinerex.bi.model.WarnItem;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.BaseFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 警告列表
 */
public class WarnListFragment extends BaseFragment {

	private final static String TYPE = "type"; 
	
	@ViewInject(R.id.lv_warn)
	private PullToRefreshListView lvWarn;
	
	private List<WarnItem> mList = new ArrayList<WarnItem>();
	private WarnAdapter mAdpter = null;
	
	private int type;
	
    private float mDownX;  
    private float mDownY;  
	
    
    
    /**
     * 创建带类型参数的实例
     */
    public static WarnListFragment newInstance(int type) {
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		WarnListFragment warnListFragment = new WarnListFragment();
		warnListFragment.setArguments(bundle);
		return warnListFragment;
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_warn_list_bi, container, false);
		ViewUtils.inject(this, v);
		type = getArguments().getInt(TYPE);
		init();
		return v;
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		displayList();
	}
	
	/**
	 * 显示列表
	 */
	private void displayList() {
		// Appends without clearing, so each call adds nine more items to mList.
		for (int i = 0; i < 9; i++) {
			mList.add(new WarnItem(i, "", "", "", "", ""));
		}
		refresh();
	}
	
	/**
	 * 刷新
	 */
	private void refresh() {
		// Only calls after the first one reach onRefreshComplete.
		if (mAdpter == null) {
			mAdpter = new WarnAdapter(getActivity(), mList);
			lvWarn.setAdapter(mAdpter);
		} else {
			mAdpter.notifyDataSetChanged();
			lvWarn.onRefreshComplete();
		}
	}
	
}
