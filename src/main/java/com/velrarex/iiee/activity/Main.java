/*
 * Hosts the five-page main screen: a pager that cannot be swiped and is moved only by the bottom
 * navigation, a rotating exhibitor banner, and several background requests. onCreate builds the
 * pages. For "Visitor" accounts it removes the schedule tab and may ask a survey question. It also
 * checks the app version and refreshes the stored token. For visitors, the exhibitor fetch feeds
 * setupAds, whose runnable rotates the banner through package "A" exhibitors every 10 seconds and
 * uploads a pending survey answer. An AD_CHANGED broadcast, listened for between onStart and
 * onStop, puts a given exhibitor's ad into the same banner view.
 */
package com.velrarex.iiee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.design.NonSwipableViewPager;
import com.velrarex.iiee.design.utils.ZoomOutPageTransformer;
import com.velrarex.iiee.fragment.MainExhibitorsFragment;
import com.velrarex.iiee.fragment.MainMapFragment;
import com.velrarex.iiee.fragment.MainMoreFragment;
import com.velrarex.iiee.fragment.MainNewsFragment;
import com.velrarex.iiee.fragment.MainScheduleFragment;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.SurveyHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.model.ExhibitorObject;
import com.velrarex.iiee.util.ResourceUtils;
import com.velrarex.iiee.util.TextUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Base {
    private NonSwipableViewPager mPager;
    private BottomNavigationView mNavigation;
    private PagerAdapter mPagerAdapter;
    /**
     * Created with the activity. The order in which initializeVariables adds them fixes the pager
     * indices (0 news, 1 exhibitors, 2 schedule, 3 map, 4 more), and the navigation listener and
     * getExhibitors rely on those numbers.
     */
    private MainNewsFragment newsFragment = new MainNewsFragment();
    private MainExhibitorsFragment exhibitorsFragment = new MainExhibitorsFragment();
    private MainScheduleFragment scheduleFragment = new MainScheduleFragment();
    private MainMapFragment mapFragment = new MainMapFragment();
    private MainMoreFragment moreFragment = new MainMoreFragment();
    private BroadcastReceiver mReceiver;
    private OnBackPressed mListener;

    private ImageView mImageAds;

    /**
     * COUNTER is the index of the next banner to load. MAX_COUNTER is the number of ad exhibitors,
     * set in setupAds. While it is zero, the runnable loads nothing.
     */
    private int COUNTER = 0, MAX_COUNTER = 0;

    /**
     * Created while the activity is constructed on the main thread, so mRunnable and its
     * rescheduled runs execute there and may touch views.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    /**
     * Filled by getExhibitorList and read by setupAds. It is only appended to, never cleared.
     */
    private List<ExhibitorObject> mObjects = new ArrayList<>();

    private TextView mTextTitle;
    private SurveyHelper mSurveyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        initializeVariables();

        // getUser and its membership type must be non-null here. Removing tab_schedules leaves
        // pager page 2 unreachable for visitors, and the back button is hidden for them.
        if(UserHelper.with(this).getUser().getMembershipType().equals("Visitor")) {
            mNavigation.getMenu().removeItem(R.id.tab_schedules);
            findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
            if(mSurveyHelper.isShowSurvey()) showSurveyDialog();
        }

        // Each tab maps to a fixed pager index. Switching happens only when the pager is
        // elsewhere, so reselecting the current tab does not replay its layout animation.
        // Returning true lets the item show as selected.
        mNavigation.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.tab_exhibitors:
                    if(mPager.getCurrentItem() != 1) {
                        mPager.setCurrentItem(1);
                        ((MainExhibitorsFragment) mPagerAdapter.getItem(1)).runLayoutAnimation();
                    }
                    break;
                case R.id.tab_home:
                    if(mPager.getCurrentItem() != 0) {
                        mPager.setCurrentItem(0);
                        ((MainNewsFragment) mPagerAdapter.getItem(0)).runLayoutAnimation();
                    }
                    break;
                case R.id.tab_map:
                    if(mPager.getCurrentItem() != 3) {
                        mPager.setCurrentItem(3);
                    }
                    break;
                case R.id.tab_more:
                    if(mPager.getCurrentItem() != 4) {
                        mPager.setCurrentItem(4);
                    }
                    break;
                case R.id.tab_schedules:
                    if(mPager.getCurrentItem() != 2) {
                        mPager.setCurrentItem(2);
                        ((MainScheduleFragment) mPagerAdapter.getItem(2)).runLayoutAnimation();
                    }
                    break;
            }
            return true;
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Both requests run in the background. Their callbacks act later, possibly after the user
        // has started using the tabs.
        checkAppVersion();
        reloadToken();
    }

    private void initializeVariables() {
        mPager = findViewById(R.id.pager);
        mNavigation = findViewById(R.id.navigation);
        // Fragments must be added to the adapter before setAdapter, so the pager sees all five
        // pages from the start.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mSurveyHelper = new SurveyHelper(this);

        mPagerAdapter.addFragment(newsFragment, "NEWS");
        mPagerAdapter.addFragment(exhibitorsFragment, "EXHIBITORS");
        mPagerAdapter.addFragment(scheduleFragment, "SCHEDULE");
        mPagerAdapter.addFragment(mapFragment, "MAP");
        mPagerAdapter.addFragment(moreFragment, "MORE");

        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(false, new ZoomOutPageTransformer());

        // With paging disabled, only the navigation listener and pinMap change pages. An offscreen
        // limit of 3 keeps up to three pages on each side alive: from page 0, pages 1 to 3 are
        // retained and page 4 may be destroyed.
        mPager.setPagingEnabled(false);
        mPager.setOffscreenPageLimit(3);

        // Captured by the receiver below. This is the same view setupAds later rotates, so
        // whichever loads last is what is shown.
        final ImageView view = (ImageView) findViewById(R.id.image_ads);

        // Shows the ad of the exhibitor sent with an AD_CHANGED broadcast
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "object" extra must be a parcelable ExhibitorObject. Its adsUrl is loaded
                // into the banner, and tapping the banner then opens that exhibitor's details.
                if(intent.getAction().equals("AD_CHANGED")) {
                    final ExhibitorObject object = intent.getParcelableExtra("object");
                    Ion.with(view).load(object.getAdsUrl());
                    view.setOnClickListener(v -> {
                        Intent exhibitorIntent = new Intent(context, ExhibitorInfo.class);
                        exhibitorIntent.putExtra("object", object);
                        startActivity(exhibitorIntent);
                    });
                }
            }
        };

        // Only visitors fetch exhibitors, so only visitors get the banner rotation and the survey
        // upload that mRunnable performs.
        if(UserHelper.with(this).getUser().getMembershipType().equals("Visitor")) {
            getExhibitorList();
        }

        mTextTitle = findViewById(R.id.text_title);
        // Shows the stored event name, or a fallback when none is stored. getUpcomingEvent
        // overwrites this on every resume.
        if(UserHelper.with(this).getEvent().isEmpty()) {
            mTextTitle.setText("Event Information");
        } else {
            mTextTitle.setText(UserHelper.with(this).getEvent());
        }
    }

    /**
     * Does nothing once an answer is stored. cancelable(false) and autoDismiss(false) keep the
     * dialog open so the input callback can reject an empty answer. Cancel closes it without
     * saving, so it can appear again on a later launch.
     */
    private void showSurveyDialog() {
        if(!mSurveyHelper.isSurveyTaken()) {
            new MaterialDialog.Builder(this)
                    .title("IIEE")
                    .content("What topic do you suggest for next year?")
                    .theme(Theme.DARK)
                    .cancelable(false)
                    .autoDismiss(false)
                    .input("Enter your answer here", "",
                            (dialog, input) -> {
                        // Checks the raw field length, so an answer made only of spaces is
                        // accepted.
                        if(dialog.getInputEditText().length() > 0) {
                            mSurveyHelper.setSurvey(input.toString());
                            dialog.dismiss();
                        } else {
                            dialog.getInputEditText().setError("Please input your answer.");
                        }
                    })
                    .negativeText("Cancel")
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Posts the member number and stored answer. On success it marks the answer synced and removes
     * the pending mRunnable. That runnable had already rescheduled itself before this callback
     * arrived, so banner rotation also stops after a successful upload. On failure the answer
     * stays unsynced, and the next tick tries again.
     */
    private void syncSurvey() {
        Ion.with(this)
                .load("https://" + APIHelper.with(this).getEventUrl() + "/api/survey/topic")
                .setBodyParameter("memberNumber", UserHelper.with(this).getMemberNumber())
                .setBodyParameter("comment", mSurveyHelper.getSurvey())
                .asString()
                .setCallback((e, result) -> {
                    if(e==null) {
                        mSurveyHelper.syncSurvey();
                        Log.d("Debug", result);
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.removeMessages(0);
                    } else {
                        Log.d("Debug", e.toString());
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The upcoming event is fetched again each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUpcomingEvent();
    }

    /**
     * Returns the exhibitors page's own list, read directly from its public field, not this
     * activity's mObjects.
     */
    public List<ExhibitorObject> getExhibitors() {
        final MainExhibitorsFragment fragment = (MainExhibitorsFragment) mPagerAdapter.getItem(1);
        return fragment.mObjects;
    }

    /**
     * Expects JSON with a "supportedVersion" string. A network error or a malformed body is
     * ignored, and the app keeps running.
     */
    private void checkAppVersion() {
        Ion.with(this).load("http://" + APIHelper.with(this).getEventUrl() + "/api/app/version")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null) {
                        try {
                            JSONObject data = new JSONObject(result);
                            validateAppVersion(data.getString("supportedVersion"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The comparison itself is done by ResourceUtils.isAppVersionValid against the app_version
     * resource. When it fails, the user gets a dialog that cannot be cancelled, and its only
     * button closes this activity and those below it in the task.
     */
    private void validateAppVersion(String serverVersion) {
        boolean isAppVersionValid = ResourceUtils.isAppVersionValid(getResources().getString(R.string.app_version), serverVersion);
        if(!isAppVersionValid) {
            new MaterialDialog.Builder(this)
                    .title("Ooops!")
                    .content("Please update the IIEE App to the latest version to continue.")
                    .cancelable(false)
                    .positiveText("Close")
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        finishAffinity();
                    })
                    .show();
        }
    }

    /**
     * Callback type a page can register through setOnBackPressedListener. Only one is held, and a
     * later call replaces an earlier one.
     */
    public interface OnBackPressed {
        void onBackPressed();
    }
    public void setOnBackPressedListener(OnBackPressed listener) {
        this.mListener = listener;
    }

    /**
     * Logs in again with the stored account email and password. Only a body that
     * TextUtils.isValidJSON rejects is stored as the token, with every double quote removed: a
     * body of "abc" is stored as abc. Any other response leaves the old token in place.
     */
    private void reloadToken() {
        Ion.with(this)
                .load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/auth/login")
                .setBodyParameter("email", UserHelper.with(this).getAccount().get("email"))
                .setBodyParameter("password", UserHelper.with(this).getAccount().get("password"))
                .asString()
                .setCallback((e, result) -> {
                    if(e == null) {
                        if(!TextUtils.isValidJSON(result)) {
                            UserHelper.with(this).setToken(result.replace("\"", ""));
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so ad changes only reach the banner while
        // the screen is visible.
        registerReceiver(mReceiver, new IntentFilter("AD_CHANGED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught so onStop cannot crash.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps only exhibitors with package type "A". The runnable and the click handler both capture
     * this list, and COUNTER indexes into it.
     */
    private void setupAds() {

        final List<ExhibitorObject> adExhibitors = new ArrayList<>();

        for(ExhibitorObject object : mObjects) {
            if(object.getPackageType().equals("A"))
                adExhibitors.add(object);
        }

        MAX_COUNTER = adExhibitors.size();
        mImageAds     = findViewById(R.id.image_ads);

        mImageAds.setOnClickListener(view -> {
            if(adExhibitors.isEmpty()) return;
            Intent exhibitorIntent = new Intent(this, ExhibitorInfo.class);
            // COUNTER is incremented right after each load, so the banner on screen is index
            // COUNTER - 1. After the first tick COUNTER is 1 and the tap opens index 0. Before any
            // tick COUNTER is 0, which also maps to index 0.
            final ExhibitorObject bannerObject = adExhibitors.get((COUNTER > 0) ? COUNTER - 1 : COUNTER);
            exhibitorIntent.putExtra("object", bannerObject);
            startActivity(exhibitorIntent);
        });

        // Rotates the banner every 10 seconds and syncs a pending survey answer
        mRunnable = () -> {
            // A stored but unsynced survey answer is uploaded on every tick until an upload
            // succeeds.
            if(mSurveyHelper.isSurveyTaken()
                    && !mSurveyHelper.isSynced()) {
                syncSurvey();
            }

            // Wraps the index before loading. With 3 ad exhibitors it loads 0, 1, 2; COUNTER then
            // reaches 3, is reset to 0, and the cycle repeats. The image used is the exhibitor's
            // logo URL.
            if(MAX_COUNTER > 0) {
                if(COUNTER == MAX_COUNTER) {
                    COUNTER = 0;
                }

                Ion.with(mImageAds).load(adExhibitors.get(COUNTER).getLogoUrl());
                COUNTER++;
            }
            // Reschedules itself every 10000 ms. Only the removeCallbacks calls after a successful
            // survey upload or in onDestroy stop it.
            mHandler.postDelayed(mRunnable, 10000);
        };
        // The first tick runs as soon as the main thread is free, so the banner does not wait 10
        // seconds.
        mHandler.post(mRunnable);
    }

    /**
     * Exhibitors are appended in array order. A JSONException on any element stops the loop:
     * elements parsed before it stay in mObjects, but setupAds is not called. A network error is
     * ignored.
     */
    private void getExhibitorList() {

        Ion.with(this).load("http://" + APIHelper.with(this).getEventUrl() + "/api/exhibitor")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null){
                        try {
                            JSONArray array = new JSONArray(result);
                            for(int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                ExhibitorObject exObject = getExhibitorObject(object);
                                mObjects.add(exObject);
                            }
                            setupAds();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * id, companyName, boothNumber, assignedAt and packageType are required, and getString throws
     * if any is missing, which aborts the whole list. The optional text fields become "" when they
     * are missing or equal to the text "null"; logoUrl also treats an empty value that way.
     */
    private ExhibitorObject getExhibitorObject(JSONObject object) throws JSONException {
        final String id = object.getString("id");
        ExhibitorObject exObject = new ExhibitorObject();
        exObject.setUid(id);
        exObject.setName(object.getString("companyName"));
        exObject.setBoothNumber(object.getString("boothNumber"));
        exObject.setAssignedAt(object.getString("assignedAt"));
        exObject.setPackageType(object.getString("packageType"));
        
        final String companyAddress = object.has("companyAddress") && !object.getString("companyAddress").equals("null") ? object.getString("companyAddress") : "";
        exObject.setAddress(companyAddress);
        
        final String description = object.has("description") && !object.getString("description").equals("null") ? object.getString("description") : "";
        exObject.setDescription(description);
        
        final String mobileNumber = object.has("mobileNumber") && !object.getString("mobileNumber").equals("null") ? object.getString("mobileNumber") : "";
        exObject.setMobileNumber(mobileNumber);
        
        final String telNumber = object.has("telNumber") && !object.getString("telNumber").equals("null") ? object.getString("telNumber") : "";
        exObject.setTelNumber(telNumber);
        
        final String faxNumber = object.has("faxNumber") && !object.getString("faxNumber").equals("null") ? object.getString("faxNumber") : "";
        exObject.setFaxNumber(faxNumber);
        
        final String services = object.has("services") && !object.getString("services").equals("null") ? object.getString("services") : "";
        exObject.setServices(services);
        
        final String websiteUrl = object.has("websiteUrl") && !object.getString("websiteUrl").equals("null") ? object.getString("websiteUrl") : "";
        exObject.setWebsiteUrl(websiteUrl);

        final String logoUrl = object.has("logoUrl") && !object.getString("logoUrl").isEmpty() && !object.getString("logoUrl").equals("null") ? object.getString("logoUrl") : "";
        exObject.setLogoUrl(logoUrl);
        
        // optString gives "" when the key is missing, but unlike the fields around it, a literal
        // "null" text is kept as is.
        exObject.setProductShotsLink(object.optString("productShotsLink"));
        
        final String adsUrl = object.has("adsUrl") && !object.getString("adsUrl").equals("null") ? object.getString("adsUrl") : "";
        exObject.setAdsUrl(adsUrl);

        // Splits on commas, trims each entry, drops empty ones and rejoins without spaces. For
        // example, " a.jpg, ,b.jpg " becomes "a.jpg,b.jpg", and the trailing comma the loop adds
        // is cut off at the end.
        String productShotsUrl = object.optString("productShotsUrl");
        productShotsUrl = (object.has("productShotsUrl") && !productShotsUrl.equals("null")) ? productShotsUrl : "";
        String[] productShotsLinks = productShotsUrl.split(",");
        StringBuilder builder = new StringBuilder();
        for(String shot : productShotsLinks) {
            String link = shot.trim();
            if(!link.isEmpty()) {
                builder.append(link + ",");
            }
        }
        productShotsUrl = builder.toString().isEmpty() ? "" : builder.toString().substring(0, builder.toString().length() - 1);
        exObject.setProductShotsUrl(productShotsUrl);

        // Unlike the optional fields above, a present email is kept even when it reads "null".
        exObject.setEmail(object.has("email") ? object.getString("email") : "");
        return exObject;
    }

    /**
     * When the response has "eventName", it is stored and then shown as the title. A missing key,
     * a malformed body or a network error leaves the current title as it is.
     */
    private void getUpcomingEvent() {

        Ion.with(this).load("http://" + APIHelper.with(this).getEventUrl() + "/api/event/upcoming")
                .asString()
                .setCallback((e, result) -> {
                    if(e == null){
                        try {
                            JSONObject data = new JSONObject(result);
                            if(data.has("eventName")) {
                                UserHelper.with(this).setEvent(data.getString("eventName"));
                                mTextTitle.setText(UserHelper.with(this).getEvent());
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the banner and survey runnable so it does not keep posting after the activity is
        // gone.
        mHandler.removeMessages(0);
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * setSelectedItemId fires the navigation listener, which moves the pager to the map page
     * before the pin is added. x and y must parse as doubles, or parseDouble throws
     * NumberFormatException.
     */
    public void pinMap(ExhibitorObject exhibitor, String x, String y) {
        mNavigation.setSelectedItemId(R.id.tab_map);
        mapFragment.addPin(exhibitor, Double.parseDouble(x), Double.parseDouble(y));
    }
}
