package com.brinerex.hedaplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.brinerex.hedaplatform.fragment.ScadaOptionalFragment;
import com.brinerex.hedaplatform.fragment.ScadaRealtimeFragment;

/**
 * Horizontal scroller of one table row (or the title row). The row the user touches becomes the
 * fragment's mTouchView, and its scrolling is passed to the fragment, which moves the other rows
 * along. Type 0 reports to a ScadaOptionalFragment, type 1 to a ScadaRealtimeFragment.
 */
public class CHScrollView2 extends HorizontalScrollView {
    private ScadaOptionalFragment fragment;
    private ScadaRealtimeFragment fragment1;
    private int type;

    public CHScrollView2(Context context) {
        super(context);
    }

    public CHScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(ScadaOptionalFragment fragment) {
        this.fragment = fragment;
    }

    public void setFragment1(ScadaRealtimeFragment fragment) {
        this.fragment1 = fragment;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (type == 0 && fragment != null) {
            fragment.mTouchView = this;
        } else if (type == 1 && fragment1 != null) {
            fragment1.mTouchView = this;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (type == 0 && fragment != null && fragment.mTouchView == this) {
            fragment.onScrollChanged(l, t, oldl, oldt);
        } else if (type == 1 && fragment1 != null && fragment1.mTouchView == this) {
            fragment1.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
