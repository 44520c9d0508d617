/*
 * Fills in and submits a card renewal request for the signed-in member. Opening the view starts a
 * chain: delivery options are fetched first, and only after they parse does getDetails fetch the
 * member record, so the loading dialog shown at the start is dismissed in the second request's
 * callback. setDetails checks the member record for required profile fields, locks the form when
 * any are missing, and prefills the mailing address and renewal fee. The delivery picker reads
 * mDeliveryOptsObjects, and submit posts the chosen option, its rate and the address, then opens
 * the returned link in a browser.
 */
package com.velrarex.iiee.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Base;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.DeliveryOptionsObject;
import com.velrarex.iiee.model.UserObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenewalRequestFormFragment extends Fragment {

    /**
     * Shows the selected option's rate with a peso prefix; it is display only, since submit looks
     * the rate up again from mDeliveryOptsObjects.
     */
    private EditText mInputDeliveryFee;
    /**
     * Shows the renewal fee from the member response; submit sends the fee stored on the cached
     * user instead of this text.
     */
    private EditText mInputRenewalFee;
    private EditText mInputAddress;
    /**
     * Holds the chosen shipment name, which is both the submit guard and the key that
     * getDeliveryOptsObject() matches against.
     */
    private TextView mInputDeliveryOpts;

    /**
     * Panel revealed by setDetails when validateFields reports missing profile data.
     */
    private LinearLayout mLayoutRequired;
    private TextView mTextRequried;
    /**
     * Null until the delivery options request parses, and the picker ignores taps while it is
     * null; each successful load replaces it with a new list.
     */
    private List<DeliveryOptionsObject> mDeliveryOptsObjects;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflated = pInflater.inflate(R.layout.fragment_renewalrequest_form, container, false);
        initializeVariables(inflated);
        // Starts the options request, which in turn triggers the member details request.
        getDeliveryOpts();
        inflated.findViewById(R.id.btn_renewalrequest_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This field is filled by picking from the dialog, so an empty field means no
                // option was chosen yet.
                if (mInputDeliveryOpts.getText().length() > 0) {
                    submit();
                } else {
                    mInputDeliveryOpts.setError("This field is required!");
                }

            }
        });

        mInputDeliveryOpts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options have not loaded yet, or the request failed, so there is nothing to
                // pick from.
                if (mDeliveryOptsObjects == null) return;
                final List<String> opts = new ArrayList<>();
                // Index 0 is a synthetic "None" entry, so dialog index n maps to
                // mDeliveryOptsObjects index n - 1; for example, picking the third row (which = 2)
                // reads the second loaded option.
                opts.add("None");
                for (DeliveryOptionsObject obj : mDeliveryOptsObjects) {
                    opts.add(obj.getShipment());
                }
                ArrayAdapter<String> deliveryOptionsAdapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1,
                        opts);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Delivery Options")
                        .setAdapter(deliveryOptionsAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the required-field error set by the submit button once a
                                // choice is made.
                                mInputDeliveryOpts.setError(null);
                                mInputDeliveryOpts.setText(opts.get(which));
                                if (which == 0) {
                                    // "None" is shown as a zero fee; submit then sends rate "0"
                                    // because getDeliveryOptsObject() finds no shipment named
                                    // "None" unless a loaded option carries that exact name.
                                    mInputDeliveryFee.setText("₱ 0.00");
                                } else {
                                    // Position 0 is "None", so the options list is shifted by one
                                    DeliveryOptionsObject obj = mDeliveryOptsObjects.get(which - 1);
                                    mInputDeliveryFee.setText("₱ " + obj.getRate());
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        return inflated;
    }

    /**
     * Binds the form's views; must run before any listener or callback touches these fields.
     */
    private void initializeVariables(View pInflated) {
        mInputDeliveryFee = pInflated.findViewById(R.id.input_deliveryrate);
        mInputRenewalFee = pInflated.findViewById(R.id.input_renewalfee);
        mInputAddress = pInflated.findViewById(R.id.input_address);
        mInputDeliveryOpts = pInflated.findViewById(R.id.input_deliveryopts);
        mLayoutRequired = pInflated.findViewById(R.id.layout_required);
        mTextRequried = pInflated.findViewById(R.id.text_required_fields);
    }

    /**
     * GETs the delivery options list without a token and parses each array entry through
     * getDeliveryOptsObject(JSONObject). A parse error or request failure shows an error dialog
     * and stops the chain, so getDetails is not called.
     */
    private void getDeliveryOpts() {
        ((Base) getActivity()).showLoadingDialog();
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/delivery-options")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The fragment may be detached while the request is in flight; without
                        // this the casts and dialogs below would run against a null activity.
                        if (getActivity() == null) return;
                        if (e == null) {
                            Log.d("Debug", result);

                            try {
                                // Built before parsing, so a JSON error partway through leaves a
                                // partial list that the picker will still offer.
                                mDeliveryOptsObjects = new ArrayList<>();
                                JSONArray array = new JSONArray(result);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    mDeliveryOptsObjects.add(getDeliveryOptsObject(obj));
                                }

                                // Chained here so the member request, which dismisses the loading
                                // dialog, runs only after the options are available.
                                getDetails();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + ex.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    /**
     * GETs the signed-in member's record with the bearer token. Its callback dismisses the loading
     * dialog from getDeliveryOpts, treats any body with a "message" key as a server error shown to
     * the user, and otherwise caches the record in UserHelper before setDetails reads it back.
     */
    public void getDetails() {
        Ion.with(this)
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/members")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            Log.d("Debug", result);
                            try {
                                JSONObject obj = new JSONObject(result);
                                if (obj.has("message")) {
                                    ((Base) getActivity()).showDialog("Ooops!", obj.getString("message"));
                                } else {
                                    // Must come before setDetails, which builds the address from
                                    // the cached user rather than from obj.
                                    UserHelper.with(getContext()).setUser(obj);
                                    setDetails(obj);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + ex.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    /**
     * Maps one delivery option; any missing key throws JSONException, which aborts the whole list
     * in getDeliveryOpts.
     */
    private DeliveryOptionsObject getDeliveryOptsObject(JSONObject pObj) throws JSONException {
        DeliveryOptionsObject obj = new DeliveryOptionsObject();
        obj.setId(pObj.getInt("id"));
        obj.setShipment(pObj.getString("shipment"));
        obj.setRate(pObj.getString("rate"));
        obj.setDateCreated(pObj.getString("dateCreated"));
        obj.setDateUpdated(pObj.getString("dateUpdated"));
        return obj;
    }

    /**
     * Checks twelve member fields and collects one bullet line per missing one. isNull is tested
     * first because it is true both for an absent key and for JSON null, so getString only runs on
     * present values, and an empty string counts as missing too. Returns true only when all twelve
     * are filled.
     */
    private boolean validateFields(JSONObject pObj) throws JSONException {
        boolean valid = true;
        String text = "";
        if (pObj.isNull("avatar") || pObj.getString("avatar").isEmpty()) {
            text += "• Avatar is required\n";
            valid = false;
        }
        if (pObj.isNull("signature") || pObj.getString("signature").isEmpty()) {
            text += "• Signature is required\n";
            valid = false;
        }

        if (pObj.isNull("licenseTypeId") || pObj.getString("licenseTypeId").isEmpty()) {
            text += "• License Type is required\n";
            valid = false;
        }

        if (pObj.isNull("licenseNumber") || pObj.getString("licenseNumber").isEmpty()) {
            text += "• License Number is required\n";
            valid = false;
        }

        if (pObj.isNull("membershipTypeId") || pObj.getString("membershipTypeId").isEmpty()) {
            text += "• Membership Type is required\n";
            valid = false;
        }
        if (pObj.isNull("membershipNumber") || pObj.getString("membershipNumber").isEmpty()) {
            text += "• Please contact IIEE for Membership Number\n";
            valid = false;
        }

        if (pObj.isNull("regionId") || pObj.getString("regionId").isEmpty()) {
            text += "• Region is required\n";
            valid = false;
        }

        if (pObj.isNull("chapterId") || pObj.getString("chapterId").isEmpty()) {
            text += "• Chapter is required\n";
            valid = false;
        }

        if (pObj.isNull("barangay") || pObj.getString("barangay").isEmpty()) {
            text += "• Barangay is required\n";
            valid = false;
        }
        if (pObj.isNull("city") || pObj.getString("city").isEmpty()) {
            text += "• City is required\n";
            valid = false;
        }
        if (pObj.isNull("province") || pObj.getString("province").isEmpty()) {
            text += "• Province is required\n";
            valid = false;
        }
        if (pObj.isNull("countryCode") || pObj.getString("countryCode").isEmpty()) {
            text += "• Country is required\n";
            valid = false;
        }

        // Drops the final newline; for example, a missing avatar and city yield "• Avatar is
        // required\n• City is required".
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }

        // The label is only written on failure, so a passing check leaves its text untouched.
        if (!valid) {
            mTextRequried.setText(text);
        }

        return valid;
    }


    /**
     * When required profile data is missing, the address and delivery inputs are disabled, so the
     * delivery field can't be filled by tapping and the submit button's check keeps failing; the
     * warning panel explains why. Either way it then fills the address from the cached user and
     * the fee from pObj.
     */
    private void setDetails(JSONObject pObj) throws JSONException {
        if (!validateFields(pObj)) {
            mLayoutRequired.setVisibility(View.VISIBLE);
            mInputAddress.setEnabled(false);
            mInputDeliveryOpts.setEnabled(false);
        }

        UserObject user = UserHelper.with(getContext()).getUser();
        // Parts are joined with single spaces whatever their content, so empty parts leave extra
        // spaces; for example, an empty house number gives a leading space, which the trim below
        // removes.
        String address = user.getHouseNumber() + " " + user.getStreetName() + " " +
                user.getBarangay() + " " + user.getCity() + " " + user.getProvince() + " " +
                user.getZipCode() + " " + user.getCountryName();
        address = address.trim();

        // Collapse the gaps left by empty address parts
        address = address.replaceAll("\\s{2,}", " ");

        mInputAddress.setText(address);
        mInputRenewalFee.setText("₱ " + pObj.getString("renewalFee"));
    }

    /**
     * Finds the loaded option whose shipment name equals the picked text, returning the first
     * match or null when nothing matches.
     */
    private DeliveryOptionsObject getDeliveryOptsObject() {
        String text = mInputDeliveryOpts.getText().toString();
        for (DeliveryOptionsObject obj : mDeliveryOptsObjects) {
            if (obj.getShipment().equals(text)) {
                return obj;
            }
        }
        return null;
    }

    private void submit() {
        ((Base) getActivity()).showLoadingDialog();
        final UserObject obj = UserHelper.with(getContext()).getUser();
        DeliveryOptionsObject deliveryOpts = getDeliveryOptsObject();
        Ion.with(getContext())
                .load("POST", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setBodyParameter("deliveryOption", mInputDeliveryOpts.getText().toString())
                .setBodyParameter("deliveryRate", deliveryOpts == null ? "0" : deliveryOpts.getRate())
                .setBodyParameter("ecardFee", "0")
                .setBodyParameter("renewalFee", obj.getRenewalFee())
                .setBodyParameter("description", "Renewal Request")
                .setBodyParameter("mailingAddress", mInputAddress.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Same detach guard as the loading callbacks, since this reply also
                        // arrives asynchronously.
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            // The server answers with a link to open in the browser
                            if (result.contains("https://")) {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(result));
                                // The whole response body is parsed as the URI handed to the
                                // external viewer.
                                getContext().startActivity(myIntent);
                            } else {
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again\n" + result);
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again\n" + e.toString());
                        }
                    }
                });
    }
}
