/* Stand-in for SlideAndDragListView (not served by Maven Central), written from the app's callers: a DragListView whose rows open their view type's menu buttons when swiped sideways (left shows direction -1, right shows 1); a button's return code 1 closes the menu, 2 deletes the row. */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SlideAndDragListView<T> extends DragListView<T> {

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    public interface OnListItemClickListener {
        void onListItemClick(View v, int position);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(View view, int position);
    }

    private final List<Menu> menus = new ArrayList<Menu>();
    private OnListItemLongClickListener longClickListener;
    private OnListItemClickListener clickListener;
    private OnMenuItemClickListener menuItemClickListener;
    private OnItemDeleteListener deleteListener;
    private RowAdapter rowAdapter;
    private int openPosition = -1;
    private int openDirection;
    private float downX;
    private float downY;

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (openPosition >= 0) {
                    closeMenu();
                } else if (clickListener != null) {
                    clickListener.onListItemClick(view, position - getHeaderViewsCount());
                }
            }
        });
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int p = position - getHeaderViewsCount();
                if (longClickListener != null) {
                    longClickListener.onListItemLongClick(view, p);
                }
                closeMenu();
                startDrag(p);
                return true;
            }
        });
    }

    public void setMenu(List<Menu> menus) {
        this.menus.clear();
        this.menus.addAll(menus);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        rowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(rowAdapter);
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isDragging()) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // Unlike the library, where the row follows the finger and its menu slides out, this
            // stub decides only when the finger lifts. A mostly sideways swipe past the touch slop
            // then opens or closes the menu at once, with no animation.
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > 2 * Math.abs(dy)) {
                slide(pointToPosition((int) downX, (int) downY) - getHeaderViewsCount(), dx < 0 ? -1 : 1);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /* A swipe closes an open menu, or opens the row's buttons on the given side if it has any. */
    private void slide(int position, int direction) {
        if (openPosition >= 0) {
            closeMenu();
        } else if (rowAdapter != null && position >= 0 && position < rowAdapter.getCount()
                && !buttons(position, direction).isEmpty()) {
            openPosition = position;
            openDirection = direction;
            rowAdapter.notifyDataSetChanged();
        }
    }

    private void closeMenu() {
        if (openPosition >= 0) {
            openPosition = -1;
            rowAdapter.notifyDataSetChanged();
        }
    }

    private List<MenuItem> buttons(int position, int direction) {
        List<MenuItem> list = new ArrayList<MenuItem>();
        int viewType = rowAdapter.inner.getItemViewType(position);
        for (Menu menu : menus) {
            if (menu.viewType == viewType) {
                for (MenuItem item : menu.items) {
                    if (item.direction == direction) {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    private void onButton(View row, View button, int position, int buttonPosition, int direction) {
        int result = menuItemClickListener == null ? 0 : menuItemClickListener.onMenuItemClick(button, position, buttonPosition, direction);
        if (result == 1 || result == 2) {
            closeMenu();
        }
        // In the library, a return of 2 first animates the row away and only then calls
        // onItemDelete. This stub calls it right away, with no animation.
        if (result == 2 && deleteListener != null) {
            deleteListener.onItemDelete(row, position + getHeaderViewsCount());
        }
    }

    private static class Row extends LinearLayout {
        final LinearLayout left;
        final LinearLayout right;
        View item;

        Row(Context context) {
            super(context);
            left = new LinearLayout(context);
            right = new LinearLayout(context);
            addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    /* Wraps each of the app's rows with its menu buttons, shown only on the open row. */
    private class RowAdapter extends BaseAdapter {
        final ListAdapter inner;

        RowAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            View item = inner.getView(position, row.item, row);
            if (item != row.item) {
                if (row.item != null) {
                    row.removeView(row.item);
                }
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                row.addView(item, 1, new LinearLayout.LayoutParams(0, lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height, 1f));
                row.item = item;
            }
            row.left.removeAllViews();
            row.right.removeAllViews();
            if (position == openPosition) {
                final int direction = openDirection;
                List<MenuItem> items = buttons(position, direction);
                for (int i = 0; i < items.size(); i++) {
                    MenuItem mi = items.get(i);
                    TextView b = new TextView(getContext());
                    b.setText(mi.text);
                    b.setTextColor(mi.textColor);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, mi.textSize);
                    b.setGravity(Gravity.CENTER);
                    b.setBackground(mi.background);
                    final int buttonPosition = i;
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButton(row, v, position, buttonPosition, direction);
                        }
                    });
                    (direction == 1 ? row.left : row.right).addView(b, new LinearLayout.LayoutParams(mi.width, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
            return row;
        }
    }
}
