/*
 * RecyclerView adapter that shows only each news item's image, with rounded corners through
 * Picasso. The click handler is set at bind time on the holder's root view and passes the bound
 * item to the listener, if one is set.
 */
package com.velrarex.iiee.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.NewsObject;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private OnItemClickListener listener;
    private List<NewsObject> mObjects;

    public NewsAdapter(List<NewsObject> objects) {
        this.mObjects = objects;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_portal_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NewsObject object = mObjects.get(position);

        Picasso.get().load(object.getImageUrl()).fit().transform(getImageTransformation())
                .into(holder.imageBackground);

        // The handler is replaced on every bind, so a recycled holder reports the item it now
        // shows rather than the one it showed before.
        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onItemClick(object);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * A new transformation is built on each bind: 10dp corners, not oval, and no border.
     */
    private Transformation getImageTransformation() {
        return new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(NewsObject object);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The root view is kept so onBindViewHolder can attach the click handler to it.
         */
        View v;
        ImageView imageBackground;

        public ViewHolder(View v) {
            super(v);

            imageBackground = (ImageView) v.findViewById(R.id.image);
            this.v = v;
        }
    }
}
