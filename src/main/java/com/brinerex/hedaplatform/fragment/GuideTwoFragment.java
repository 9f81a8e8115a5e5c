/*
 * Shows the same guide page as GuideOneFragment and only swaps the text resource returned through
 * the getTextId hook.
 */
package com.brinerex.hedaplatform.fragment;

import com.brinerex.hedaplatform.R;

/**
 * Second guide page.
 */
public class GuideTwoFragment extends GuideOneFragment {

    @Override
    protected int getTextId() {
        return R.string.scr_guide_two;
    }
}
