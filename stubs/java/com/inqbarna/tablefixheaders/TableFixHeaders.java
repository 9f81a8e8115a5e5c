/* Stand-in for TableFixHeaders (not served by Maven Central), written from the app's callers: a table built from the adapter's cells, the header row and header column staying in place while the body scrolls; rebuilt on notifyDataSetChanged. */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * Builds every cell at once from nested LinearLayouts inside scroll views; the library's
 * TableFixHeaders is a single ViewGroup that lays out only the visible cells and recycles them.
 */
public class TableFixHeaders extends LinearLayout {

    private final LinearLayout corner;
    private final LinearLayout headerCells;
    private final LinearLayout headerColumn;
    private final LinearLayout bodyRows;
    private BaseTableAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            build();
        }
    };

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout top = new LinearLayout(context);
        corner = new LinearLayout(context);
        top.addView(corner);
        final HorizontalScrollView headerScroll = new HorizontalScrollView(context);
        headerScroll.setHorizontalScrollBarEnabled(false);
        headerCells = new LinearLayout(context);
        headerScroll.addView(headerCells);
        top.addView(headerScroll);
        addView(top);

        ScrollView bodyScroll = new ScrollView(context);
        LinearLayout body = new LinearLayout(context);
        headerColumn = new LinearLayout(context);
        headerColumn.setOrientation(VERTICAL);
        body.addView(headerColumn);
        final HorizontalScrollView cellScroll = new HorizontalScrollView(context);
        bodyRows = new LinearLayout(context);
        bodyRows.setOrientation(VERTICAL);
        cellScroll.addView(bodyRows);
        body.addView(cellScroll);
        bodyScroll.addView(body);
        addView(bodyScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // the header row follows the body sideways, and the other way round
        cellScroll.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                headerScroll.scrollTo(x, 0);
            }
        });
        headerScroll.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                cellScroll.scrollTo(x, 0);
            }
        });
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        build();
    }

    private void build() {
        corner.removeAllViews();
        headerCells.removeAllViews();
        headerColumn.removeAllViews();
        bodyRows.removeAllViews();
        if (adapter == null) {
            return;
        }
        addRow(-1, corner, headerCells);
        for (int row = 0; row < adapter.getRowCount(); row++) {
            LinearLayout cells = new LinearLayout(getContext());
            bodyRows.addView(cells);
            addRow(row, headerColumn, cells);
        }
    }

    /* Column -1 goes to the fixed part, the other columns to cells; a column of width 0 is not shown. */
    private void addRow(int row, LinearLayout fixed, LinearLayout cells) {
        int height = adapter.getHeight(row);
        for (int column = -1; column < adapter.getColumnCount(); column++) {
            int width = adapter.getWidth(column);
            if (width <= 0) {
                continue;
            }
            LinearLayout parent = column == -1 ? fixed : cells;
            // convertView is always null here and getItemViewType is never asked, unlike the
            // library, which hands back recycled views of the same type.
            View cell = adapter.getView(row, column, null, parent);
            parent.addView(cell, new LayoutParams(width, height));
        }
    }
}
