/*
 * Shows exhibitors in a plain list, each row with name and services, and narrows the list by a
 * case-insensitive search on the name. The constructor points the filtered list at the full list,
 * so until a filter has run, the count, items, rows and clicks all read every exhibitor.
 * ItemFilter builds a new matching list from the full list in performFiltering. publishResults
 * then swaps that list in and asks the list view to redraw, and row clicks report the object at
 * that row in whichever list is current.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.ExhibitorObject;

import java.util.ArrayList;
import java.util.List;

public class SearchExhibitorAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Full list as passed in; nothing here replaces it, so every search starts from all
     * exhibitors.
     */
    private List<ExhibitorObject> mObjects;
    /**
     * Backing list for getCount, getItem and getView; the same object as mObjects until the first
     * publishResults.
     */
    private List<ExhibitorObject> mFilteredObjects;
    private ItemFilter mFilter = new ItemFilter();
    private OnItemClickListener mOnItemClickListener;

    public interface  OnItemClickListener {
        void onItemClick(ExhibitorObject object);
    }

    public SearchExhibitorAdapter(Context context, List<ExhibitorObject> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects;
        mFilteredObjects = mObjects;
    }

    @Override
    public int getCount() {
        return mFilteredObjects.size();
    }

    @Override
    public ExhibitorObject getItem(int i) {
        return mFilteredObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row's position in the current filtered list, so the same exhibitor gets a
        // different id when the filter changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        View view = mInflater.inflate(R.layout.item_search, container, false);

        TextView txtName = (TextView) view.findViewById(R.id.text_name);
        TextView txtDesc = (TextView) view.findViewById(R.id.text_desc);

        txtName.setText(mFilteredObjects.get(position).getName());
        txtDesc.setText(mFilteredObjects.get(position).getServices());

        // The listener captures the position and looks the object up only when the row is clicked,
        // in the filtered list current at that moment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(mFilteredObjects.get(position));
            }
        });

        return view;
    }

    @Override
    public  Filter getFilter() {
        return mFilter;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Reads the full list rather than the current result, so a shorter search word widens
            // the list again.
            final List<ExhibitorObject> list = mObjects;
            int count = list.size();
            final ArrayList<ExhibitorObject> filterList = new ArrayList<>(count);
            String filterWord;
            String entryName;

            // Both sides are lower-cased, so "Tech" matches a name like "BioTech Ltd" because
            // "biotech ltd" contains "tech". An empty word is contained in every name, so all
            // entries pass.
            filterWord = constraint.toString().toLowerCase();

            for(int i = 0; i < count; i++) {
                entryName = list.get(i).getName().toLowerCase();
                if(entryName.contains(filterWord))
                    filterList.add(mObjects.get(i));
            }
            results.values = filterList;
            results.count = filterList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and this method on the UI thread, so
            // the list seen by the adapter is swapped only here.
            mFilteredObjects = (ArrayList<ExhibitorObject>) results.values;
            notifyDataSetChanged();
        }
    }
}
