/*
 * Fetches the event schedule from the event API as a JSON array, turns each entry and its speakers
 * into model objects, and splits them into upcoming and past lists shown on two tabs of a
 * ViewPager. onCreateView builds the tabs and list pages, links tab taps and pager swipes both
 * ways, and starts the first fetch. The spinner's visibility marks a request in flight and gates
 * swipe-to-refresh, while the snap layout is the error panel for a failed request or parse.
 * filterSchedules depends on the page order set in initializeVariables: page 0 is upcoming, page 1
 * is past.
 */
package com.velrarex.iiee.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.model.ScheduleObject;
import com.velrarex.iiee.model.SpeakerObject;
import com.velrarex.iiee.util.TextUtils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScheduleFragment extends Fragment {

    private TabLayout mTabLayout;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Besides showing progress, its visibility is read by the refresh listener as the "request in
     * flight" flag.
     */
    private SpinKitView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Error panel: hidden at the start of each fetch, shown when the request fails or the JSON
     * cannot be parsed.
     */
    private LinearLayout mLayoutSnap;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_schedule, container, false);

        initializeVariables(v);

        // Pager swipes move the tab indicator; the listener below handles the other direction, tab
        // taps moving the pager.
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

        // Clearing both lists right away with an empty input leaves the tabs empty until the new
        // response arrives. The refresh indicator is stopped at once in every case because the
        // spinner shows progress instead.
        mSwipeRefresh.setOnRefreshListener(() -> {
            // Only reload when no request is currently in progress
            if (mLoadingView.getVisibility() != View.VISIBLE) {
                getSchedules();
                filterSchedules(new ArrayList<>());
            }
            mSwipeRefresh.setRefreshing(false);
        });

        getSchedules();
        return v;
    }

    private void initializeVariables(View v) {
        mTabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mLoadingView = (SpinKitView) v.findViewById(R.id.loading_view);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mLayoutSnap = (LinearLayout) v.findViewById(R.id.snap);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mTabLayout.addTab(mTabLayout.newTab().setText("UPCOMING"));
        mTabLayout.addTab(mTabLayout.newTab().setText("PAST"));

        // Order matters: filterSchedules fills item 0 with upcoming and item 1 with past, matching
        // the tab order added above.
        mPagerAdapter.addFragment(new ScheduleListFragment(), "UPCOMING");
        mPagerAdapter.addFragment(new ScheduleListFragment(), "PAST");

        mPager.setAdapter(mPagerAdapter);

    }

    /**
     * Animates only the page currently visible, looked up by the pager's current index.
     */
    public void runLayoutAnimation() {
        final ScheduleListFragment item = (ScheduleListFragment) mPagerAdapter.getItem(mPager.getCurrentItem());
        item.runLayoutAnimation();
    }

    private void getSchedules() {
        mLayoutSnap.setVisibility(View.GONE);
        // Each fetch hides the error panel and shows the spinner, which the callback hides again
        // whether the request succeeds or fails.
        mLoadingView.setVisibility(View.VISIBLE);
        Ion.with(getContext())
                .load("http://" + APIHelper.with(getContext()).getEventUrl() + "/api/schedule")
                .asString()
                .setCallback((e, response) -> {
                    mLoadingView.setVisibility(View.GONE);
                    if (e == null) {
                        try {
                            List<ScheduleObject> objects = new ArrayList<>();

                            // The response must be a top-level JSON array. A missing field in any
                            // entry throws and discards the whole response, showing the error
                            // panel.
                            final JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                objects.add(getSchedule(array.getJSONObject(i)));
                            }

                            filterSchedules(objects);
                        } catch (JSONException ev) {
                            ev.printStackTrace();
                            mLayoutSnap.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mLayoutSnap.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Every schedule field is required and throws if absent. Speakers are optional: a missing
     * "speakers" key leaves the empty array, giving an empty speaker list.
     */
    private ScheduleObject getSchedule(JSONObject json) throws JSONException {
        ScheduleObject object = new ScheduleObject();
        object.setId(json.getString("id"));
        object.setTitle(json.getString("title"));
        object.setDescription(json.getString("description"));
        object.setVenue(json.getString("venue"));
        object.setStartDate(json.getString("startDate"));
        object.setEndDate(json.getString("endDate"));

        JSONArray speakers = new JSONArray();
        if (json.has("speakers")) {
            speakers = json.getJSONArray("speakers");
        }
        List<SpeakerObject> speakerList = new ArrayList<>();
        if (speakers.length() > 0) {
            for (int i = 0; i < speakers.length(); i++) {
                final JSONObject jsonObject = speakers.getJSONObject(i);
                SpeakerObject speakerObject = new SpeakerObject();
                speakerObject.setId(jsonObject.getString("id"));
                speakerObject.setFirstName(jsonObject.getString("firstName"));
                // org.json reads a JSON null as the text "null", so that text is stored as an
                // empty string. The same mapping applies to company and profession.
                speakerObject.setLastName(jsonObject.getString("lastName").equals("null") ? "" : jsonObject.getString("lastName"));
                speakerObject.setImageUrl(jsonObject.getString("imageUrl"));
                speakerObject.setCompanyName(jsonObject.getString("companyName").equals("null") ? "" : jsonObject.getString("companyName"));
                speakerObject.setProfession(jsonObject.getString("profession").equals("null") ? "" : jsonObject.getString("profession"));
                speakerList.add(speakerObject);
            }
        }

        object.setSpeakerObjects(speakerList);

        return object;

    }

    /**
     * Parses each end date with the pattern "yyyy-MM-dd HH:mm:ss" and compares it with the current
     * time at the moment of the call.
     */
    private void filterSchedules(List<ScheduleObject> objects) {
        List<ScheduleObject> upcoming = new ArrayList<>();
        List<ScheduleObject> past = new ArrayList<>();

        for (ScheduleObject object : objects) {
            Date endDate = TextUtils.convertStringToDate(object.getEndDate(), "yyyy-MM-dd HH:mm:ss");
            // Only an end strictly before now counts as past. A session that ended a minute ago
            // goes to PAST, and one ending later today stays in UPCOMING.
            if (endDate.before(new Date())) {
                past.add(object);
            } else {
                upcoming.add(object);
            }
        }

        ((ScheduleListFragment) mPagerAdapter.getItem(0)).setAdapter(upcoming, true);
        ((ScheduleListFragment) mPagerAdapter.getItem(1)).setAdapter(past, false);


    }
}
