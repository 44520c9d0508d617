/*
 * Shows the logged-in user's full name above a two-page pager with OVERVIEW and MEMBERSHIP tabs.
 * The tab strip and the pager are kept in step in both directions. The back button finishes the
 * activity.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.ProfileMembershipFragment;
import com.velrarex.iiee.fragment.ProfileOverviewFragment;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.UserObject;
import com.google.android.material.tabs.TabLayout;

public class Profile extends Base {

    private TabLayout mTabLayout;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView mTextName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile);

        /* Initialize Variables. */
        initializeVariables();

        /* Add Tab Layout Listeners. */
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // The page-change listener added above moves the tab indicator when the pager changes
        // page. This listener does the reverse and moves the pager when a tab is tapped. Unselect
        // and reselect need no action.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        /* Add Button Back Listener. */
        findViewById(R.id.btn_back).setOnClickListener(view -> finish());
    }

    /**
     * Initialize Variables from Layout's Profile.
     */
    private void initializeVariables() {
        mTabLayout = findViewById(R.id.tab_layout);
        mPager = findViewById(R.id.pager);
        mTextName = findViewById(R.id.text_name);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // Tabs and fragments are added in the same order, so a tab's position equals its page
        // index, which is what the two sync listeners rely on.
        mTabLayout.addTab(mTabLayout.newTab().setText("OVERVIEW"));
        mTabLayout.addTab(mTabLayout.newTab().setText("MEMBERSHIP"));
        mPagerAdapter.addFragment(new ProfileOverviewFragment(), "OVERVIEW");
        mPagerAdapter.addFragment(new ProfileMembershipFragment(), "MEMBERSHIP");
        mPager.setAdapter(mPagerAdapter);

        /* Set Text Name to Current Logged In User. */
        UserObject userObject = UserHelper.with(this).getUser();
        // The name comes from the user record stored through UserHelper; this screen does not
        // fetch it from the network.
        mTextName.setText(userObject.getFullname());
    }

}
