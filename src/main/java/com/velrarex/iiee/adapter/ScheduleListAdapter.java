/*
 * Lists schedule entries sorted by start date, each with a formatted time, venue and a strip of
 * speaker cards built at bind time. Tapping a speaker opens a rating dialog. Submitting the
 * dialog, which needs a comment, sends the speaker id, comment and a 1–3 rating, together with the
 * member number, to the event survey endpoint. The request is not awaited and its result is
 * ignored.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.velrarex.iiee.R;
import com.velrarex.iiee.design.utils.MaskTransformation;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ScheduleObject;
import com.velrarex.iiee.model.SpeakerObject;
import com.velrarex.iiee.util.TextUtils;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {
    /**
     * Holds the title, the time/venue line, and the container that speaker cards are added to on
     * each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutSpeaker;
        TextView textTitle, textDesc;

        ViewHolder(View itemView) {
            super(itemView);
            layoutSpeaker = itemView.findViewById(R.id.layout_speakers);
            textTitle = itemView.findViewById(R.id.text_title);
            textDesc = itemView.findViewById(R.id.text_desc);
        }
    }

    private Context mContext;
    private List<ScheduleObject> mData;

    /**
     * isAscending picks the sort direction by start date. The caller's list is sorted in place, so
     * the caller sees the new order too.
     */
    public ScheduleListAdapter(Context context, List<ScheduleObject> data, boolean isAscending) {
        mContext = context;
        mData = data;

        // Start dates are compared with compareTo, so they must be non-null; swapping the operands
        // gives descending order.
        Collections.sort(mData, (ScheduleObject object1, ScheduleObject object2) -> {
            if (isAscending) {
                return object1.getStartDate().compareTo(object2.getStartDate());
            }
            else {
                return object2.getStartDate().compareTo(object1.getStartDate());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScheduleObject object = mData.get(position);
        Date date = TextUtils.convertStringToDate(mData.get(position).getStartDate(), "yyyy-MM-dd HH:mm:ss");
        // The venue is left out when it is null or the literal text "null", giving for example
        // "Mar 05, 09:00 AM • ".
        String desc = TextUtils.convertDateToString(date, "MMM dd, hh:mm a") + " • " + (object.getVenue() == null || object.getVenue().equals("null") ? "" : object.getVenue());

        holder.textTitle.setText(object.getTitle());
        holder.textDesc.setText(desc);

        // Rows are recycled, so old speaker cards must be cleared here, or they would pile up on
        // top of the new ones.
        holder.layoutSpeaker.removeAllViews();
        if (object.getSpeakerObjects().size() > 0) {
            for (SpeakerObject speakerObject : object.getSpeakerObjects()) {
                holder.layoutSpeaker.addView(getSpeakerView(speakerObject));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Inflates one speaker card with name, company, profession and a masked photo. A tap opens the
     * rating dialog for that speaker.
     */
    private View getSpeakerView(final SpeakerObject object) {
        // Inflated without a parent; the container adds it right after.
        View speakerView = LayoutInflater.from(mContext).inflate(R.layout.item_speaker_list, null);
        TextView textName = speakerView.findViewById(R.id.text_name);
        TextView textSubtitle = speakerView.findViewById(R.id.text_subtitle);
        TextView textDesc = speakerView.findViewById(R.id.text_desc);
        ImageView imageSpeaker = speakerView.findViewById(R.id.image_speaker);

        textName.setText(object.getFullname());
        textSubtitle.setText(object.getCompanyName());
        textDesc.setText(object.getProfession());

        // fit() scales the image to the view's size, and a failed load shows the profile
        // placeholder instead.
        Picasso.get()
                .load(object.getImageUrl())
                .fit()
                .error(R.mipmap.image_profile_placeholder)
                .transform(new MaskTransformation(mContext, R.drawable.item_background_speaker_right))
                .into(imageSpeaker);

        speakerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateSpeakerDialog(object);
            }
        });

        return speakerView;
    }

    /**
     * Builds a dark rating dialog that shows the speaker and collects a comment and a rating. The
     * dialog stays open until a valid submit or Cancel.
     */
    private void showRateSpeakerDialog(final SpeakerObject object) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .title("Rate Speaker")
                .theme(Theme.DARK)
                .customView(R.layout.dialog_rating, false)
                .autoDismiss(false)
                .positiveText("Submit")
                .negativeText("Cancel");

        final MaterialDialog materialDialog = builder.build();

        View view = materialDialog.getCustomView();
        TextView textName = view.findViewById(R.id.text_name);
        TextView textSubtitle = view.findViewById(R.id.text_subtitle);
        TextView textDesc = view.findViewById(R.id.text_desc);
        ImageView imageSpeaker = view.findViewById(R.id.image_speaker);
        final EditText inputComment = view.findViewById(R.id.input_comments);
        final RadioGroup ratingGroup = view.findViewById(R.id.radioGroup);

        textName.setText(object.getFullname());
        textSubtitle.setText(object.getCompanyName());
        textDesc.setText(object.getProfession());

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                // An empty comment keeps the dialog open and shows an inline error;
                // autoDismiss(false) is what keeps it open.
                if (inputComment.getText().length() > 0) {
                    sendSurvey(object.getId(), inputComment.getText().toString(), getRating(ratingGroup));
                    materialDialog.dismiss();
                }
                else {
                    inputComment.setError("Please input your answer.");
                }
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        });

        // Unlike the card, this image load sets no error placeholder.
        Picasso.get()
                .load(object.getImageUrl())
                .fit()
                .transform(new MaskTransformation(mContext, R.drawable.item_background_speaker_right))
                .into(imageSpeaker);

        materialDialog.show();
    }

    /**
     * Sends the member number, speaker id, comment and rating as form fields. The returned future
     * has no callback, so success or failure is never seen.
     */
    private void sendSurvey(String id, String comment, int rate) {
        Ion.with(mContext)
                .load("https://" + APIHelper.with(mContext).getEventUrl() + "/api/survey/speaker")
                .setBodyParameter("memberNumber", UserHelper.with(mContext).getMemberNumber())
                .setBodyParameter("speakerId", id)
                .setBodyParameter("comment", comment)
                .setBodyParameter("rate", String.valueOf(rate))
                .asString();
    }

    /**
     * Maps the three rating radios to 1, 2 and 3; no selection, or any other id, gives 0.
     */
    private int getRating(RadioGroup group) {
        int rating = 0;
        switch(group.getCheckedRadioButtonId()) {
            case R.id.btn_p1:
                rating = 1;
                break;
            case R.id.btn_p2:
                rating = 2;
                break;
            case R.id.btn_p3:
                rating = 3;
                break;
        }
        return rating;
    }
}
