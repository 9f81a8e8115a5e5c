/*
 * Adds lazy loading to BaseFragment for fragments whose visibility is driven by
 * setUserVisibleHint, as in a pager. Each visibility change updates isVisible and calls onVisible
 * or onInvisible; lazyLoad runs initView and initData once, only after isPrepared is true and the
 * fragment is visible. isPrepared is not set in this class, so a subclass has to set it and call
 * lazyLoad itself when its view is ready.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;

public abstract class BaseFragmentEx extends BaseFragment {
    // 是否可见
    protected boolean isVisible;
    public boolean isFirst = true;
    public boolean isPrepared;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after super stores it, then routes the change to onVisible or
        // onInvisible.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    public void lazyLoad() {//懒加载 ，在显示第一页时，不显示第二则的页面
        if (isPrepared && isVisible && isFirst) {
            //加载数据，初始化原件
            Log.e("TAG", getClass().getName() + "->initData()");
            initView();
            initData();
            // Cleared after the first load so later visibility changes do not rebuild the view or
            // reload data.
            isFirst = false;
        } else {
            Log.e("TAG", getClass().getName() + "->lazyLoad() return " + "isPrepared:" + isPrepared + ",isVisible:" + isVisible + ",isFirst:" + isFirst);
        }
    }

    protected void onInvisible() {

    }

    /**
     * 标题
     */
    public abstract String getTitle();

    /**
     * 初始化控件
     */
    public abstract View initView();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 处理回调
     */
    @Override
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
