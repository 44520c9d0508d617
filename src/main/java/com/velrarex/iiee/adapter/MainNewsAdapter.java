/*
 * RecyclerView adapter for news cards. Each row loads the item's image through Picasso with
 * rounded corners, shows the title, description and category, and reformats the stored timestamp
 * for display. A row click looks up the item at the holder's current adapter position and passes
 * it, along with the clicked view, to the listener if one is set.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.NewsObject;
import com.velrarex.iiee.util.TextUtils;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Date;
import java.util.List;

public class MainNewsAdapter extends RecyclerView.Adapter<MainNewsAdapter.ViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private List<NewsObject> mObjects;

    public MainNewsAdapter(Context context, List<NewsObject> objects) {
        mObjects = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_news, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsObject object = mObjects.get(position);

        // fit() resizes the image to the ImageView's measured size, so Picasso waits until the
        // view has been laid out.
        Picasso.get().load(object.getImageUrl()).fit().transform(getImageTransformation())
                .into(holder.image);

        holder.textTitle.setText(object.getName());
        holder.textDescription.setText(object.getDescription());
        holder.textCategory.setText(object.getCategory());

        // The stored value is parsed as year-month-day with 24-hour time and shown as 12-hour time
        // with AM/PM, followed by the day and the short month name.
        Date date = TextUtils.convertStringToDate(object.getDate(), "yyyy-MM-dd HH:mm:ss");
        holder.textDate.setText(TextUtils.convertDateToString(date, "hh:mm a, dd MMM"));
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * A new transformation is built on each bind: 10dp corners, not oval, and a zero-width border,
     * so the border colour has no visible effect.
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
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, NewsObject object);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView textTitle;
        TextView textDescription;
        TextView textCategory;
        TextView textDate;

        ViewHolder(View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.image);
            textTitle = (TextView) v.findViewById(R.id.text_title);
            textDescription = (TextView) v.findViewById(R.id.text_desc);
            textCategory = (TextView) v.findViewById(R.id.text_category);
            textDate = (TextView) v.findViewById(R.id.text_date);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it matches the data the row shows
                    // now.
                    NewsObject object = mObjects.get(getAdapterPosition());

                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(v, object);
                }
            });
        }
    }
}
