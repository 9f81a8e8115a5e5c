/*
 * Base class for list adapters that use one row layout. A subclass passes the layout id and
 * implements convert to fill a row. getView asks ViewHolder for a recycled or newly inflated row,
 * calls convert with the item and its position, and returns that row. mListener is null when the
 * three-argument constructor is used, so subclasses must check it before wiring clicks.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinerex.hedaplatform.listener.MyClickListener;

import java.util.List;

/**
 * List adapter base: one row layout per adapter, rows bound by convert() through a ViewHolder
 * that is kept on the recycled row view.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mList;
    protected MyClickListener mListener;
    private final int mLayoutId;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        this(context, datas, layoutId, null);
    }

    public CommonAdapter(Context context, List<T> datas, int layoutId, MyClickListener listener) {
        mContext = context;
        mList = datas;
        mLayoutId = layoutId;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem indexes mList directly, so it is only safe for
        // positions below getCount.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item, int position);
}
