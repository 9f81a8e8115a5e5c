/*
 * Feeds historical report data to a tablefixheaders grid with one grid column per leaf title.
 * setTable must run before the grid asks for counts or cells. It flattens the title tree into leaf
 * columns and sizes each column from measured header and value text. It then pads the widths so
 * the table fills the screen. Grid positions are shifted by one, so row and column -1 (the fixed
 * header row and first column) map to index 0 of the leaf list and of each value array.
 */
package com.brinerex.hedaplatform.adapter.table;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.ScadaData.HisReportTitle;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends BaseTableAdapter {


    private final LayoutInflater inflater;
    private final Context context;
    List<HisReportTitle> tableColumns;
    List<HisReportTitle> tableColumnsEx;
    List<Object[]> tableValues;
    /**
     * One width per leaf column, in the measuring paint's units before density scaling; getWidth
     * multiplies by density.
     */
    int[] widths;
    int titleRow = 1;

    /**
     * Static, so each new adapter replaces the paint that every instance measures with; the 18
     * text size is not scaled by density.
     */
    static TextPaint textPaint;
    static Paint pFont;

    private float density = ExitApplication.getInstance().getResources().getDisplayMetrics().density;

    public TableAdapter(final Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);

        pFont = new Paint();
        pFont.setTextSize(18f);
        textPaint = new TextPaint(pFont);
    }

    public Context getContext(){
        return context;
    }

    public LayoutInflater getInflater(){
        return inflater;
    }

    /**
     * Builds a header for a title tree recursively: a title with children inflates the grouped
     * layout and adds one child header per entry into its ll_ex container, while a leaf inflates
     * the plain header layout.
     */
    private View generateHeader(HisReportTitle title, ViewGroup parent){
        View view;
        if(title.cName != null){
            view = inflater.inflate(R.layout.item_table_header_ex, parent, false);
            setText(view, title.name);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_ex);
            for (HisReportTitle cTitle:title.cName){
                layout.addView(generateHeader(cTitle,layout));
            }
        } else {
            view = inflater.inflate(R.layout.item_table_header, parent, false);
            setText(view, title.name);
        }
        return view;
    }

    /**
     * Follows parent links (set by getTitleRow) upward and returns true only when the title and
     * each ancestor sit at index 0 of their parent's cName list; a root title counts as first.
     */
    public boolean isFirstChild(HisReportTitle title){
        if (title.parent != null){
            if(title.parent.cName.indexOf(title) == 0){
                return isFirstChild(title.parent);
            } else {
                return false;
            }
        }
        return true;
    }

    public HisReportTitle getTopHisReportTitle(HisReportTitle title){
        if (title.parent != null){
            return getTopHisReportTitle(title.parent);
        }
        return title;
    }

    @Override
    public View getView(int row, int column, View converView, ViewGroup parent) {

        // Views are recycled only within one view type, so a reused view already has the header or
        // row layout matching this cell.
        if(converView == null){
              converView = inflater.inflate(getLayoutResource(row, column), parent, false);
        }

        setText(converView, getCellString(row, column));
        return converView;
    }

    /**
     * Top-level titles are handled in order, and getTitleRow appends leaves as it recurses, so
     * tableColumnsEx lists leaves in depth-first order.
     */
    private void initTitle(){
        titleRow = 0;
        tableColumnsEx = new ArrayList<HisReportTitle>();
        for (HisReportTitle t : tableColumns){
            t.rowSpan = getTitleRow(t);
            t.columnSpan = getTitleColumn(t);
            if (titleRow < t.rowSpan){
                titleRow = t.rowSpan;
            }
        }
    }

    /**
     * Returns tree depth and records each leaf and each child's parent. Example: A with leaf B and
     * group C of two leaves gives C depth 2 and A depth 3; an empty cName list gives 1.
     */
    private int getTitleRow(HisReportTitle title){
        int i = 0;
        if (title.cName==null){
            tableColumnsEx.add(title);
            i = 1;
        }else {
            for (HisReportTitle t : title.cName){
                t.parent = title;
                t.rowSpan = getTitleRow(t);
                if (i < t.rowSpan){
                    i = t.rowSpan;
                }
            }
            i++;
        }
        return i;
    }

    /**
     * Counts leaves under a title; in the A example B is 1, C is 2 and A is 3, while an empty
     * cName list gives 0.
     */
    private int getTitleColumn(HisReportTitle title){
        int i = 0;
        if (title.cName==null){
            i = 1;
        }else {
            for (HisReportTitle t : title.cName){
                t.columnSpan = getTitleColumn(t);
                i+= t.columnSpan;
            }
        }
        return i;
    }

    public void setTable(List<HisReportTitle> tableColumns,List<Object[]> tableValues) {
        this.tableColumns = tableColumns;
        this.tableValues = tableValues;
        initTitle();

        widths = new int[tableColumnsEx.size()];

        for (int i=0;i<this.widths.length;i++){
            float strwid = textPaint.measureText(tableColumnsEx.get(i).name);
            widths[i] = (int) strwid + 4;
        }

        // Each row needs at least one entry per leaf column. Null entries become empty strings in
        // the caller's arrays, and a wider value sets the width to its measured size without the
        // 4-unit padding.
        for (Object[] values : tableValues){
            for (int i=0;i<widths.length;i++){
                if (values[i] == null){
                    values[i] = "";
                }
                else {
                    float strwid = textPaint.measureText(values[i].toString());
                    if (widths[i] < strwid){
                        widths[i] = (int) strwid;
                    }
                }
            }
        }

        int totoalWidth = 0;
        for (int i=0;i<widths.length;i++){
            totoalWidth += widths[i];
        }

        WindowManager wm = (WindowManager) ExitApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();

        // Spread the remaining screen width evenly over all columns
        if(totoalWidth*density < width){
            // Example: density 2, screen 1080 px and total 400 give lastWidth 140, so 4 columns
            // gain 35 each; the compound add truncates the share to an int.
            float lastWidth = width/density - totoalWidth;
            for (int i=0;i<widths.length;i++){
                widths[i] += lastWidth/widths.length;
            }
        }

    }

    @Override
    public int getRowCount() {
        return tableValues.size();
    }

    @Override
    public int getColumnCount() {
        // The first leaf is left out because it is drawn as the fixed column -1.
        return tableColumnsEx.size() - 1;
    }

    @Override
    public int getWidth(int column) {
        // Column -1 reads widths[0]. An index past the last column gets 0.
        return column>getColumnCount()-1 ? 0 : Math.round(widths[column+1]*density);
    }

    @Override
    public int getHeight(int row) {
        return Math.round(40 * density);
    }

    /**
     * Row -1 reads leaf names and other rows read value arrays, both shifted by one so column -1
     * hits index 0.
     */
    public String getCellString(int row, int column) {
        return row == -1 ? tableColumnsEx.get(column + 1).name :
                tableValues.get(row)[column + 1]==null ? "" :
                        tableValues.get(row)[column + 1].toString();
    }


    public int getLayoutResource(int row, int column) {
        final int layoutResource;
        switch ( getItemViewType(row, column) ) {
            case 0:
                layoutResource = R.layout.item_table_header;
                break;
            default:
                layoutResource = R.layout.item_table_row;
                break;
        }
        return layoutResource;
    }

    @Override
    public int getItemViewType(int row, int column) {
        // Row -1 is the header row and gets type 0; all data rows share type 1.
        return row < 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Each inflated layout must contain a TextView with id android.R.id.text1.
     */
    private void setText(View view,String text) {
        ((TextView)view.findViewById(android.R.id.text1)).setText(text);
    }

}
