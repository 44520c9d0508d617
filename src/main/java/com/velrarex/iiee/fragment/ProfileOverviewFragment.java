package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;
import com.velrarex.iiee.util.ProfileUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Profile's OVERVIEW tab: the stored member's personal details.
 */
public class ProfileOverviewFragment extends Fragment {

    private TextView mTextEmail;
    private TextView mTextMobileNumber;
    private TextView mTextHouseNumber;
    private TextView mTextStreetName;
    private TextView mTextBarangay;
    private TextView mTextCity;
    private TextView mTextProvince;
    private TextView mTextZipCode;
    private TextView mTextCountry;
    private TextView mTextNationality;
    private TextView mTextMaritalStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_overview, container, false);

        initializeVariables(view);
        setData();
        getNationalities();

        return view;
    }

    private void initializeVariables(View view) {
        mTextEmail = (TextView) view.findViewById(R.id.text_email);
        mTextMobileNumber = (TextView) view.findViewById(R.id.text_mobilenumber);
        mTextHouseNumber = (TextView) view.findViewById(R.id.text_housenumber);
        mTextStreetName = (TextView) view.findViewById(R.id.text_streetname);
        mTextBarangay = (TextView) view.findViewById(R.id.text_barangay);
        mTextCity = (TextView) view.findViewById(R.id.text_city);
        mTextProvince = (TextView) view.findViewById(R.id.text_province);
        mTextZipCode = (TextView) view.findViewById(R.id.text_zipcode);
        mTextCountry = (TextView) view.findViewById(R.id.text_country);
        mTextNationality = (TextView) view.findViewById(R.id.text_nationality);
        mTextMaritalStatus = (TextView) view.findViewById(R.id.text_maritalstatus);
    }

    private void setData() {
        UserObject user = UserHelper.with(getContext()).getUser();
        mTextEmail.setText(user.getEmail());
        mTextMobileNumber.setText(user.getMobileNumber());
        mTextHouseNumber.setText(user.getHouseNumber());
        mTextStreetName.setText(user.getStreetName());
        mTextBarangay.setText(user.getBarangay());
        mTextCity.setText(user.getCity());
        mTextProvince.setText(user.getProvince());
        mTextZipCode.setText(user.getZipCode());
        mTextCountry.setText(user.getCountryName());
    }

    /* The member holds only the ids of nationality and marital status: their names come from the lookup lists. */
    private void getNationalities() {
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/nationalities")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            try {
                                JSONArray array = new JSONArray(result);

                                if (array.length() > 0) {
                                    getMaritalStatus(result);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void getMaritalStatus(final String nationalities) {
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/marital-status-types")
                .setHeader("Authorization", "Bearer " + UserHelper.with(getContext()).getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            try {
                                JSONArray array = new JSONArray(result);

                                if (array.length() > 0) {
                                    ProfileUtils profileUtils = new ProfileUtils.Builder()
                                            .nationalities(nationalities)
                                            .countries("[]")
                                            .maritalStatus(result)
                                            .licenseTypes("[]")
                                            .build();

                                    setNames(profileUtils);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void setNames(ProfileUtils profileUtils) {
        UserObject user = UserHelper.with(getContext()).getUser();

        for (ProfileUtils.Builder.Nationality nationality : profileUtils.getNationalities()) {
            if (String.valueOf(nationality.getId()).equals(user.getNationalityId()))
                mTextNationality.setText(nationality.getName());
        }

        for (ProfileUtils.Builder.MaritalStatus status : profileUtils.getMaritalStatus()) {
            if (String.valueOf(status.getId()).equals(user.getMaritalStatusId()))
                mTextMaritalStatus.setText(status.getName());
        }
    }
}
