/*
 * Hosts a five-page membership portal whose pages change only through the bottom navigation. On
 * creation it sends three independent requests to the event host: one for the upcoming event,
 * which reveals the quick-links bar; one for the supported app version, which can block the app
 * with a dialog; and one for the exhibitor list. Parsed exhibitors are kept in mObjects. Once that
 * list loads, the entries with package type "A" drive an ad image that rotates every ten seconds
 * and broadcasts each change. The rotating runnable and the ad click handler share the slider
 * counter, and onDestroy removes any pending rotation.
 */
package com.velrarex.iiee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.design.NonSwipableViewPager;
import com.velrarex.iiee.design.utils.ZoomOutPageTransformer;
import com.velrarex.iiee.fragment.PortalEventsFragment;
import com.velrarex.iiee.fragment.PortalMoreFragment;
import com.velrarex.iiee.fragment.PortalNewsFragment;
import com.velrarex.iiee.fragment.PortalProfileFragment;
import com.velrarex.iiee.fragment.PortalTransactionFragment;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ExhibitorObject;
import com.velrarex.iiee.util.ResourceUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal extends Base {

    private NonSwipableViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private BottomNavigationView mNavigation;

    /**
     * COUNTER is the index of the next ad to show and is incremented after each display, so the ad
     * on screen sits at COUNTER - 1. MAX_COUNTER holds the number of "A" ads and is set in
     * setupAds.
     */
    private int COUNTER = 0, MAX_COUNTER = 0;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    /**
     * Filled by the exhibitor request callback and read once by setupAds.
     */
    private List<ExhibitorObject> mObjects = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_portal);

        /* Initialize Variables. */
        initializeVariables();

        /* Add Navigation Listener. */
        mNavigation.setOnNavigationItemSelectedListener(item -> {
            // Each case changes the page only when it differs from the current one, so reselecting
            // a tab has no effect. The case indices must match the fragment order added in
            // initializeVariables. Home also replays the news list animation on the fragment
            // instance the adapter holds at position 0.
            switch (item.getItemId()) {
                case R.id.tab_home:
                    if(mPager.getCurrentItem() != 0) {
                        mPager.setCurrentItem(0);
                        ((PortalNewsFragment) mPagerAdapter.getItem(0)).runLayoutAnimation();
                    }
                    break;
                case R.id.tab_events:
                    if(mPager.getCurrentItem() != 1)
                        mPager.setCurrentItem(1);
                    break;
                case R.id.tab_profile:
                    if(mPager.getCurrentItem() != 2)
                        mPager.setCurrentItem(2);
                    break;
                case R.id.tab_transaction:
                    if(mPager.getCurrentItem() != 3)
                        mPager.setCurrentItem(3);
                    break;
                case R.id.tab_more:
                    if(mPager.getCurrentItem() != 4)
                        mPager.setCurrentItem(4);
                    break;
            }
            // Returning true lets the navigation view mark the tapped item as selected.
            return true;
        });

        /* Quick Links Listener. */
        findViewById(R.id.layout_quicklinks).setOnClickListener(view -> {
            // The quick-links bar is made visible only after getUpcomingEvent finds an event name.
            startActivity(new Intent(view.getContext(), Main.class));
        });

        /* Check App Version. */
        checkAppVersion();

        /* Get Exhibitor Objects. */
        getExhibitors();
    }

    /**
     * Initialize Variables of Portal Class.
     */
    private void initializeVariables() {
        mPager = findViewById(R.id.pager);
        mNavigation = findViewById(R.id.navigation);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // Adding order sets the page indices 0 to 4 that the navigation listener switches between.
        mPagerAdapter.addFragment(new PortalNewsFragment(), "NEWS");
        mPagerAdapter.addFragment(new PortalEventsFragment(), "EVENTS");
        mPagerAdapter.addFragment(new PortalProfileFragment(), "PROFILE");
        mPagerAdapter.addFragment(new PortalTransactionFragment(), "TRANSACTIONS");
        mPagerAdapter.addFragment(new PortalMoreFragment(), "MORE");
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(false, new ZoomOutPageTransformer());
        // Swiping is disabled, so the bottom navigation is the only way to change pages.
        mPager.setPagingEnabled(false);
        // A limit of 4 keeps all four other pages alive next to the current one, so no fragment is
        // recreated when the user switches tabs.
        mPager.setOffscreenPageLimit(4);

        /* Override Initial Header Setup. */
        findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.text_title)).setText("Membership Portal");

        /* Get Upcoming Event to Proceed. */
        getUpcomingEvent();
    }

    /**
     * Retrieve the Upcoming Event to Proceed.
     */
    private void getUpcomingEvent() {
        // On success with an "eventName" key, stores the name through UserHelper, shows the
        // quick-links bar and labels it with an icon token in front of the name. A failed request,
        // unparsable JSON or a missing key leaves the bar unchanged.
        Ion.with(this)
                .load("http://" + APIHelper.with(this).getEventUrl() + "/api/event/upcoming")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null) {
                        try {
                            JSONObject object = new JSONObject(result);
                            if(object.has("eventName")) {
                                UserHelper.with(this).setEvent(object.getString("eventName"));
                                findViewById(R.id.layout_quicklinks).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.text_eventname)).setText("{fa-calendar-check-o} " + object.getString("eventName"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Check the App Version to proceed.
     */
    private void checkAppVersion() {
        // If the request fails or "supportedVersion" is missing or unparsable, validation is
        // skipped and the app stays usable.
        Ion.with(this)
                .load("http://" + APIHelper.with(this).getEventUrl() + "/api/app/version")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null) {
                        try {
                            JSONObject object = new JSONObject(result);
                            validateAppVersion(object.getString("supportedVersion"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Validate the Supported App Version.
     *
     * @param supportedAppVersion Supported App Version.
     */
    private void validateAppVersion(String supportedAppVersion) {
        // Compares the app's own version string resource with the server's supported version. When
        // ResourceUtils rejects it, a non-cancelable dialog appears whose only button closes every
        // activity in the task through finishAffinity.
        String appVersion = getResources().getString(R.string.app_version);
        if(!ResourceUtils.isAppVersionValid(appVersion, supportedAppVersion)) {
            new MaterialDialog.Builder(this)
                    .title("Ooops!")
                    .content("Please update the IIEE App to the latest version to continue.")
                    .cancelable(false)
                    .positiveText("Close")
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        finishAffinity();
                    }).show();
        }
    }

    /**
     * Setup Ads. Filter the items that have the package type "A".
     */
    private void setupAds() {
        // Only exhibitors with package type "A" take part in the ad rotation.
        final List<ExhibitorObject> presentationItems = new ArrayList<>();
        for(ExhibitorObject object : mObjects) {
            if(object.getPackageType().equals("A"))
                presentationItems.add(object);
        }

        /* Get Max Counter. */
        MAX_COUNTER = presentationItems.size();

        /* Attach Presentation Item to Ads. */
        final ImageView imageView = (ImageView) findViewById(R.id.image_ads);
        imageView.setOnClickListener(view -> {
           if(presentationItems.isEmpty())
               return;
           Intent intent = new Intent(this, ExhibitorInfo.class);
           // Because COUNTER is incremented right after each image is shown, the visible ad is at
           // COUNTER - 1. For example, with three ads and one tick done, COUNTER is 1 and the
           // click opens index 0. Index 0 is used directly only while COUNTER is still 0.
           intent.putExtra("object", presentationItems.get(COUNTER > 0 ? COUNTER - 1 : COUNTER));
           startActivity(intent);
        });

        /* Run Image Slider. */
        mRunnable = () -> {
            // With no "A" ads nothing is loaded or rescheduled, so the slider stops. When COUNTER
            // reaches MAX_COUNTER, it wraps to 0 before loading. For example, after index 2 of
            // three ads, COUNTER is 3 and resets to 0.
            if(MAX_COUNTER > 0) {
                if(COUNTER == MAX_COUNTER)
                    COUNTER = 0;

                /* Load Ads Image Url. */
               Ion.with(imageView).load(presentationItems.get(COUNTER).getAdsUrl());
               Intent intent = new Intent();
               intent.putExtra("object", presentationItems.get(COUNTER));
               // Sends the ad now on screen in an "AD_CHANGED" broadcast, so other components can
               // follow the rotation.
               intent.setAction("AD_CHANGED");
               sendBroadcast(intent);
               COUNTER++;
               // The runnable reschedules itself every 10000 ms, giving a steady ten-second
               // rotation until its callbacks are removed.
               mHandler.postDelayed(mRunnable, 10000);
            }
        };
        // Posted rather than delayed, so the first ad appears as soon as the exhibitor list is
        // processed.
        mHandler.post(mRunnable);
    }

    /* Retrieve Exhibitor Objects. */
    private void getExhibitors() {
        // setupAds runs only after the whole array has been parsed. A JSONException in any element
        // skips the ad setup, but the entries added before it stay in mObjects.
        Ion.with(this)
                .load("http://" + APIHelper.with(this).getEventUrl() + "/api/exhibitor")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null) {
                        try {
                            JSONArray array = new JSONArray(result);
                            for(int i = 0 ; i < array.length() ; i++) {
                                mObjects.add(getExhibitorObject(array.getJSONObject(i)));
                            }

                            /* Setup Ads. */
                            setupAds();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Convert JSONObject to Exhibitor Object
     * @param object JSONObject of Exhibitor
     * @return ExhibitorObject
     * @throws JSONException
     */
    private ExhibitorObject getExhibitorObject(JSONObject object) throws JSONException {
        // Id, company name, booth number, assignment time and package type are read with
        // getString, so a missing key throws and aborts the conversion. The optional fields fall
        // back to "" when they are absent or hold the string "null". logoUrl is also reset to ""
        // when it is empty.
        String id = object.getString("id");
        ExhibitorObject exhibitorObject = new ExhibitorObject();
        exhibitorObject.setUid(id);
        exhibitorObject.setName(object.getString("companyName"));
        exhibitorObject.setBoothNumber(object.getString("boothNumber"));
        exhibitorObject.setAssignedAt(object.getString("assignedAt"));
        exhibitorObject.setPackageType(object.getString("packageType"));
        exhibitorObject.setAddress(object.has("companyAddress") && !object.getString("companyAddress").equals("null") ? object.getString("companyAddress") : "");
        exhibitorObject.setDescription(object.has("description") && !object.getString("description").equals("null") ? object.getString("description") : "");
        exhibitorObject.setMobileNumber(object.has("mobileNumber") && !object.getString("mobileNumber").equals("null") ? object.getString("mobileNumber") : "");
        exhibitorObject.setTelNumber(object.has("telNumber") && !object.getString("telNumber").equals("null") ? object.getString("telNumber") : "");
        exhibitorObject.setFaxNumber(object.has("faxNumber") && !object.getString("faxNumber").equals("null") ? object.getString("faxNumber") : "");
        exhibitorObject.setServices(object.has("services") && !object.getString("services").equals("null") ? object.getString("services") : "");
        exhibitorObject.setWebsiteUrl(object.has("websiteUrl") && !object.getString("websiteUrl").equals("null") ? object.getString("websiteUrl") : "");
        exhibitorObject.setLogoUrl(object.has("logoUrl") && !object.getString("logoUrl").isEmpty() && !object.getString("logoUrl").equals("null") ? object.getString("logoUrl") : "");
        // optString yields "" when the key is absent.
        exhibitorObject.setProductShotsLink(object.optString("productShotsLink"));
        exhibitorObject.setAdsUrl(object.has("adsUrl") && !object.getString("adsUrl").equals("null") ? object.getString("adsUrl") : "");

        /* Filter Product Shot Urls. */
        String urls = object.optString("productShotsUrl");
        // The comma-separated product-shot list is normalized by trimming each entry and dropping
        // blanks. For example, " a.jpg, ,b.jpg " becomes "a.jpg,b.jpg", and "null" or an absent
        // key gives "".
        urls = object.has("productShotsUrl") && !urls.equals("null") ? urls : "";
        String[] urlArray = urls.split(",");
        StringBuilder stringBuilder = new StringBuilder();
        for(String value : urlArray) {
            value = value.trim();

            /* Add valid product shots urls. */
            if(!value.isEmpty())
                stringBuilder.append(value + ",");
        }

        /* Modify URL Array. Remove "," at the end.  */
        if(stringBuilder.toString().isEmpty())
            urls = "";
        else urls = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
        exhibitorObject.setProductShotsUrl(urls);
        // Only presence is checked here, so a literal "null" email string is kept as is.
        exhibitorObject.setEmail(object.has("email") ? object.getString("email") : "");
        return exhibitorObject;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Stop Handler. */
        mHandler.removeMessages(0);
        // Removing the callbacks cancels the pending ten-second rotation, so the runnable stops
        // touching views and sending broadcasts once the activity is destroyed.
        mHandler.removeCallbacks(mRunnable);
    }

}
