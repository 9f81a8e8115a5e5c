/*
 * Serves a fixed list of detail fragments by index. The page count, each page and each tab title
 * all come from the same list, so tab order follows list order. Adding a page means adding its
 * fragment to that list.
 */
package com.brinerex.hedaplatform.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brinerex.hedaplatform.fragment.BaseFragmentEx;

import java.util.List;

/** Pages of the station detail screen; each tab is titled by its fragment's getTitle(). */
public class ScadaDetailPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragmentEx> fragments;

    public ScadaDetailPagerAdapter(FragmentManager fm, List<BaseFragmentEx> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance. FragmentPagerAdapter calls this only for positions that
        // have no attached fragment yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
