package com.brinerex.hedaplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Title text that always counts as focused, so a marquee title keeps scrolling. */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
