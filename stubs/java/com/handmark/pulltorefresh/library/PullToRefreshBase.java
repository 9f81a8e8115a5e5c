/* Stand-in for PullToRefresh (not served by Maven Central), written from the app's callers: a LinearLayout holding the refreshable view, with the mode, the listeners and which end is refreshing; a touch drag down from the view's top, or up from its bottom, refreshes from that end. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    /* 0 = not refreshing, 1 = refreshing from the start (header), 2 = from the end (footer) */
    private int refreshing;
    /* the drag under way: 0 = none (or not a pull), 1 = down from the start, 2 = up from the end */
    private int pulling;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = indicator(context);
        footer = indicator(context);
        // the inner view is made from the same XML attributes (divider, numColumns, ...);
        // those that belong to the wrapper alone are undone on it
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setVisibility(VISIBLE);
        refreshableView.setBackground(null);
        refreshableView.setPadding(0, 0, 0, 0);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView indicator(Context context) {
        TextView v = new TextView(context);
        v.setText("正在刷新…");
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 16, 0, 16);
        v.setVisibility(GONE);
        return v;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /* Children declared inside the widget in XML go into the refreshable view, as with the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(refreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
        }
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
        this.listener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener2 = listener;
        this.listener = null;
    }

    public boolean isHeaderShown() {
        return refreshing == 1;
    }

    public boolean isFooterShown() {
        return refreshing == 2;
    }

    /* A drag past the touch slop where the refreshable view can't scroll further that way (down at its top,
       up at its bottom) and the mode allows that end is the wrapper's: released 48dp on, it refreshes. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return drag(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && mode != Mode.DISABLED;
    }

    private boolean drag(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling == 0 && Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    pulling = dy > 0 ? (mode.allowsStart() && !refreshableView.canScrollVertically(-1) ? 1 : 0)
                            : (mode.allowsEnd() && !refreshableView.canScrollVertically(1) ? 2 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int was = pulling;
                pulling = 0;
                if (was != 0 && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (was == 1 ? dy : -dy) >= 48 * getResources().getDisplayMetrics().density) {
                    refresh(was == 2);
                }
                return was != 0;
        }
        return pulling != 0;
    }

    private void refresh(boolean fromEnd) {
        if (refreshing != 0) {
            return;
        }
        refreshing = fromEnd ? 2 : 1;
        (fromEnd ? footer : header).setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            if (fromEnd) {
                listener2.onPullUpToRefresh(this);
            } else {
                listener2.onPullDownToRefresh(this);
            }
        }
    }

    public final void onRefreshComplete() {
        refreshing = 0;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }
}
