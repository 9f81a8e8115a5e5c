package com.brinerex.hedaplatform.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** ListView that measures all its rows (no scrolling of its own), for use inside a scrolling parent. */
public class XListViewScrollIsGroup extends ListView {

    public XListViewScrollIsGroup(Context context) {
        super(context);
    }

    public XListViewScrollIsGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
