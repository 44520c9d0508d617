/*
 * Fills recycler-view rows with a speaker's name, company, profession and photo.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the four views once.
 * onBindViewHolder then fills them from the record at that position. The list is kept by
 * reference, so the row count follows the list that was passed in.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.design.utils.MaskTransformation;
import com.velrarex.iiee.model.SpeakerObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpeakerListAdapter extends RecyclerView.Adapter<SpeakerListAdapter.ViewHolder> {
    private Context mContext;
    private List<SpeakerObject> mObjects;

    public SpeakerListAdapter(Context context, List<SpeakerObject> objects) {
        mContext = context;
        mObjects = objects;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_speaker_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SpeakerObject object = mObjects.get(position);

        holder.textName.setText(object.getFullname());
        // Company and profession show blank when empty or when they hold the literal text "null".
        // Because setText always runs, a recycled row never keeps a previous speaker's text.
        holder.textSub.setText(!object.getCompanyName().isEmpty() && !object.getCompanyName().equals("null")
                ? object.getCompanyName() : "");
        holder.textDesc.setText(!object.getProfession().isEmpty() && !object.getProfession().equals("null")
                ? object.getProfession() : "");
        // fit() sizes the image to the ImageView, and the mask drawable shapes it. The placeholder
        // shows while loading and on error, so a recycled row's old photo is replaced at once.
        Picasso.get().load(object.getImageUrl()).fit()
                .transform(new MaskTransformation(mContext, R.drawable.item_background_speaker_right))
                .placeholder(R.mipmap.image_profile_placeholder)
                .error(R.mipmap.image_profile_placeholder)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * Holds the row's views so that binding does not repeat findViewById for each position.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textName;
        TextView textSub;
        TextView textDesc;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);

            textName = (TextView) itemView.findViewById(R.id.text_name);
            textSub = (TextView) itemView.findViewById(R.id.text_subtitle);
            textDesc = (TextView) itemView.findViewById(R.id.text_desc);
            image = (ImageView) itemView.findViewById(R.id.image_speaker);
        }
    }
}
