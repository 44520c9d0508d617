/*
 * Lists portal events newest first in a RecyclerView, and lets the user act on each one according
 * to its payment method. The constructor sorts the given list and copies it into the list that
 * binding and counting read. Binding wires each row's join button to a going/not-going popup or a
 * payment-options dialog, or leaves it in a paid state. Those two paths end in network calls that
 * PUT attendance or POST a transaction. Both calls cast the context to Base to show and dismiss
 * its loading dialog, so the adapter must be built with a Base activity.
 */
package com.velrarex.iiee.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.EventObject;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PortalEventsAdapter extends RecyclerView.Adapter<PortalEventsAdapter.ViewHolder> {

    /**
     * Caches the row's title, fee text, join button and details button so binding does not look
     * them up again on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textTitle;
        private TextView textDesc;
        private TextView btnJoin;
        private TextView btnDetails;

        ViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.text_title);
            textDesc = itemView.findViewById(R.id.text_desc);
            btnJoin = itemView.findViewById(R.id.btn_join);
            btnDetails = itemView.findViewById(R.id.btn_details);
        }
    }

    private OnItemClickListener listener;
    private Context mContext;
    /**
     * mObjects is the caller's list itself. mFilteredObjects is a separate copy and is the only
     * list that binding and getItemCount read.
     */
    private List<EventObject> mObjects, mFilteredObjects;

    /**
     * These two values decide in the payment dialog whether Proceed submits. An empty string means
     * the value is missing, and both must be non-null because isEmpty is called on them.
     */
    private String mLicenseTypeId, mMembershipNumber;

    public PortalEventsAdapter(Context context, List<EventObject> objects, String licenseTypeId, String membershipNumber) {
        mFilteredObjects = new ArrayList<>();
        mContext = context;
        mObjects = objects;
        mLicenseTypeId = licenseTypeId;
        mMembershipNumber = membershipNumber;

        // Sorts the caller's list in place, so the caller sees the new order too; comparing
        // object2 to object1 puts later getDate values first.
        Collections.sort(mObjects, new Comparator<EventObject>() {
            @Override
            public int compare(final EventObject object1, final EventObject object2) {
                return object2.getDate().compareTo(object1.getDate());
            }
        });

        // The copy is taken after sorting, so the displayed list keeps the descending order.
        mFilteredObjects.addAll(objects);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_portal_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final EventObject object = mFilteredObjects.get(position);
        final TextView btnJoin = holder.btnJoin;

        holder.textTitle.setText(object.getEventName());
        // Each row falls into one of three cases: exactly "VIP" is free with a going toggle, any
        // other non-empty method is already paid, and an empty method can still be joined.
        if (object.getPaymentMethod().equals("VIP")) {
            holder.textDesc.setText("Fee: Free");
            // "1" shows Going and any other number, such as "2" or "0", shows Not Going; a
            // non-numeric value throws NumberFormatException.
            btnJoin.setText(Integer.parseInt(object.getIsGoing()) == 1?"Going":"Not Going");
            btnJoin.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_dropdown_gray, 0);
            btnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current state is read back from the button text, not the model, so a
                    // choice made earlier in the popup is what gets preselected next time.
                    int isGoing = btnJoin.getText().toString().equals("Going") ? 1 : 2;
                    showVIPButton(view, object, isGoing);
                }
            });
        }
        else if (!object.getPaymentMethod().isEmpty()) {
            // A paid row shows the amount and sets no click listener of its own.
            btnJoin.setText("Paid");
            btnJoin.setClickable(false);
            // A non-empty discount is shown instead of the conference fee; it passes through
            // Double, so "250" prints as "Fee: ₱ 250.0".
            if (!object.getDiscount().equals("")) {
                Double discount = Double.parseDouble(object.getDiscount());
                holder.textDesc.setText("Fee: ₱ " + discount);
            }
            else {
                Double fee = Double.parseDouble(object.getConferenceFee());
                holder.textDesc.setText("Fee: ₱ " + fee);
            }
        }
        else {
            // Uses the same fee rule as the paid case, but a tap opens the payment dialog for this
            // event.
            btnJoin.setText("Join");
            if (!object.getDiscount().equals("")) {
                Double discount = Double.parseDouble(object.getDiscount());
                holder.textDesc.setText("Fee: ₱ " + discount);
            }
            else {
                Double fee = Double.parseDouble(object.getConferenceFee());
                holder.textDesc.setText("Fee: ₱ " + fee);
            }
            btnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPaymentOptsDialog(object);
                }
            });
        }

        holder.btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens Main for every row; the event itself is not passed along.
                mContext.startActivity(new Intent(view.getContext(), Main.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredObjects.size();
    }

    private void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(EventObject item);
    }

    /**
     * Builds the payment dialog and decides, from the stored license type and membership number,
     * whether Proceed will create a transaction. It also shows any extra membership fee, or lists
     * the profile fields that are missing.
     */
    private void showPaymentOptsDialog(final EventObject object) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .title("Payment Options")
                .theme(Theme.LIGHT)
                .customView(R.layout.dialog_paymentopts, false)
                .autoDismiss(false)
                .positiveText("Proceed");
        final MaterialDialog dialog = builder.build();
        final View view = dialog.getCustomView();

        TextView textMembershipFee = view.findViewById(R.id.text_membershipFee);
        final RadioGroup groupPaymentOpts = view.findViewById(R.id.group_paymentopts);
        // Fixed once while the dialog is built; the Proceed callback reads it later.
        final boolean isDisabledButton;

        // License type "1" is enough on its own, without a membership number. The fee note appears
        // only when the fee parses above zero: "150" shows it, while "0" or "" does not.
        if (!mLicenseTypeId.isEmpty() && mLicenseTypeId.equals("1")) {
            isDisabledButton = false;

            if (!object.getMembershipFee().isEmpty() && Double.parseDouble(object.getMembershipFee()) > 0) {
                String message = String.format(mContext.getResources().getString(R.string.label_additional_payment), object.getMembershipFee());
                textMembershipFee.setVisibility(View.VISIBLE);
                textMembershipFee.setText(message);
            }
        } else if (!mLicenseTypeId.isEmpty() && !mMembershipNumber.isEmpty()) {
            isDisabledButton = false;
            if (!object.getMembershipFee().isEmpty() && Double.parseDouble(object.getMembershipFee()) > 0 && !mLicenseTypeId.isEmpty() && !mMembershipNumber.isEmpty()) {
                String message = String.format(mContext.getResources().getString(R.string.label_additional_payment), object.getMembershipFee());
                textMembershipFee.setVisibility(View.VISIBLE);
                textMembershipFee.setText(message);
            }
        } else {
            // Reached when the license type is empty, or when it is not "1" and the membership
            // number is empty. For example, license "2" with membership "" shows the header and
            // only the membership bullet.
            isDisabledButton = true;
            //Prompt errors
            String updateErrorMessage = "Required — Kindly complete your profile first\n\n";
            String licenseType = !mLicenseTypeId.isEmpty() ? "" : "• License Type is required\n";
            String membershipNumber = !mMembershipNumber.isEmpty() ? "" : "• " + "Please contact IIEE for Membership No.";

            String errorMessage = updateErrorMessage+licenseType+membershipNumber;
            textMembershipFee.setVisibility(View.VISIBLE);
            textMembershipFee.setText(errorMessage);
            textMembershipFee.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorLightRed));
            textMembershipFee.setTextColor(ContextCompat.getColor(mContext, R.color.colorDarkRed));
        }

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                // When disabled, Proceed only closes the dialog and sends nothing.
                if (!isDisabledButton) {
                    String paymentOption = "";
                    // Only one radio id maps to a payment option; any other selection, or none,
                    // sends an empty paymentOption.
                    int radioButtonID = groupPaymentOpts.getCheckedRadioButtonId();
                    if (radioButtonID == R.id.btn_dragonpay) {
                        paymentOption = "DRAGONPAY";
                    }

                    join(object, paymentOption);
                }

                // autoDismiss(false) keeps the dialog open after a button press, so it has to be
                // dismissed here.
                materialDialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a dropdown popup under the tapped join button, with going/not-going radios preset to
     * isGoing. A new choice relabels the button and sends the change to the server.
     */
    private void showVIPButton(View view, final EventObject object, int isGoing) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View popupView = layoutInflater.inflate(R.layout.popup_vip_button, null);

        final RadioGroup group = popupView.findViewById(R.id.group_going);
        // The preset is applied before the change listener is attached, so opening the popup does
        // not itself send an update.
        switch(isGoing) {
            case 1: ((RadioButton)group.getChildAt(0)).setChecked(true);
                break;
            case 2: ((RadioButton)group.getChildAt(1)).setChecked(true);
                break;
        }

        final PopupWindow popUp = new PopupWindow(mContext);
        popUp.setFocusable(true);
        popUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popUp.setContentView(popupView);
        popUp.showAsDropDown(view);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // An unrecognised id leaves isGoing at 0, and that value is still sent.
                int isGoing = 0;
                switch(id) {
                    // view is the join button that opened the popup, so its label changes at once,
                    // before the server answers.
                    case R.id.btn_going:
                        isGoing = 1;
                        ((TextView)view).setText("Going");
                        break;
                    case R.id.btn_notgoing: ((TextView)view).setText("Not Going");
                        isGoing = 2;
                        break;
                }
                updateGoing(object, isGoing);
                popUp.dismiss();
            }
        });
    }

    /**
     * PUTs eventCode and isGoing as form fields with the user's bearer token, behind a loading
     * dialog. Success changes nothing further.
     */
    private void updateGoing(EventObject item, int isGoing) {
        ((Base) mContext).showLoadingDialog();

        Ion.with(mContext)
                .load("PUT", "https://" + APIHelper.with(mContext).getMembershipUrl() + "/api/attendees")
                .setHeader("Authorization", "Bearer " + UserHelper.with(mContext).getToken())
                .setBodyParameter("eventCode", item.getEventCode())
                .setBodyParameter("isGoing", String.valueOf(isGoing))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s) {
                        ((Base) mContext).dismissDialog();
                        if (e != null) {
                            // The EventObject was never updated, so rebinding puts the button
                            // labels back to each model's getIsGoing value after a failure.
                            notifyDataSetChanged();
                            ((Base) mContext).showDialog("Ooops!", "An error occurred. Please try again");
                        }
                    }
                });
    }

    /**
     * POSTs a one-item Event transaction as JSON. If the response is a payment link, it opens that
     * link in a browser.
     */
    private void join(EventObject item, String paymentOpt) {
        ((Base) mContext).showLoadingDialog();

        JsonObject json = new JsonObject();
        json.addProperty("itemCategory", "Event");
        json.addProperty("itemCode", item.getEventCode());
        json.addProperty("itemName", item.getEventName());
        // An empty price or discount is sent as JSON null instead of an empty string.
        json.addProperty("price", item.getConferenceFee().isEmpty()?null:item.getConferenceFee());
        json.addProperty("discount", item.getDiscount().isEmpty()?null:item.getDiscount());
        json.addProperty("quantity", 1);
        json.addProperty("membershipFee", item.getMembershipFee());
        json.addProperty("paymentOption", paymentOpt);

        Ion.with(mContext)
                .load("POST", "https://" + APIHelper.with(mContext).getMembershipUrl() + "/api/transactions")
                .setHeader("Authorization", "Bearer " + UserHelper.with(mContext).getToken())
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s) {
                        ((Base) mContext).dismissDialog();
                        if (e == null) {
                            Log.d("Debug", s);
                            if (s.contains("https://")) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                                mContext.startActivity(browserIntent);
                            }
                        }
                        else {
                            // Network or HTTP failures end here, and the user sees a generic retry
                            // message.
                            Log.d("Debug", e.toString());
                            ((Base) mContext).showDialog("Ooops!", "An error occurred. Please try again");
                        }
                    }
                });
    }
}
