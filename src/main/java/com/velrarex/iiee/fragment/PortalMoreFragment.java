/*
 * Shows a fixed list of portal actions and maps each tapped row position to an action. Four rows
 * open separate activities and the last asks before logging out. setupAdapter defines the row
 * order and the click listener's switch assumes that same order, so the two must change together.
 */
package com.velrarex.iiee.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.CPDPoints;
import com.velrarex.iiee.activity.ChangeChapter;
import com.velrarex.iiee.activity.ECardRequest;
import com.velrarex.iiee.activity.Login;
import com.velrarex.iiee.activity.RenewalRequest;
import com.velrarex.iiee.adapter.MoreAdapter;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;

import java.util.ArrayList;
import java.util.List;

public class PortalMoreFragment extends Fragment {

    private UserObject mUserObject;
    private ListView mListMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_portal_more, container, false);

        initializeVariables(v);

        setupAdapter();

        return v;
    }

    private void initializeVariables(View v) {
        mListMenu = (ListView) v.findViewById(R.id.list_menu);
        // Positions are hard-coded: inserting or reordering an item in setupAdapter without
        // updating these cases would open the wrong screen.
        mUserObject = UserHelper.with(getContext()).getUser();
        // Positions match the order of the items added in setupAdapter()
        mListMenu.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    startActivity(new Intent(view.getContext(), ChangeChapter.class));
                    break;
                case 1:
                    startActivity(new Intent(view.getContext(), CPDPoints.class));
                    break;
                case 2:
                    startActivity(new Intent(view.getContext(), ECardRequest.class));
                    break;
                case 3:
                    startActivity(new Intent(view.getContext(), RenewalRequest.class));
                    break;
                // Logout asks for confirmation first. Cancel has no callback, so it only closes
                // the dialog.
                case 4: {
                    new MaterialDialog.Builder(getContext())
                            .title("Logout?")
                            .content("Do you want to logout?")
                            .positiveText("Logout")
                            .negativeText("Cancel")
                            .onPositive((dialog, which) -> {
                                // The session is cleared before Login starts. finishAffinity then
                                // closes every activity in this task, so Back cannot return to
                                // portal screens.
                                UserHelper.with(getContext()).logout();
                                startActivity(new Intent(getContext(), Login.class));
                                getActivity().finishAffinity();
                            })
                            .show();
                    break;
                }

            }
        });
    }

    /**
     * Row labels; their index is the position the click listener switches on.
     */
    private void setupAdapter() {
        List<String> menuItems = new ArrayList<>();
        menuItems.add("Change Chapter");
        menuItems.add("CPD Points");
        menuItems.add("E-Card Request");
        menuItems.add("Renewal Request");
        menuItems.add("Logout");

        final MoreAdapter adapter = new MoreAdapter(getContext(), menuItems);
        mListMenu.setAdapter(adapter);
    }
}
