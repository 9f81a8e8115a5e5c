/*
 * Two-level list over a list of stations. Each station is a group row showing its name in a stock
 * one-line item. Each of its sensors is a child row in a stock single-choice item showing the
 * sensor's checked flag. The adapter only reads the flags, so whoever changes them must call
 * notifyDataSetChanged to redraw. Ids are plain positions, and hasStableIds is false.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brinerex.hedaplatform.model.ScadaData.SiteName;

import java.util.List;

/**
 * Stations (groups) with their sensors (children); a sensor row shows its checked flag, which
 * ScadaAddPicActivity sets on child click.
 */
public class ScadaExpandableListAdapter extends BaseExpandableListAdapter {
    private final List<SiteName> list;
    private final LayoutInflater inflater;

    public ScadaExpandableListAdapter(List<SiteName> list, Context context) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A station with null sensors has zero children. The list then never asks for that group's
        // children, so getChild and getChildView never reach the null list.
        return list.get(groupPosition).getSensors() == null ? 0 : list.get(groupPosition).getSensors().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getSensors().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This id is only the index within its group, so two groups can report the same child id;
        // hasStableIds stays false to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(list.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        view.setText(list.get(groupPosition).getSensors().get(childPosition).getName());
        // Sets the tick on every bind, so a recycled row does not keep the previous sensor's
        // state.
        view.setChecked(list.get(groupPosition).getSensors().get(childPosition).ischecked());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child clicks reach the list's child-click listener, where the
        // checked flag is changed.
        return true;
    }
}
