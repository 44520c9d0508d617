/*
 * Plain list adapter that shows each string in the given list as one inflated text row.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrarex.iiee.R;

import java.util.List;

public class MoreAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<String> mObjects;

    public MoreAdapter(Context context, List<String> objects) {
        mInflater = LayoutInflater.from(context);

        mContext = context;
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public String getItem(int i) {
        return mObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View v = mInflater.inflate(R.layout.item_main_more, viewGroup, false);

        ((TextView) v.findViewById(R.id.text_title)).setText(mObjects.get(i));
        return v;
    }

    private void setupMenu() {

    }
}
