/* Stand-in for SlideAndDragListView (not served by Maven Central), written from the app's callers: a ListView whose rows can be dragged (after a long press) to reorder the data list given with the listener. */
package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

public class DragListView<T> extends ListView {

    public interface OnDragListener {
        void onDragViewStart(int position);

        void onDragViewMoving(int position);

        void onDragViewDown(int position);
    }

    private OnDragListener dragListener;
    private List<T> dataList;
    /* adapter position of the row being dragged, -1 when none */
    private int dragPosition = -1;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener, List<T> dataList) {
        this.dragListener = listener;
        this.dataList = dataList;
    }

    protected boolean isDragging() {
        return dragPosition >= 0;
    }

    protected void startDrag(int position) {
        if (dragListener != null && dataList != null && position >= 0 && position < dataList.size()) {
            dragPosition = position;
            dragListener.onDragViewStart(position);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
            if (to >= 0 && to < dataList.size() && to != dragPosition) {
                // The stub moves the dragged entry in the data list each time the finger passes
                // onto another row, then redraws. No floating copy of the row follows the finger,
                // whereas the library draws a drag shadow there.
                dataList.add(to, dataList.remove(dragPosition));
                dragPosition = to;
                ListAdapter a = getAdapter();
                if (a instanceof HeaderViewListAdapter) {
                    a = ((HeaderViewListAdapter) a).getWrappedAdapter();
                }
                if (a instanceof BaseAdapter) {
                    ((BaseAdapter) a).notifyDataSetChanged();
                }
                dragListener.onDragViewMoving(to);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int dropped = dragPosition;
            dragPosition = -1;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            dragListener.onDragViewDown(dropped);
        }
        return true;
    }
}
