/*
 * Shows a two-floor exhibition map as a tabbed ViewPager with an exhibitor search above it. Each
 * search edit rebuilds a filterable list from the hosting Main activity's exhibitors. Picking a
 * result fills the info panel, looks up each of the exhibitor's booths in the per-floor coordinate
 * tables in Constants, pins them on the matching floor fragment and turns to that page. The close
 * button and every search edit hide the panel and call restoreMap on both floors.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.activity.Main;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.adapter.SearchExhibitorAdapter;
import com.velrarex.iiee.model.ExhibitorObject;
import com.velrarex.iiee.util.Constants;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MainMapFragment extends Fragment {
    private TabLayout mTabLayout;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private MainMap1FFragment mMap1FFragment;
    private MainMap2FFragment mMap2FFragment;

    private LinearLayout mLayoutInfo;
    private TextView mTextName, mTextServices, mTextBooth;
    private ListView mListSearch;
    private EditText mInputSearch;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_map, container, false);
        initializeVariables(view);
        // Links the two widgets both ways: swiping the pager moves the tab indicator, and the
        // listener below moves the pager when a tab is tapped.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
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

        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            mLayoutInfo.setVisibility(View.GONE);
            // Clearing a non-empty box fires the text watcher, which also hides the result list.
            // The length check skips that extra round when the box is already empty.
            if(mInputSearch.getText().length() > 0) {
                mInputSearch.setText("");
            }
            mMap1FFragment.restoreMap();
            mMap2FFragment.restoreMap();
        });

        mInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before every edit. It puts a fresh SearchExhibitorAdapter in place before
                // onTextChanged casts the list adapter and filters it, and it resets both maps so
                // old pins do not stay while the query changes.
                setAdapter();
                mMap1FFragment.restoreMap();
                mMap2FFragment.restoreMap();
                mLayoutInfo.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The result list is visible only while the query has text: typing the first
                // letter shows it, and deleting the last one hides it again.
                if(s.length() > 0 && mListSearch.getVisibility() == View.GONE) {
                    mListSearch.setVisibility(View.VISIBLE);
                }

                if(s.length() == 0 && mListSearch.getVisibility() == View.VISIBLE) {
                    mListSearch.setVisibility(View.GONE);
                }

                ((SearchExhibitorAdapter) mListSearch.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Must run before any listener is attached, because the listeners use the fields set here.
     * Tabs and fragments are added in the same order, so tab and page 0 are "1F" and tab and page
     * 1 are "2F"; addPin relies on this when it calls setCurrentItem.
     */
    private void initializeVariables(View view) {
        mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter (getChildFragmentManager());
        mTabLayout.addTab(mTabLayout.newTab().setText("1F"));
        mTabLayout.addTab(mTabLayout.newTab().setText("2F"));

        mMap1FFragment = new MainMap1FFragment();
        mMap2FFragment = new MainMap2FFragment();

        mPagerAdapter.addFragment(mMap1FFragment, "1F");
        mPagerAdapter.addFragment(mMap2FFragment, "2F");
        mPager.setAdapter(mPagerAdapter);

        mLayoutInfo = (LinearLayout) view.findViewById(R.id.layout_info);
        mTextName = (TextView) view.findViewById(R.id.text_name);
        mTextServices = (TextView) view.findViewById(R.id.text_services);
        mTextBooth = (TextView) view.findViewById(R.id.text_boothnum);

        mListSearch = (ListView) view.findViewById(R.id.list_search);
        mInputSearch = (EditText) view.findViewById(R.id.input_search);
    }

    /**
     * Text is written only while the panel is hidden. If it is already showing, the earlier
     * exhibitor's details stay until close or a search edit hides the panel.
     */
    private void showExhibitorInfo(ExhibitorObject object) {
        if(mLayoutInfo.getVisibility() == View.GONE) {
            mLayoutInfo.setVisibility(View.VISIBLE);

            mTextName.setText(object.getName());
            mTextServices.setText(object.getServices());
            mTextBooth.setText("Booth #: " + object.getBoothNumber());
        }
    }

    /**
     * Floor "1F" pins on the first map and turns to page 0, and "2F" pins on the second map and
     * turns to page 1. Any other value still shows the panel but adds no pin and keeps the current
     * page.
     */
    public void addPin(ExhibitorObject object, Double x, Double y) {
        showExhibitorInfo(object);
        switch (object.getAssignedAt()) {
            case "1F":
                mMap1FFragment.addPin(x, y);
                mPager.setCurrentItem(0);
                break;
            case "2F":
                mMap2FFragment.addPin(x, y);
                mPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    private void setAdapter() {
        List<ExhibitorObject> exhibitors = ((Main) getActivity()).getExhibitors();
        SearchExhibitorAdapter adapter = new SearchExhibitorAdapter(getContext(), exhibitors);
        mListSearch.setAdapter(adapter);
        // Runs when a result row is tapped. An exhibitor with several booth numbers gets one pin
        // per booth, all on its assigned floor.
        adapter.setOnItemClickListener(object -> {
            showExhibitorInfo(object);
            for(String num: object.getBoothNumberArray()) {
                String loc = getBoothLocation(object.getAssignedAt(), num);
                // For example, if the tables give 120.5 and 48.0, the string "120.5,48.0" becomes
                // x 120.5 and y 48.0. An unmatched booth yields "0,0" and a pin at the origin.
                String[] exploded = loc.split(",");
                addPin(object, Double.parseDouble(exploded[0]), Double.parseDouble(exploded[1]));
            }

            if(mListSearch.getVisibility() == View.VISIBLE) {
                mListSearch.setVisibility(View.GONE);
            }
        });
    }

    // Returns "x,y" for the booth on the given floor, or "0,0" when it is not found
    private String getBoothLocation(String floor, String number) {
        // For each floor, the booth, X and Y arrays are read in parallel by index, and the first
        // matching booth number wins. A floor other than "1F" or "2F" falls straight through to
        // the default.
        switch(floor) {
            case "1F":
                for(int i = 0; i < Constants.MAP_1F_BOOTH.length; i++) {
                    if(Constants.MAP_1F_BOOTH[i].equals(number)) {
                        return Constants.MAP_1F_X[i] + "," + Constants.MAP_1F_Y[i];
                    }
                }
                break;
            case "2F":
                for(int i = 0; i < Constants.MAP_2F_BOOTH.length; i++) {
                    if(Constants.MAP_2F_BOOTH[i].equals(number)) {
                        return Constants.MAP_2F_X[i] + "," + Constants.MAP_2F_Y[i];
                    }
                }
                break;
        }
        return "0,0";
    }
}
