/*
 * Builds the tree from division records and adds a check box between each row's arrow and label.
 * The boxes act as a single choice: a tap leaves at most the tapped node checked across the whole
 * tree, redraws the list and hands the checked nodes to the listener. Nodes with children can be
 * left without a box, so they are only opened and closed by the base adapter's row click.
 */
package com.brinerex.hedaplatform.view.tree;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinerex.hedaplatform.model.ScadaData.Divistion;

import java.util.ArrayList;
import java.util.List;

/**
 * Area tree (flat list of divisions linked by PId) with a check box per row. Ticking a box makes
 * that node the only checked one and reports the checked nodes to the OnTreeNodeChooseListener.
 * With hideParentBoxes, nodes that have children show no box (they only open and close).
 */
public class CheckBoxTreeListViewAdapter extends TreeListViewAdapter {

    public interface OnTreeNodeChooseListener {
        void OnTreeNodeChoose(List<Node> nodes);
    }

    private final boolean hideParentBoxes;
    private OnTreeNodeChooseListener onTreeNodeChooseListener;

    public CheckBoxTreeListViewAdapter(Context context, ListView tree, List<Divistion> datas, int defaultExpandLevel, boolean hideParentBoxes) {
        super(tree, context, toNodes(datas), defaultExpandLevel);
        this.hideParentBoxes = hideParentBoxes;
    }

    /**
     * Static because it runs inside the super call, before any field is set; each record's Checked
     * flag becomes its node's starting state.
     */
    private static List<Node> toNodes(List<Divistion> datas) {
        List<Node> nodes = new ArrayList<Node>();
        for (Divistion d : datas) {
            nodes.add(new Node(d.Id, d.PId, d.Name, d.Checked));
        }
        return nodes;
    }

    public void setOnTreedNodeChooseListener(OnTreeNodeChooseListener l) {
        onTreeNodeChooseListener = l;
    }

    @Override
    protected void addRowViews(LinearLayout row) {
        CheckBox box = new CheckBox(mContext);
        // A focusable child in a ListView row would take the row's clicks, so the row tap that
        // opens a node works only with this off.
        box.setFocusable(false);
        row.addView(box);
    }

    @Override
    protected void bindRow(final Node node, LinearLayout row) {
        CheckBox box = (CheckBox) row.getChildAt(1);
        box.setVisibility(hideParentBoxes && !node.isLeaf() ? View.GONE : View.VISIBLE);
        box.setChecked(node.isChecked());
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                List<Node> chosen = new ArrayList<Node>();
                for (Node n : mAllNodes) {
                    // The box has already flipped when onClick runs. Ticking B while A is checked
                    // leaves only B, so chosen is [B]; unticking B clears every node, so chosen is
                    // empty. Hidden nodes are cleared too, since mAllNodes is scanned.
                    n.setChecked(checked && n == node);
                    if (n.isChecked()) {
                        chosen.add(n);
                    }
                }
                notifyDataSetChanged();
                if (onTreeNodeChooseListener != null) {
                    onTreeNodeChooseListener.OnTreeNodeChoose(chosen);
                }
            }
        });
    }
}
