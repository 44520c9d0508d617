/*
 * Profile tab of the portal: shows the stored member's name, member number, type and avatar, with
 * buttons that open the Profile and EditProfile screens. onCreateView finds the views and wires
 * the buttons. setData runs in every onResume and reads the member again from UserHelper, so
 * changes made on another screen appear on return.
 */
package com.velrarex.iiee.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.EditProfile;
import com.velrarex.iiee.activity.Profile;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;
import com.squareup.picasso.Picasso;

/**
 * Portal's Profile tab: the signed-in member, with links to Profile and EditProfile.
 */
public class PortalProfileFragment extends Fragment {

    private ImageView mImageAvatar;
    private TextView mTextName;
    private TextView mTextMemberNumber;
    private TextView mTextType;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager attaches the returned
        // view.
        View v = inflater.inflate(R.layout.fragment_portal_profile, container, false);

        initializeVariables(v);

        v.findViewById(R.id.btn_profile).setOnClickListener(view -> {
            startActivity(new Intent(view.getContext(), Profile.class));
        });
        v.findViewById(R.id.btn_editprofile).setOnClickListener(view -> {
            startActivity(new Intent(view.getContext(), EditProfile.class));
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Reload the stored member, EditProfile may have changed it. */
        setData();
    }

    private void initializeVariables(View v) {
        mImageAvatar = (ImageView) v.findViewById(R.id.image_avatar);
        mTextName = (TextView) v.findViewById(R.id.text_name);
        mTextMemberNumber = (TextView) v.findViewById(R.id.text_membernumber);
        mTextType = (TextView) v.findViewById(R.id.text_type);
    }

    private void setData() {
        // Read on every resume rather than cached in a field.
        UserObject user = UserHelper.with(getContext()).getUser();

        mTextName.setText(user.getFullname());
        // getMemberNumber is joined into the string, so a null number shows as "null".
        mTextMemberNumber.setText("Member Number: " + user.getMemberNumber());
        mTextType.setText(user.getMembershipType());

        // getAvatar must not return null; an empty string means the member has no avatar.
        if (user.getAvatar().isEmpty()) {
            mImageAvatar.setImageResource(R.mipmap.image_profile_placeholder);
        } else {
            // The placeholder shows while loading and again if loading fails.
            Picasso.get()
                    .load(user.getAvatar())
                    .placeholder(R.mipmap.image_profile_placeholder)
                    .error(R.mipmap.image_profile_placeholder)
                    .into(mImageAvatar);
        }
    }
}
