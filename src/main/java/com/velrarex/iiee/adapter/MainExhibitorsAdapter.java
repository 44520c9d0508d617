/*
 * RecyclerView adapter for exhibitors, with a favourite toggle on each row and three filters. The
 * constructor sorts the caller's list in place by name and copies it into mFilteredObjects, which
 * every bind and click reads. filter, filterCategory and filterByFavorites each rebuild that copy
 * from the sorted full list and then notify the RecyclerView. Favourite state is kept in
 * FavoritesHelper, keyed by exhibitor uid; it is read on each bind and flipped by the star button.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.FavoritesHelper;
import com.velrarex.iiee.model.ExhibitorObject;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainExhibitorsAdapter extends RecyclerView.Adapter<MainExhibitorsAdapter.ViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private FavoritesHelper mFavHelper;
    private LayoutInflater mInflater;

    /**
     * The full list, sorted in place by the constructor, so the caller's own list is reordered as
     * well.
     */
    private List<ExhibitorObject> mObjects;
    /**
     * The visible subset; positions used by binding and clicks index into this list, not into
     * mObjects.
     */
    private List<ExhibitorObject> mFilteredObjects = new ArrayList<>();

    private Context mContext;

    public MainExhibitorsAdapter(Context context, List<ExhibitorObject> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mObjects = objects;
        mFavHelper = new FavoritesHelper(context);

        Collections.sort(mObjects, new Comparator<ExhibitorObject>() {
            @Override
            public int compare(ExhibitorObject o1, ExhibitorObject o2) {
                // compareTo is case-sensitive, so for example "Zeta" sorts before "alpha".
                return o1.getName().compareTo(o2.getName());
            }
        });

        // At first every exhibitor is visible.
        mFilteredObjects.addAll(objects);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_exhibitors, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The adapter position is stored in pos so the star's click handler can look up the same
        // row later.
        int pos = holder.getAdapterPosition();
        ExhibitorObject object = mFilteredObjects.get(pos);

        holder.textName.setText(object.getName());
        holder.textDesc.setText(object.getServices());

        // The icon follows the stored state: a filled star in the primary colour for a favourite,
        // an outlined star in gray otherwise.
        if(mFavHelper.isFavorite(object.getUid())) {
            holder.buttonFav.setText("{fa-star}");
            holder.buttonFav.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else {
            holder.buttonFav.setText("{fa-star-o}");
            holder.buttonFav.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
        }

        holder.buttonFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconTextView text = (IconTextView) v;
                ExhibitorObject object = mFilteredObjects.get(pos);

                // The stored state is checked again at click time rather than read from the icon,
                // then both the icon and the storage are flipped.
                if(mFavHelper.isFavorite(object.getUid())) {
                    text.setText("{fa-star-o}");
                    text.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));

                    mFavHelper.removeFavorite(object.getUid());
                } else {
                    text.setText("{fa-star}");
                    text.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

                    mFavHelper.addFavorite(object.getUid());
                }

                // Rebinding the row makes onBindViewHolder read the new state.
                notifyItemChanged(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredObjects.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, ExhibitorObject exhibitor);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;
        private TextView textDesc;
        private IconTextView buttonFav;

        ViewHolder(View v) {
            super(v);

            textName = (TextView) v.findViewById(R.id.text_name);
            textDesc = (TextView) v.findViewById(R.id.text_desc);
            buttonFav = (IconTextView) v.findViewById(R.id.btn_fav);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExhibitorObject object = mFilteredObjects.get(getAdapterPosition());

                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(v, object);
                }
            });
        }
    }

    public void filter(String query) {
        mFilteredObjects.clear();

        // An empty query restores the full list. Otherwise matching is a case-insensitive
        // substring test on name or services, so "pow" matches "Power Systems".
        if(query.isEmpty()) {
            mFilteredObjects.addAll(mObjects);
        } else {
            query = query.toLowerCase();

            for(ExhibitorObject object : mObjects) {
                if(object.getName().toLowerCase().contains(query) ||
                        object.getServices().toLowerCase().contains(query)) {
                    mFilteredObjects.add(object);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void filterCategory(String category) {
        mFilteredObjects.clear();

        // Only the exact string "All" resets the list. Other categories must equal one service
        // entry, ignoring case, and the break adds each exhibitor at most once.
        if(category.equals("All")) {
            mFilteredObjects.addAll(mObjects);
        } else {
            category = category.toLowerCase();

            for(ExhibitorObject object : mObjects) {
                for(String name : object.getServicesArray()) {
                    if(name.toLowerCase().equals(category)) {
                        mFilteredObjects.add(object);
                        break;
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    public void filterByFavorites() {
        mFilteredObjects.clear();
        // Favourites are read as a JSON array string of uids.
        String favorites = mFavHelper.getFavorites();

        try {
            JSONArray array = new JSONArray(favorites);

            // Results follow the order of the stored uids, not name order, and a uid stored twice
            // adds its exhibitor twice.
            for(int x = 0; x < array.length(); x++) {
                String uid = array.getString(x);

                for(ExhibitorObject object : mObjects) {
                    if(uid.equals(object.getUid())) {
                        mFilteredObjects.add(object);
                    }
                }
            }
        } catch (JSONException e) {
            // On a parse failure the list keeps whatever was added before the error, and the
            // notify below still runs.
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }
}
