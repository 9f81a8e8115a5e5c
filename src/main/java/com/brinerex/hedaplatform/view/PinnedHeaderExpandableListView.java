/*
 * Draws one extra header view over the list for the group of the first visible row. Each scroll
 * and layout calls configureHeaderView, which asks the adapter (it must implement HeaderAdapter)
 * for a state, slides the header up when the next group's row reaches it, and sets mHeaderVisible.
 * dispatchDraw paints the header on top, and dispatchTouchEvent sends taps on it to
 * toggleHeaderGroup. The header is never added as a child, so it is measured and laid out by hand.
 */
package com.brinerex.hedaplatform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the header of the group at the top of the list pinned there
 * while its children scroll by; the next group's row pushes it up. Tapping the pinned header
 * expands or collapses that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * The list's adapter implements this: getHeaderState picks one of the three states for a group
     * and child, configureHeader fills in the header and gets an alpha from 0 to 255, and the
     * click status is set to 1 after expanding and 0 after collapsing from the header.
     */
    public interface HeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getHeaderState(int groupPosition, int childPosition);

        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    private View mHeaderView;
    private boolean mHeaderVisible;
    /**
     * Set when a gesture began inside the header, so the rest of its events stay with the header
     * even if the header is hidden in the meantime.
     */
    private boolean mHeaderTouched;
    private HeaderAdapter mAdapter;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        if (view.getLayoutParams() == null) {
            // measureChild reads the layout params, so a view without any gets full width and its
            // own height.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement HeaderAdapter leaves mAdapter null, which keeps the
        // header hidden.
        mAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a child of the list, so it is measured here with the list's own
            // specs.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    private void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null || getExpandableListAdapter().getGroupCount() == 0) {
            mHeaderVisible = false;
            return;
        }
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        if (group < 0) {
            mHeaderVisible = false;
            return;
        }
        int height = mHeaderView.getMeasuredHeight();
        int y = 0;
        switch (mAdapter.getHeaderState(group, child)) {
            case HeaderAdapter.PINNED_HEADER_GONE:
                mHeaderVisible = false;
                return;
            case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View first = getChildAt(0);
                if (first != null && first.getBottom() < height) {
                    // For example, a header 60 high and a first row ending at 40 give y = -20, so
                    // the header is shifted up by 20 px; a bottom of 60 or more leaves y at 0.
                    y = first.getBottom() - height;
                }
                break;
            default:
                break;
        }
        // The alpha follows the visible part: with height 60 and y = -20 it is 255 * 40 / 60 =
        // 170, and a zero height gives 255 rather than dividing by zero.
        int alpha = height == 0 ? 255 : 255 * (height + y) / height;
        mAdapter.configureHeader(mHeaderView, group, child, alpha);
        // The header is laid out again only when its offset has changed, not on every scroll.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
        }
        mHeaderVisible = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mHeaderVisible || mHeaderTouched) {
            boolean inHeader = mHeaderVisible && ev.getY() >= mHeaderView.getTop() && ev.getY() <= mHeaderView.getBottom();
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A gesture belongs to the header only if it goes down inside it.
                mHeaderTouched = inHeader;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                boolean touched = mHeaderTouched;
                mHeaderTouched = false;
                // Only an UP that is still inside the header toggles the group; a CANCEL, or
                // lifting outside, just ends the claim, and the ending event is consumed either
                // way.
                if (touched && inHeader && action == MotionEvent.ACTION_UP) {
                    toggleHeaderGroup();
                }
                if (touched) {
                    return true;
                }
            }
            if (mHeaderTouched) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void toggleHeaderGroup() {
        int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        if (group < 0) {
            return;
        }
        // mAdapter is not null here, because a toggle needs the header to be visible and
        // visibility needs an adapter.
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            mAdapter.setGroupClickStatus(group, 0);
            // After collapsing, setSelectedGroup brings the collapsed group's row to the top of
            // the list.
            setSelectedGroup(group);
        } else {
            expandGroup(group);
            mAdapter.setGroupClickStatus(group, 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem);
    }
}
