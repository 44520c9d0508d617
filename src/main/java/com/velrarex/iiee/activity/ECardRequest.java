/*
 * Screen with a tab strip and a ViewPager holding a request form page and a history page.
 * initializeVariables builds both in the same order, so tab position and page index always match.
 * onCreate then links the two both ways, so swiping moves the tab and tapping a tab moves the
 * pager. The back button simply finishes the activity.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.ECardRequestFormFragment;
import com.velrarex.iiee.fragment.ECardRequestHistoryFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * E-Card Request: the request form and the history of requests, as two tabs.
 */
public class ECardRequest extends Base {

    private TabLayout mTabLayout;
    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the edit-profile layout, which must provide text_title, tab_layout, pager and
        // btn_back.
        setContentView(R.layout.layout_editprofile);

        initializeVariables();

        // Swipes update the selected tab; the listener below covers the other direction.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position equals page index only because tabs and fragments are added in the
                // same order.
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initializeVariables() {
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText("E-Card Request");

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        // Keep these two addTab calls in the same order as the addFragment calls below.
        mTabLayout.addTab(mTabLayout.newTab().setText("REQUEST FORM"));
        mTabLayout.addTab(mTabLayout.newTab().setText("HISTORY"));
        mPagerAdapter.addFragment(new ECardRequestFormFragment(), "REQUEST FORM");
        mPagerAdapter.addFragment(new ECardRequestHistoryFragment(), "HISTORY");
        mPager.setAdapter(mPagerAdapter);

        // With both pages kept alive, input on the form page survives switching to the history
        // tab.
        mPager.setOffscreenPageLimit(2);
    }

}
