/* Stand-in for AHBottomNavigation (not served by Maven Central), written from the app's callers: a row of tabs (icon over title); a tap selects the tab and tells the listener. */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int ACTIVE_COLOR = 0xFF3F51B5;
    private static final int INACTIVE_COLOR = 0xFF747474;
    private final List<AHBottomNavigationItem> items = new ArrayList<AHBottomNavigationItem>();
    private OnTabSelectedListener listener;
    /**
     * No tab is selected until setCurrentItem is called, unlike AHBottomNavigation, which starts
     * on the first tab.
     */
    private int current = -1;
    private boolean forceTitles;
    private boolean behaviorTranslationEnabled = true;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        final int position = items.size() - 1;
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, 8, 0, 8);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.drawableRes);
        // Icon size and tab padding are raw pixels here, not scaled by screen density as in
        // AHBottomNavigation.
        tab.addView(icon, new LayoutParams(64, 64));
        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setGravity(Gravity.CENTER);
        tab.addView(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        refresh();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /* Hiding on scroll inside a CoordinatorLayout is not done by this stand-in; the flag is kept. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
    }

    public void setForceTitlesDisplay(boolean force) {
        forceTitles = force;
        refresh();
    }

    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        boolean wasSelected = position == current;
        current = position;
        refresh();
        if (listener != null) {
            listener.onTabSelected(position, wasSelected);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /* Titles show on every tab when forced or with at most 3 tabs, else on the selected one only. */
    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) getChildAt(i);
            TextView title = (TextView) tab.getChildAt(1);
            ImageView icon = (ImageView) tab.getChildAt(0);
            int color = i == current ? ACTIVE_COLOR : INACTIVE_COLOR;
            title.setTextColor(color);
            icon.setColorFilter(color);
            title.setVisibility(forceTitles || items.size() <= 3 || i == current ? VISIBLE : GONE);
        }
    }
}
