/*
 * Loads the reference lists a profile form needs, then the member record, and shows them in a
 * three-tab pager. Five requests run strictly one after another, each started from the previous
 * one's success callback: nationalities, countries, marital-status types, license types, then
 * member details. The first four responses are only checked to be non-empty JSON arrays and are
 * passed forward as raw strings, so each step carries everything gathered so far. Once all four
 * arrive they are bundled into mProfileUtil, and the member details fill the information and
 * uploads fragments. A network error, a parse error or an empty list stops the chain with an error
 * dialog.
 */
package com.velrarex.iiee.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velrarex.iiee.R;
import com.velrarex.iiee.adapter.PagerAdapter;
import com.velrarex.iiee.fragment.EditProfileInformationFragment;
import com.velrarex.iiee.fragment.EditProfileSettingsFragment;
import com.velrarex.iiee.fragment.EditProfileUploadsFragment;
import com.velrarex.iiee.helper.APIHelper;
import com.velrarex.iiee.helper.UserHelper;
import com.velrarex.iiee.util.ProfileUtils;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends Base {

    public enum Upload {
        AVATAR,
        SIGNATURE,
        DIPLOMA,
        PEE,
        REE,
        RME;
    }

    /**
     * Set only in getLicenseTypes from the four reference lists and null until that request
     * succeeds; getDetails passes it to the information fragment.
     */
    private ProfileUtils mProfileUtil;

    private TabLayout mTabLayout;
    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    /**
     * Fragment references are kept so the detail callback can push data into them directly.
     */
    private EditProfileInformationFragment mFragmentInformation;
    private EditProfileUploadsFragment mFragmentUploads;
    private EditProfileSettingsFragment mFragmentSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_editprofile);

        initializeVariables();

        // Together with the tab listener below, this keeps the two views in step both ways:
        // swiping the pager selects the matching tab, and tapping a tab moves the pager.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the page index, so the tab order in
                // initializeVariables must match the order in which fragments are added to the
                // adapter.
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

        // Starts the request chain last, because the final callback writes into the fragments and
        // so needs the pager to be set up first.
        getNationalities();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeVariables() {
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText("Edit Profile");

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        // Tabs and adapter pages are added in the same order (information, uploads, settings), so
        // positions 0, 1 and 2 mean the same screen in both.
        mTabLayout.addTab(mTabLayout.newTab().setText("INFORMATION"));
        mTabLayout.addTab(mTabLayout.newTab().setText("UPLOADS"));
        mTabLayout.addTab(mTabLayout.newTab().setText("SETTINGS"));
        // Each fragment is assigned to its field inline as it is added, so the fields and the
        // pager hold the same instances.
        mPagerAdapter.addFragment(mFragmentInformation = new EditProfileInformationFragment(), "INFORMATION");
        mPagerAdapter.addFragment(mFragmentUploads = new EditProfileUploadsFragment(), "UPLOADS");
        mPagerAdapter.addFragment(mFragmentSettings = new EditProfileSettingsFragment(), "SETTINGS");
        mPager.setAdapter(mPagerAdapter);

        // With three pages, a limit of 3 keeps every page alive whichever one is shown, so
        // fragments are not torn down and recreated as the user moves between tabs.
        mPager.setOffscreenPageLimit(3);
    }

    private void getNationalities() {
        // The loading dialog opened here stays up across the chain and is dismissed in the
        // callback of getDetails.
        showLoadingDialog();

        Ion.with(this).load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/nationalities")
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    try {
                        // The array is parsed only to check that it is non-empty; the raw result
                        // string is what gets passed on. A body that is not a JSON array lands in
                        // the catch block.
                        JSONArray array = new JSONArray(result);

                        if (array.length() == 0) {
                            showDialog("Ooops!", "An error occurred. Please try again");
                        } else {
                            // The nationalities text is carried forward as an argument; nothing is
                            // stored in fields until all four lists are in.
                            getCountries(result);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showDialog("Ooops!", "An error occurred. Please try again");
                    }
                } else {
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            }
        });
    }

    private void getCountries(final String nationalities) {
        Ion.with(this).load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/countries")
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    try {
                        JSONArray array = new JSONArray(result);

                        if (array.length() == 0) {
                            showDialog("Ooops!", "An error occurred. Please try again");
                        } else {
                            // Both earlier results travel on with this one, keeping their order:
                            // nationalities, then countries.
                            getMaritalStatus(nationalities, result);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showDialog("Ooops!", "An error occurred. Please try again");
                    }
                } else {
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            }
        });
    }

    private void getMaritalStatus(final String nationalities, final String countries) {
        Ion.with(this).load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/marital-status-types")
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    try {
                        JSONArray array = new JSONArray(result);

                        if (array.length() == 0) {
                            showDialog("Ooops!", "An error occurred. Please try again");
                        } else {
                            getLicenseTypes(nationalities, countries, result);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showDialog("Ooops!", "An error occurred. Please try again");
                    }
                } else {
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            }
        });
    }

    private void getLicenseTypes(final String nationalities, final String countries,
                                 final String maritalStatus) {
        Ion.with(this).load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/license-types")
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    try {
                        JSONArray array = new JSONArray(result);

                        if (array.length() == 0) {
                            showDialog("Ooops!", "An error occurred. Please try again");
                        } else {
                            // All four raw JSON strings go to the builder at once. This must
                            // happen before getDetails, so that the information fragment receives
                            // a non-null object.
                            mProfileUtil = new ProfileUtils.Builder()
                                    .nationalities(nationalities)
                                    .countries(countries)
                                    .maritalStatus(maritalStatus)
                                    .licenseTypes(result)
                                    .build();

                            getDetails();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showDialog("Ooops!", "An error occurred. Please try again");
                    }
                } else {
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            }
        });
    }

    /**
     * Public, unlike the other steps. It reads mProfileUtil, so a call expects getLicenseTypes to
     * have completed at least once.
     */
    public void getDetails() {
        Ion.with(this)
                .load("https://" + APIHelper.with(this).getMembershipUrl() + "/api/members")
                .setHeader("Authorization", "Bearer " + UserHelper.with(this).getToken())
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                // Dismissed before branching, so the dialog closes alike on success, on a server
                // error and on a network failure of this last request.
                dismissDialog();

                if (e == null) {
                    Log.d("Debug", result);

                    try {
                        JSONObject object = new JSONObject(result);

                        // A JSON object carrying a message key is treated as a server error and
                        // its text is shown; any other object is taken as the member record.
                        if (object.has("message")) {
                            showDialog("Ooops!", object.getString("message"));
                        } else {
                            // The record is stored through UserHelper before the fragments are
                            // filled, so anything that reads the user through UserHelper
                            // afterwards sees this record.
                            UserHelper.with(EditProfile.this).setUser(object);

                            mFragmentInformation.setData(mProfileUtil);
                            // Only the information and uploads tabs receive data here; the
                            // settings fragment is not touched by this callback.
                            mFragmentUploads.setData();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showDialog("Ooops!", "An error occurred. Please try again");
                    }
                } else {
                    showDialog("Ooops!", "An error occurred. Please try again!");
                }
            }
        });
    }

}
