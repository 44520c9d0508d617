/*
 * Keeps four server endpoints in a private preferences file and hands them out through one shared
 * instance. with() creates that instance lazily from the application context. Each setter writes
 * one key that the matching getter reads back. When a key was never written, the getter falls back
 * to a fixed built-in address.
 */
package com.velrarex.iiee.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class APIHelper {

    /**
     * Volatile so that the double-checked locking in with() never sees a half-built instance.
     */
    private static volatile APIHelper INSTANCE;
    private Context mContext;
    private SharedPreferences mPref;
    private final String PREF_TAG_URL = "api_url";

    private APIHelper(Context context) {
        // Throws once an instance exists, so with() is the only way to obtain one.
        if (INSTANCE != null) {
            throw new RuntimeException("Use with(Context context) method to get the single instance of this class.");
        }
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_TAG_URL, Context.MODE_PRIVATE);

    }

    /**
     * Only the first call's context is used; every later call returns the existing instance,
     * whatever context it passes.
     */
    public static APIHelper with(Context context) {
        if (INSTANCE == null) {
            synchronized (APIHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new APIHelper(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to the getters at
     * once.
     */
    public void setMembershipUrl(String endpoint) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("membership_url", endpoint);
        edit.apply();
    }

    public void setWebsiteUrl(String endpoint) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("website_url", endpoint);
        edit.apply();
    }

    public void setEventUrl(String endpoint) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("event_url", endpoint);
        edit.apply();
    }

    public void setVisitorUrl(String endpoint) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("visitor_url", endpoint);
        edit.apply();
    }

    public String getMembershipUrl() {
        return mPref.getString("membership_url", "portal.example:96");
    }

    public String getWebsiteUrl() {
        return mPref.getString("website_url", "portal.example:89");
    }

    public String getEventUrl() {
        return mPref.getString("event_url", "203.0.113.10:5000");
    }

    public String getVisitorUrl() {
        return mPref.getString("visitor_url", "203.0.113.10:5001");
    }
}
