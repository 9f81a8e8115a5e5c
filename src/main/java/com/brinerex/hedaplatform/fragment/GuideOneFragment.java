package com.brinerex.hedaplatform.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;

/**
 * First guide page: a line of text that fades in, like the last page without its "go" button.
 */
public class GuideOneFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv = new TextView(getActivity());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setText(getTextId());
        tv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha));
        return tv;
    }

    protected int getTextId() {
        return R.string.scr_guide_one;
    }
}
