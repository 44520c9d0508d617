/*
 * Membership tab of the profile screen: shows the member number, membership type, region, chapter
 * and license number of the member stored by UserHelper. The values are read once when the view is
 * created, so a change made elsewhere appears only when the view is created again.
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
 * Profile's MEMBERSHIP tab: the stored member's membership details.
 */
public class ProfileMembershipFragment extends Fragment {

    private TextView mTextMemberNumber;
    private TextView mTextMembershipType;
    private TextView mTextRegion;
    private TextView mTextChapter;
    private TextView mTextLicenseNumber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_profile_membership, container, false);

        initializeVariables(view);
        // Runs after initializeVariables, since it writes into the views found there.
        setData();

        return view;
    }

    private void initializeVariables(View view) {
        mTextMemberNumber = (TextView) view.findViewById(R.id.text_membernumber);
        mTextMembershipType = (TextView) view.findViewById(R.id.text_membershiptype);
        mTextRegion = (TextView) view.findViewById(R.id.text_region);
        mTextChapter = (TextView) view.findViewById(R.id.text_chapter);
        mTextLicenseNumber = (TextView) view.findViewById(R.id.text_licensenumber);
    }

    private void setData() {
        // The member is read from the local store, so no network request is made.
        UserObject user = UserHelper.with(getContext()).getUser();
        // Unlike the portal tab, the member number is shown without a label.
        mTextMemberNumber.setText(user.getMemberNumber());
        mTextMembershipType.setText(user.getMembershipType());
        mTextRegion.setText(user.getRegionName());
        mTextChapter.setText(user.getChapterName());
        mTextLicenseNumber.setText(user.getLicenseNumber());
    }
}
