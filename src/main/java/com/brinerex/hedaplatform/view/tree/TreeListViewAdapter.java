/*
 * Links nodes to parents by id, stores them depth first in mAllNodes and keeps mNodes as the
 * visible subset the ListView draws. The constructor takes over the ListView's item clicks: a
 * click flips a parent's expansion, rebuilds mNodes and refreshes. Rows are built in code as
 * arrow, subclass views, label; subclasses add and fill their views through addRowViews and
 * bindRow, which getView calls for every row.
 */
package com.brinerex.hedaplatform.view.tree;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree shown in a ListView: nodes are linked by parent id, listed depth first in the given order
 * and indented by level. A click opens or closes a node with children and is reported to the
 * OnTreeNodeClickListener.
 */
public abstract class TreeListViewAdapter extends BaseAdapter {

    public interface OnTreeNodeClickListener {
        void setOnClick(Node node, int position);
    }

    protected final Context mContext;
    /** Every node, depth first. */
    protected final List<Node> mAllNodes = new ArrayList<Node>();
    /** The nodes currently shown. */
    protected final List<Node> mNodes = new ArrayList<Node>();
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public TreeListViewAdapter(ListView tree, Context context, List<Node> nodes, int defaultExpandLevel) {
        mContext = context;
        // With duplicate ids the later node wins the map entry, so children attach to it.
        Map<String, Node> byId = new HashMap<String, Node>();
        for (Node n : nodes) {
            byId.put(n.getId(), n);
        }
        List<Node> roots = new ArrayList<Node>();
        for (Node n : nodes) {
            // A node whose pId is null, unknown or its own id becomes a root; children keep the
            // input order under their parent.
            Node p = n.getpId() == null ? null : byId.get(n.getpId());
            if (p != null && p != n) {
                n.setParent(p);
                p.getChildren().add(n);
            } else {
                roots.add(n);
            }
        }
        // Parents must be linked first, because getLevel walks the parent chain. With
        // defaultExpandLevel 1 the roots (level 0) are open and level-1 nodes closed, so roots and
        // their children are shown at start.
        addDepthFirst(roots, defaultExpandLevel);
        filterVisible();
        tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Node n = mNodes.get(position);
                if (!n.isLeaf()) {
                    // Closing also closes every descendant, so reopening shows only the direct
                    // children.
                    n.setExpand(!n.isExpand());
                    filterVisible();
                    notifyDataSetChanged();
                }
                // The listener hears leaves too, with the position the node had before the
                // refresh.
                if (onTreeNodeClickListener != null) {
                    onTreeNodeClickListener.setOnClick(n, position);
                }
            }
        });
    }

    private void addDepthFirst(List<Node> level, int expandLevel) {
        for (Node n : level) {
            mAllNodes.add(n);
            // A parent is set before its children; its setExpand(false) may close them, but each
            // child is then set by its own level.
            n.setExpand(n.getLevel() < expandLevel);
            addDepthFirst(n.getChildren(), expandLevel);
        }
    }

    private void filterVisible() {
        mNodes.clear();
        for (Node n : mAllNodes) {
            if (n.isVisible()) {
                mNodes.add(n);
            }
        }
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener l) {
        onTreeNodeClickListener = l;
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : newRow();
        // Level 2 gives 2*40+10 = 90 px of left padding.
        row.setPadding(node.getLevel() * 40 + 10, 20, 10, 20);
        ImageView icon = (ImageView) row.getChildAt(0);
        if (node.getIcon() == -1) {
            // INVISIBLE keeps the arrow's 40 px, so labels of leaves line up with those of
            // parents.
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(node.getIcon());
        }
        ((TextView) row.getChildAt(row.getChildCount() - 1)).setText(node.getName());
        // Runs for every row, recycled or new, so subclasses must reset any state they set.
        bindRow(node, row);
        return row;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(mContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ImageView(mContext), new LinearLayout.LayoutParams(40, 40));
        // Child 0 is always the arrow and the last child the label; getView and subclasses find
        // views by these positions.
        addRowViews(row);
        row.addView(new TextView(mContext));
        return row;
    }

    /** Adds views between the arrow and the label of a new row. */
    protected void addRowViews(LinearLayout row) {
    }

    /** Fills the views added by addRowViews for node. */
    protected void bindRow(Node node, LinearLayout row) {
    }
}
