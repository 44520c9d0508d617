/*
 * Personal details tab of the profile screen: shows the member's email, mobile number and address
 * fields as read from UserHelper's stored member. initializeVariables finds the nine text views,
 * and setData then fills each from the matching getter. This happens once per view creation, so a
 * later edit shows only when the view is built again.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_profile_overview, container, false);

        initializeVariables(view);
        // Must follow initializeVariables, since it fills the views found there.
        setData();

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
    }

    private void setData() {
        // The stored member is read once here, and every field below comes from it.
        UserObject user = UserHelper.with(getContext()).getUser();
        mTextEmail.setText(user.getEmail());
        mTextMobileNumber.setText(user.getMobileNumber());
        // The address is shown split into its stored parts, one text view for each part.
        mTextHouseNumber.setText(user.getHouseNumber());
        mTextStreetName.setText(user.getStreetName());
        mTextBarangay.setText(user.getBarangay());
        mTextCity.setText(user.getCity());
        mTextProvince.setText(user.getProvince());
        mTextZipCode.setText(user.getZipCode());
        // The country is shown by name, via getCountryName.
        mTextCountry.setText(user.getCountryName());
    }
}
