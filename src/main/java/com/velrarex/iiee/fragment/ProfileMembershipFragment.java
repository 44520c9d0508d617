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
 * Profile's MEMBERSHIP tab: the stored member's membership details.
 */
public class ProfileMembershipFragment extends Fragment {

    private TextView mTextMemberNumber;
    private TextView mTextMembershipType;
    private TextView mTextRegion;
    private TextView mTextChapter;
    private TextView mTextLicenseType;
    private TextView mTextLicenseNumber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_membership, container, false);

        initializeVariables(view);
        setData();
        getLicenseTypes();

        return view;
    }

    private void initializeVariables(View view) {
        mTextMemberNumber = (TextView) view.findViewById(R.id.text_membernumber);
        mTextMembershipType = (TextView) view.findViewById(R.id.text_membershiptype);
        mTextRegion = (TextView) view.findViewById(R.id.text_region);
        mTextChapter = (TextView) view.findViewById(R.id.text_chapter);
        mTextLicenseType = (TextView) view.findViewById(R.id.text_licensetype);
        mTextLicenseNumber = (TextView) view.findViewById(R.id.text_licensenumber);
    }

    private void setData() {
        UserObject user = UserHelper.with(getContext()).getUser();
        mTextMemberNumber.setText(user.getMemberNumber());
        mTextMembershipType.setText(user.getMembershipType());
        mTextRegion.setText(user.getRegionName());
        mTextChapter.setText(user.getChapterName());
        mTextLicenseNumber.setText(user.getLicenseNumber());
    }

    /* The member holds only the id of the license type: its name comes from the lookup list. */
    private void getLicenseTypes() {
        Ion.with(getContext())
                .load("https://" + APIHelper.with(getContext()).getMembershipUrl() + "/api/license-types")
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
                                            .nationalities("[]")
                                            .countries("[]")
                                            .maritalStatus("[]")
                                            .licenseTypes(result)
                                            .build();

                                    setLicenseType(profileUtils);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void setLicenseType(ProfileUtils profileUtils) {
        UserObject user = UserHelper.with(getContext()).getUser();

        for (ProfileUtils.Builder.LicenseType licenseType : profileUtils.getLicenseTypes()) {
            if (String.valueOf(licenseType.getId()).equals(user.getLicenseId()))
                mTextLicenseType.setText(licenseType.getName());
        }
    }
}
