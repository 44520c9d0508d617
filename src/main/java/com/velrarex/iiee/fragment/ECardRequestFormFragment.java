/*
 * Lets a member request an e-card: it loads delivery options, then the member's profile, fills in
 * the mailing address and fee, and posts the request. getDeliveryOpts runs first and on success
 * calls getDetails, so the loading dialog opened by the first request is closed only in the second
 * request's callback. getDetails stores the fetched profile through UserHelper before calling
 * setDetails, which reads it back to build the address, so that order must hold. The member picks
 * a delivery option from a dialog built from mDeliveryOptsObjects, and submit sends the choice and
 * opens the returned link when the response holds one. Dialogs go through the Base activity, and
 * each callback returns early once the fragment has no activity.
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

public class ECardRequestFormFragment extends Fragment {
    /**
     * mTextRequried holds the list of missing profile fields; mInputDeliveryOpts shows the chosen
     * option and is also read back as the submitted value.
     */
    private TextView mTextRequried, mInputDeliveryOpts;
    private EditText mInputDeliveryFee, mInputRenewalFee, mInputAddress;
    private LinearLayout mLayoutRequired;

    /**
     * Null until the options request parses; the picker dialog does nothing while it is null.
     */
    private List<DeliveryOptionsObject> mDeliveryOptsObjects;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecardrequest_form, container, false);
        initializeVariables(view);
        getDeliveryOpts();
        view.findViewById(R.id.btn_renewalrequest_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option text is only ever set by the picker dialog, so a non-empty value also
                // means the options list was loaded before submit runs.
                if (mInputDeliveryOpts.getText().length() > 0) {
                    submit();
                } else {
                    mInputDeliveryOpts.setError("This field is required!");
                }
            }
        });

        mInputDeliveryOpts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeliveryOptsObjects == null) return;
                final List<String> objects = new ArrayList<>();
                // "None" sits at index 0, so dialog positions are one ahead of the indexes in
                // mDeliveryOptsObjects.
                objects.add("None");
                for (DeliveryOptionsObject object : mDeliveryOptsObjects) {
                    objects.add(object.getShipment());
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, objects);
                new AlertDialog.Builder(getContext())
                        .setTitle("Delivery Options")
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing any entry clears the required-field error that the
                                // submit button sets.
                                mInputDeliveryOpts.setError(null);
                                mInputDeliveryOpts.setText(objects.get(which));
                                if (which == 0) {
                                    mInputDeliveryFee.setText("\u20B1 0.00");
                                } else {
                                    // Example: with options A and B the dialog lists None, A, B;
                                    // tapping position 2 reads index 1, which is option B, and
                                    // shows its rate.
                                    DeliveryOptionsObject object = mDeliveryOptsObjects.get(which - 1);
                                    mInputDeliveryFee.setText("\u20B1 " + object.getRate());
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });
        return view;
    }

    private void initializeVariables(View view) {
        mInputDeliveryFee = (EditText) view.findViewById(R.id.input_deliveryrate);
        mInputRenewalFee = (EditText) view.findViewById(R.id.input_renewalfee);
        mInputAddress = (EditText) view.findViewById(R.id.input_address);
        mInputDeliveryOpts = (TextView) view.findViewById(R.id.input_deliveryopts);
        mLayoutRequired = (LinearLayout) view.findViewById(R.id.layout_required);
        mTextRequried = (TextView) view.findViewById(R.id.text_required_fields);
    }

    /**
     * No bearer header is sent with this request, unlike the other requests.
     */
    private void getDeliveryOpts() {
        ((Base) getActivity()).showLoadingDialog();
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/delivery-options")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (getActivity() == null) return;
                        if (e == null) {
                            Log.d("Debug", result);
                            try {
                                // A new list is built on each successful response, replacing any
                                // earlier options.
                                mDeliveryOptsObjects = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    mDeliveryOptsObjects.add(getDeliveryOptsObject(object));
                                }
                                // The profile request starts only after the options parse, so both
                                // have finished before the loading dialog is dismissed.
                                getDetails();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e1.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    public void getDetails() {
        Ion.with(this)
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/members")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The dismiss comes right after the activity check, so it runs on success
                        // and on every error path.
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            Log.d("Debug", result);
                            try {
                                JSONObject object = new JSONObject(result);
                                // A body with a "message" key is treated as a server error and
                                // shown as is, without touching the stored user.
                                if (object.has("message")) {
                                    ((Base) getActivity()).showDialog("Ooops!", object.getString("message"));
                                } else {
                                    // The user is stored before setDetails runs, because
                                    // setDetails reads the address and fee from UserHelper rather
                                    // than from this JSON.
                                    UserHelper.with(getContext()).setUser(object);
                                    setDetails(object);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e1.toString());
                            }
                        } else {
                            ((Base) getActivity()).showDialog("Ooops!", "An error occurred. Please try again!\n" + e.toString());
                        }
                    }
                });
    }

    /**
     * The rate is kept as the server's string and displayed verbatim after the currency sign; a
     * missing key throws and aborts the whole options list.
     */
    private DeliveryOptionsObject getDeliveryOptsObject(JSONObject object) throws JSONException {
        DeliveryOptionsObject deliveryOptionsObject = new DeliveryOptionsObject();
        deliveryOptionsObject.setId(object.getInt("id"));
        deliveryOptionsObject.setShipment(object.getString("shipment"));
        deliveryOptionsObject.setRate(object.getString("rate"));
        deliveryOptionsObject.setDateCreated(object.getString("dateCreated"));
        deliveryOptionsObject.setDateUpdated(object.getString("dateUpdated"));
        return deliveryOptionsObject;
    }

    /**
     * Checks twelve profile keys; isNull is true for an absent key as well as for a JSON null, and
     * the || stops before getString in that case, so only a present string value reaches the empty
     * test.
     */
    private boolean validateFields(JSONObject json) throws JSONException {
        boolean isValid = true;
        String message = "";

        if (json.isNull("avatar") || json.getString("avatar").isEmpty()) {
            message += "\u2022 Avatar is required\n";
            isValid = false;
        }

        if (json.isNull("signature") || json.getString("signature").isEmpty()) {
            message += "\u2022 Signature is required\n";
            isValid = false;
        }

        if (json.isNull("licenseTypeId") || json.getString("licenseTypeId").isEmpty()) {
            message += "\u2022 License Type is required\n";
            isValid = false;
        }

        if (json.isNull("licenseNumber") || json.getString("licenseNumber").isEmpty()) {
            message += "\u2022 License Number is required\n";
            isValid = false;
        }

        if (json.isNull("membershipTypeId") || json.getString("membershipTypeId").isEmpty()) {
            message += "\u2022 Membership Type is required\n";
            isValid = false;
        }

        if (json.isNull("membershipNumber") || json.getString("membershipNumber").isEmpty()) {
            message += "\u2022 Please contact IIEE for Membership Number\n";
            isValid = false;
        }

        if (json.isNull("regionId") || json.getString("regionId").isEmpty()) {
            message += "\u2022 Region is required\n";
            isValid = false;
        }

        if (json.isNull("chapterId") || json.getString("chapterId").isEmpty()) {
            message += "\u2022 Chapter is required\n";
            isValid = false;
        }

        if (json.isNull("barangay") || json.getString("barangay").isEmpty()) {
            message += "\u2022 Barangay is required\n";
            isValid = false;
        }

        if (json.isNull("city") || json.getString("city").isEmpty()) {
            message += "\u2022 City is required\n";
            isValid = false;
        }

        if (json.isNull("province") || json.getString("province").isEmpty()) {
            message += "\u2022 Province is required\n";
            isValid = false;
        }

        if (json.isNull("countryCode") || json.getString("countryCode").isEmpty()) {
            message += "\u2022 Country is required\n";
            isValid = false;
        }

        // Drops the final newline. Example: with avatar and city missing, the text is the bullet
        // lines for Avatar and City joined by a single newline.
        if (message.length() > 0) {
            message = message.substring(0, message.length() - 1);
        }

        // The message is written only when something is missing; a complete profile leaves the
        // label's text unchanged.
        if (!isValid)
            mTextRequried.setText(message);

        return isValid;
    }

    private void setDetails(JSONObject json) throws JSONException {
        // An incomplete profile shows the required-fields panel and disables the address and
        // option fields; a disabled option field ignores clicks, so no option can be picked and
        // the submit check fails.
        if (!validateFields(json)) {
            mLayoutRequired.setVisibility(View.VISIBLE);
            mInputAddress.setEnabled(false);
            mInputDeliveryOpts.setEnabled(false);
        }

        // The address and fee are filled in whether or not validation passed.
        UserObject object = UserHelper.with(getContext()).getUser();
        String address = object.getHouseNumber() + " " + object.getStreetName() + " " + object.getBarangay()
                + " " + object.getCity() + " " + object.getProvince() + " " + object.getZipCode() + " " + object.getCountryName();
        // Blank parts leave runs of spaces; trimming and collapsing each run of two or more
        // whitespace characters to one turns the parts "5", "", "B" into "5 B".
        mInputAddress.setText(address.trim().replaceAll("\\s{2,}", " "));
        mInputRenewalFee.setText("\u20B1 " + object.getEcardFee());
    }

    /**
     * Matches the shown text to an option by shipment name and returns the first match; "None"
     * yields null unless an option has that shipment name.
     */
    private DeliveryOptionsObject getDeliveryOptsObject() {
        String shipment = mInputDeliveryOpts.getText().toString();
        for (DeliveryOptionsObject object : mDeliveryOptsObjects) {
            if (object.getShipment().equals(shipment)) {
                return object;
            }
        }
        return null;
    }

    private void submit() {
        ((Base) getActivity()).showLoadingDialog();
        UserObject user = UserHelper.with(getContext()).getUser();
        // A null result sends a delivery rate of "0".
        DeliveryOptionsObject object = getDeliveryOptsObject();
        // renewalFee is always sent as "0", and the e-card fee comes from the stored user that
        // getDetails saved.
        Ion.with(getContext())
                .load("POST", "https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/ecard-request")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .setBodyParameter("deliveryOption", mInputDeliveryOpts.getText().toString())
                .setBodyParameter("deliveryRate", object == null ? "0" : object.getRate())
                .setBodyParameter("ecardFee", user.getEcardFee())
                .setBodyParameter("renewalFee", "0")
                .setBodyParameter("description", "Ecard Request")
                .setBodyParameter("mailingAddress", mInputAddress.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (getActivity() == null) return;
                        ((Base) getActivity()).dismissDialog();
                        if (e == null) {
                            if (result.contains("https://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(result));
                                getContext().startActivity(intent);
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
