/*
 * Base list adapter that shows each element of a caller-owned list through a recycled row view.
 * getView gets a ViewHolder for the row and passes it, with the element, to the convert method
 * that subclasses implement.
 */
package com.example.administrator.dazhi_dvr.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * @功能：通用Adapter; callers fill a row in convert(). The list is read on every call, so the
 * callers change it in place and call notifyDataSetChanged().
 */
public abstract class CommonAdapter extends BaseAdapter {

    protected Context mContext;
    protected List<?> mDatas;
    protected final int mItemLayoutId;

    public CommonAdapter(Context context, List<?> mDatas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when rows before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the element it held before, so convert must set every child
        // view it uses.
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
        convert(viewHolder, position, getItem(position));
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder helper, int position, Object item);
}
