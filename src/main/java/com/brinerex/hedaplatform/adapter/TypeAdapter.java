/*
 * Check-box grid for filter entries, with each box built in code instead of being inflated. The
 * ticked state lives on the BaseEntity, not on the view, so a recycled box is re-bound from its
 * current entity every time and a flag set here persists after the box scrolls away.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.brinerex.hedaplatform.model.ScadaData.BaseEntity;

import java.util.List;

/**
 * Filter grid of station / data types: one check box per entry, labelled with its Name; ticking
 * it sets the entry's isChecked, which SearchCondition reads back.
 */
public class TypeAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<BaseEntity> mList;

    public TypeAdapter(Context context, List<BaseEntity> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is a CheckBox; anything else is replaced with a new box.
        CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(mContext);
        final BaseEntity entity = mList.get(position);
        box.setText(entity.Name);
        // setChecked does not fire the OnClickListener set below, so binding never writes the
        // entity back.
        box.setChecked(entity.isChecked);
        // A new listener is set on every bind, so a recycled box updates the entity it now shows,
        // not the one it showed before.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entity.isChecked = ((CheckBox) v).isChecked();
            }
        });
        return box;
    }
}
