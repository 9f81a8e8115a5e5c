/*
 * Feeds historical report data to a tablefixheaders grid in which each grid column is one
 * top-level title, so a grouped title fills one wide grid column. Every leaf is a fixed 120 dp
 * wide. A grouped column is drawn as a nested header tree, or as a horizontal strip of child cells
 * sized to line up under it. setTable must run first: initTitle flattens the tree into leaves and
 * records each top-level title's leaf range, depth and leaf count, which getWidth, getHeight and
 * getView then read. Column -1, the fixed first column, maps to top-level title 0.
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

public class TableAdapter2 extends BaseTableAdapter {


    private final LayoutInflater inflater;
    private final Context context;
    List<HisReportTitle> tableColumns;
    List<HisReportTitle> tableColumnsEx;
    List<Object[]> tableValues;
    int[] widths;
    int titleRow = 1;

    static TextPaint textPaint;
    static Paint pFont;

    // 滑动平滑解决方案
    private int columnWidth = 120;
    /**
     * Read once at construction from the application's resources; every dp size below is
     * multiplied by it.
     */
    private float density = ExitApplication.getInstance().getResources().getDisplayMetrics().density;

    public TableAdapter2(final Context context){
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
     * A group's label is widened to columnSpan leaf widths above the ll_ex container holding its
     * children, so at density 2 a group of 3 leaves gets a 720 px label. Every cell is 40 dp tall,
     * so stacked levels add up to the header row height.
     */
    private View generateHeader(HisReportTitle title, ViewGroup parent){
        View view;
        if(title.cName != null){
            view = inflater.inflate(R.layout.item_table_header_ex, parent, false);
            setText(view, title.name);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
            lp.width = Math.round(columnWidth*density) * title.columnSpan;
            lp.height = Math.round(40*density);
            textView.setLayoutParams(lp);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_ex);
            for (HisReportTitle cTitle:title.cName){
                layout.addView(generateHeader(cTitle,layout));
            }
        } else {
            view = inflater.inflate(R.layout.item_table_header_ext, parent, false);
            setText(view, title.name);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.width = Math.round(columnWidth*density) ;
            lp.height = Math.round(40*density);
            view.setLayoutParams(lp);
        }
        return view;
    }

    /**
     * Draws one data cell per leaf from firstColumn up to, but not including, lastColumn of the
     * top-level title; i - 1 is passed because getCellString adds one back.
     */
    private View generateChild(HisReportTitle title, int row, ViewGroup parent){
        LinearLayout linearLayout = new LinearLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);
        for (int i = title.firstColumn; i < title.lastColumn; i++){
            View view = inflater.inflate(R.layout.item_table_row, parent, false);
            setText(view, getCellString(row, i-1));

            // The params object is edited in place, so addView picks up the new size without
            // setLayoutParams.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = Math.round(columnWidth*density) ;
            lp.height = Math.round(40*density);
            linearLayout.addView(view);
        }
        return linearLayout;
    }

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

        // Grid column -1 is top-level title 0, so the fixed column shows the first top-level
        // title.
        final HisReportTitle title = tableColumns.get(column + 1);
        // Grouped columns get a nested header or a row of child cells
        if (row == -1){
            if (title.cName == null){
                if(converView == null){
                    converView = inflater.inflate(getLayoutResource(row, column), parent, false);
                }
                setText(converView, title.name);
            } else {
                if(converView == null){
                    // For a top-level title getTopHisReportTitle returns the title itself, so the
                    // header is built from the column's own tree.
                    converView = generateHeader(getTopHisReportTitle(title), parent);
                }
            }
        }
        else {
            if (title.cName == null) {
                if(converView == null){
                    converView = inflater.inflate(getLayoutResource(row, column), parent, false);
                }
                // A leaf top-level title's value sits at index firstColumn of each row array.
                setText(converView, getCellString(row, title.firstColumn - 1));
            } else {
                if(converView == null){
                    converView = generateChild(title, row, parent);
                }
            }
        }

        return converView;
    }

    /**
     * firstColumn and lastColumn bracket getTitleRow because that call appends the title's leaves.
     * Titles [Time, Flow with 2 leaves, Level] get ranges 0..1, 1..3 and 3..4. Only top-level
     * titles get these ranges.
     */
    private void initTitle(){
        titleRow = 0;
        tableColumnsEx = new ArrayList<HisReportTitle>();
        for (HisReportTitle t : tableColumns){
            t.firstColumn = tableColumnsEx.size();
            t.rowSpan = getTitleRow(t);
            t.lastColumn = tableColumnsEx.size();
            t.columnSpan = getTitleColumn(t);
            if (titleRow < t.rowSpan){
                titleRow = t.rowSpan;
            }
        }
    }

    /**
     * Returns tree depth and records each leaf and each child's parent; a leaf is 1, and a group
     * is one more than its deepest child.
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
     * Counts leaves under a title, which getWidth multiplies by the column width; an empty cName
     * list gives 0.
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

        // Rows need one entry per leaf, and null entries become empty strings in the caller's
        // arrays.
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

        // Give the remaining screen width to the last column
        if(totoalWidth*density < width){
            // Example: density 2, screen 1080 px and total 400 add 140 to the last leaf.
            widths[widths.length-1] += width/density - totoalWidth;
        }

    }

    @Override
    public int getRowCount() {
        return tableValues.size();
    }

    @Override
    public int getColumnCount() {
        // The column count is the number of top-level titles after the fixed first one, not the
        // number of leaves.
        return tableColumns.size() - 1;
    }

    @Override
    public int getWidth(int column) {
        // Width grows with the number of leaf columns. At density 2 a columnSpan of 2 gives 480
        // px. An index past the last column returns 0.
        return column>getColumnCount()-1 ? 0 : Math.round(columnWidth*density) * (tableColumns.get(column+1).columnSpan);
    }

    @Override
    public int getHeight(int row) {
        // The header row is titleRow levels of 40 dp, so a depth-2 tree at density 2 gives 160 px.
        return row == -1 ? Math.round(40*density) * titleRow : Math.round(40*density);
    }

    /**
     * Here column is a leaf index minus one, not a grid column, since callers pass firstColumn - 1
     * or i - 1.
     */
    public String getCellString(int row, int column) {
        return row == -1 ? tableColumnsEx.get(column + 1).name :
                tableValues.get(row)[column + 1]==null ? "" :
                        tableValues.get(row)[column + 1].toString();
    }


    /**
     * getView calls this only for leaf titles, whose types are 0 and 1.
     */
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
        int type = row < 0 ? 0 : 1;
        // Grouped titles add 2, giving types 2 and 3, so recycling keeps nested views apart from
        // plain cells. Example: a group's header cell is type 2 and its data cell type 3.
        return tableColumns.get(column + 1).cName == null ? type : type + 2;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values getItemViewType can return.
        return 4;
    }

    /**
     * Each layout must contain a TextView with id android.R.id.text1.
     */
    private void setText(View view,String text) {
        ((TextView)view.findViewById(android.R.id.text1)).setText(text);
    }

}
