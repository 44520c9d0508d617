/*
 * Shows a conference schedule split over four days, with one tab and one swipeable page per day.
 * onCreate first looks up the views and builds the pager, handing each day's list to a new
 * ActivityScheduleFragment. setupData then fills those same lists with hard-coded entries. Tabs
 * and pages stay in step both ways: swipes move the tab indicator and tab taps move the pager. Tab
 * index and page index agree only because both are added in the same DAY_1 to DAY_4 order.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.ActivityScheduleFragment;
import com.velrarex.iiee.model.ActivityScheduleObject;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivitySchedule extends Base {

	// TODO ========================================================================================
	// TODO        VARIABLES
	// TODO ========================================================================================
	private ViewPager           mPager;
	/**
	 * Holds the four day fragments in the order they are added; their positions are what the tab
	 * listener passes to the pager.
	 */
	private PagerAdapter        mPagerAdapter;
	private TabLayout           mTabLayout;

	/**
	 * One list per day, filled by setupData and passed to the fragment at the matching position;
	 * items stay in insertion order and duplicates are allowed.
	 */
	public final List<ActivityScheduleObject> DAY_1_DATA = new ArrayList<>();
	private final List<ActivityScheduleObject> DAY_2_DATA = new ArrayList<>();
	private final List<ActivityScheduleObject> DAY_3_DATA = new ArrayList<>();
	private final List<ActivityScheduleObject> DAY_4_DATA = new ArrayList<>();

	/**
	 * Each label serves twice, as tab text and as the page title given to the adapter, so a tab
	 * and its page show the same string.
	 */
	private final String DAY_1 = "Nov. 27";
	private final String DAY_2 = "Nov. 28";
	private final String DAY_3 = "Nov. 29";
	private final String DAY_4 = "Nov. 30";
	// TODO ========================================================================================
	// TODO        VARIABLES
	// TODO ========================================================================================

	// TODO ========================================================================================
	// TODO        ANDROID
	// TODO ========================================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.layout_activityschedule);

		// initializeVariables hands the day lists to their fragments before setupData adds any
		// entry, so at construction every fragment receives an empty list; reorder these calls
		// only with that in mind.
		initializeVariables();
		setupData();

		// Moves the tab indicator when the user swipes; the listener below handles the opposite
		// direction.
		mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position maps straight to page index, e.g. tapping the third tab (position 2)
				// shows the DAY_3 fragment, the third one added to the adapter.
				mPager.setCurrentItem(tab.getPosition());
			}

			// Nothing needs undoing when a tab loses selection, and reselecting a tab leaves the
			// current page as it is.
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		findViewById(R.id.btn_back).setOnClickListener(v -> finish());

		((TextView) findViewById(R.id.text_title)).setText("Activity Schedules");
	}
	// TODO ========================================================================================
	// TODO        ANDROID
	// TODO ========================================================================================

	// TODO ========================================================================================
	// TODO        User Interface
	// TODO ========================================================================================
	private void initializeVariables() {
		mTabLayout = findViewById(R.id.tab_layout);
		mPager = findViewById(R.id.pager);
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		// Tabs are added by hand rather than generated from the adapter, so any day added here
		// also needs its own addFragment call below, or tab and page counts diverge.
		mTabLayout.addTab(mTabLayout.newTab().setText(DAY_1));
		mTabLayout.addTab(mTabLayout.newTab().setText(DAY_2));
		mTabLayout.addTab(mTabLayout.newTab().setText(DAY_3));
		mTabLayout.addTab(mTabLayout.newTab().setText(DAY_4));

		mPagerAdapter.addFragment(ActivityScheduleFragment.newInstance(DAY_1_DATA), DAY_1);
		mPagerAdapter.addFragment(ActivityScheduleFragment.newInstance(DAY_2_DATA), DAY_2);
		mPagerAdapter.addFragment(ActivityScheduleFragment.newInstance(DAY_3_DATA), DAY_3);
		mPagerAdapter.addFragment(ActivityScheduleFragment.newInstance(DAY_4_DATA), DAY_4);

		// The adapter is attached only after all four fragments are registered, so the pager sees
		// the full count when it first lays out.
		mPager.setAdapter(mPagerAdapter);
	}
	// TODO ========================================================================================
	// TODO        User Interface
	// TODO ========================================================================================

	// TODO ========================================================================================
	// TODO        Data Management
	// TODO ========================================================================================
	private void setupData() {

		// Entries are grouped by venue, not sorted by start time: in DAY_1 the 2:00 PM exhibit
		// opening comes after the 5:00 PM board meeting, and the list keeps that order.
		DAY_1_DATA.add(getObject("Job Fair", "Function Room 3", "8:00 AM - 5:00 PM"));
		DAY_1_DATA.add(getObject("Smart Grid Summit", "Function Room 4 & 5", "8:00 AM - 12:00 NN"));
		DAY_1_DATA.add(getObject("Power Summit", "Function Room 4 & 5", "1:00 PM - 5:00 PM"));
		DAY_1_DATA.add(getObject("EE Research Contest", "Meeting Room 4, 5 & 6", "8:00 AM - 12:00 NN"));
		DAY_1_DATA.add(getObject("EE Faculty Research Colloquium", "Meeting Room 4, 5 & 6", "1:00 PM - 5:00 PM"));
		DAY_1_DATA.add(getObject("Leadership Training (Incoming Chapter Presidents)", "Meeting Room 8 & 9", "1:00 PM - 3:00 PM"));
		DAY_1_DATA.add(getObject("Chapter Presidents' Meeting", "Meeting Room 8 & 9", "3:00 PM - 5:00 PM"));
		DAY_1_DATA.add(getObject("Regular Board Meeting", "Meeting Room 8 & 9", "5:00 PM - 8:00 PM"));
		DAY_1_DATA.add(getObject("Official Opening of the Exhibit", "Hall 1, 2, 3 & 4", "2:00 PM - 3:00 PM"));
		DAY_1_DATA.add(getObject("Exhibit Viewing", "Hall 1, 2, 3 & 4", "3:00 PM - 7:00 PM"));
		DAY_1_DATA.add(getObject("Exhibit Viewing", "Function Room 1 & 2", "3:00 PM - 7:00 PM"));

		// Time ranges are free text shown as written; some use an en dash and others a hyphen
		// between start and end, so anything that parses them must accept both.
		DAY_2_DATA.add(getObject("Opening Ceremonies", "Function Room 3, 4 & 5", "8:00 AM – 11:30 AM"));
		DAY_2_DATA.add(getObject("MOA Signing (IIEE and MAP)", "Function Room 3, 4 & 5", "11:30 AM – 11:40 AM"));
		DAY_2_DATA.add(getObject("MOA Signing (IIEE and DREAM)", "Function Room 3, 4 & 5", "11:40 AM – 11:50 AM"));
		DAY_2_DATA.add(getObject("MOA Signing (IIEE and PE2)", "Function Room 3, 4 & 5", "11:50 AM – 12:00 NN"));
		DAY_2_DATA.add(getObject("IIEE Advocacy, Electrical Safety Summit & K-Ligtas Awards", "Function Room 3 & 4", "1:00 PM - 3:30 PM"));
		DAY_2_DATA.add(getObject("General Membership Meeting", "Function Room 3 & 4", "3:30 PM - 6:00 PM"));
		DAY_2_DATA.add(getObject("Practitioners' Night", "Function Room 5", "6:00 PM - 12:00 MN"));
		DAY_2_DATA.add(getObject("Student Summit", "Meeting Room 7, 8 & 9", "8:00 AM - 5:00 PM"));
		DAY_2_DATA.add(getObject("Luncheon Gathering for Fellows", "Meeting Room 4", "11:00 AM - 3:00 PM"));
		DAY_2_DATA.add(getObject("PPC Meeting", "Meeting Room 5", "1:00 PM – 5:00 PM"));
		// Titles repeat within a day, such as the two exhibit viewings that differ only in venue;
		// nothing here deduplicates or keys on title.
		DAY_2_DATA.add(getObject("Exhibit Viewing", "Function Hall 1, 2, 3 & 4", "10:00 AM - 7:00 PM"));
		DAY_2_DATA.add(getObject("Exhibit Viewing", "Function Room 1 & 2", "10:00 AM - 7:00 PM"));

		DAY_3_DATA.add(getObject("Student Quiz Show", "Function Room 3", "8:00 AM - 5:00 PM"));
		DAY_3_DATA.add(getObject("Solar PV Summit", "Function Room 4", "8:00 AM - 12:00 NN"));
		DAY_3_DATA.add(getObject("Green Building Summit", "Function Room 4", "1:00 PM - 5:00 PM"));
		DAY_3_DATA.add(getObject("Energy Storage & Microgrid", "Function Room 5", "8:00 AM - 12:00 NN"));
		DAY_3_DATA.add(getObject("Energy Efficiency", "Function Room 5", "1:00 PM - 5:00 PM"));
		DAY_3_DATA.add(getObject("RME Technical Sessions", "Meeting Room 4, 5 & 6", "8:00 AM - 5:00 PM"));
		DAY_3_DATA.add(getObject("Academe Forum", "Meeting Room 7, 8 & 9", "8:00 AM - 12:00 NN"));
		DAY_3_DATA.add(getObject("EE Educators Forum", "Meeting Room 7, 8 & 9", "1:00 PM - 5:00 PM"));
		DAY_3_DATA.add(getObject("Joint CNP and BOG Meeting", "Microtel Hotel, Pasay City", "10:00 AM - 1:00 PM"));
		DAY_3_DATA.add(getObject("PEE Gathering", "Microtel Hotel, Pasay City", "2:00 PM - 5:00 PM"));
		DAY_3_DATA.add(getObject("Exhibit Viewing", "Function Hall 1, 2, 3 & 4", "10:00 AM - 7:00 PM"));
		DAY_3_DATA.add(getObject("Exhibit Viewing", "Function Room 1 & 2", "10:00 AM - 7:00 PM"));
		DAY_3_DATA.add(getObject("President's Awards", "Microtel Hotel, Pasay City", "6:00 PM - 11:00 PM"));
		DAY_3_DATA.add(getObject("Exhibitors’ Night", "Conrad Hotel, Pasay City", "6:00 PM - 11:00 PM"));

		DAY_4_DATA.add(getObject("RME Forum", "Function Room 3", "8:00 AM - 12:00 PM"));
		DAY_4_DATA.add(getObject("ASEAN Engineers Forum", "Meeting Room 7, 8 & 9", "8:00 AM - 12:00 PM"));
		DAY_4_DATA.add(getObject("E-Vehicle & Charging Stations (EV Market & Trends Tracks)", "Function Room 4", "8:00 AM - 12:00 NN"));
		DAY_4_DATA.add(getObject("E-Vehicle & Charging Stations (E-Vehicle Commercial and Technical Tracks)", "Function Room 5", "8:00 AM – 12:00 NN"));
		DAY_4_DATA.add(getObject("Plenary Forum", "Function Room 3, 4 & 5", "1:00 PM - 4:00 PM"));
		DAY_4_DATA.add(getObject("Election Canvassing", "Meeting Room 4, 5 & 6", "7:00 AM - 3:00 PM"));
		DAY_4_DATA.add(getObject("Closing Ceremonies", "Function Room 3, 4 & 5", "4:30 PM - 8:00 PM"));
		DAY_4_DATA.add(getObject("Exhibit Viewing", "Hall 1, 2, 3 & 4", "10:00 AM - 7:00 PM"));
		DAY_4_DATA.add(getObject("Exhibit Viewing", "Function Room 1 & 2", "10:00 AM - 7:00 PM"));
	}

	/**
	 * Builds one schedule item; the third argument holds a time range and is stored through
	 * setDate, while the day itself is implied only by which list receives the item.
	 */
	private ActivityScheduleObject getObject(String title, String venue, String date) {
		ActivityScheduleObject object = new ActivityScheduleObject();
		object.setTitle(title);
		object.setVenue(venue);
		object.setDate(date);
		return object;
	}
	// TODO ========================================================================================
	// TODO        Data Management
	// TODO ========================================================================================
}
