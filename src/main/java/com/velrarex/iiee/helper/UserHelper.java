/*
 * Holds the signed-in user's session data in the user preferences file, behind one shared
 * instance. Login stores a token, an event name, and either a full member profile or a smaller
 * guest profile read from a JSON object. getUser rebuilds a UserObject from those keys, using an
 * empty string for any key never written. logout wipes this file along with the survey and
 * favorites files, so all per-user state is cleared at once.
 */
package com.velrarex.iiee.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrarex.iiee.model.UserObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {

    /**
     * Volatile so that the double-checked locking in with() publishes a fully built instance.
     */
    private static volatile UserHelper INSTANCE;
    private Context mContext;
    private SharedPreferences mPref;
    /**
     * Name of the preferences file that holds every key below; logout clears it wholesale.
     */
    private final String PREF_TAG_USER = "user";

    /**
     * Throws once an instance exists, so with() is the only way to obtain one. The application
     * context is kept rather than the caller's.
     */
    private UserHelper(Context context) {
        if (INSTANCE != null) {
            throw new RuntimeException("Use with(Context context) method to get the single instance of this class.");
        }
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_TAG_USER, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context matters; every later call returns the same instance.
     */
    public static UserHelper with(Context context) {
        if (INSTANCE == null) {
            synchronized (UserHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UserHelper(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Overwrites any earlier token; nothing here checks its format.
     */
    public void setToken(String token) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("token", token);
        editor.apply();
    }

    /**
     * An empty string means no token has been stored, or logout cleared it.
     */
    public String getToken() {
        return mPref.getString("token", "");
    }

    public void setEvent(String eventName) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("event", eventName);
        editor.apply();
    }

    /**
     * Empty when no event has been set, or after logout.
     */
    public String getEvent() {
        return mPref.getString("event", "");
    }

    /**
     * Reads every field with getString, which throws JSONException when a key is missing. Because
     * apply() comes last, a missing key abandons all the pending edits and nothing is saved.
     */
    public void setUser(JSONObject user) throws JSONException {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("avatar", user.getString("avatar"));
        editor.putString("memberNumber", user.getString("memberNumber"));
        editor.putString("firstName", user.getString("firstName"));
        editor.putString("middleName", user.getString("middleName"));
        editor.putString("lastName", user.getString("lastName"));
        editor.putString("suffixName", user.getString("suffixName"));
        editor.putString("membershipType", user.getString("membershipType"));
        editor.putString("membershipTypeId", user.getString("membershipTypeId"));
        editor.putString("email", user.getString("email"));
        editor.putString("mobileNumber", user.getString("mobileNumber"));
        editor.putString("houseNumber", user.getString("houseNumber"));
        editor.putString("streetName", user.getString("streetName"));
        editor.putString("barangay", user.getString("barangay"));
        editor.putString("city", user.getString("city"));
        editor.putString("province", user.getString("province"));
        editor.putString("zipCode", user.getString("zipCode"));
        editor.putString("countryCode", user.getString("countryCode"));
        editor.putString("countryName", user.getString("countryName"));
        editor.putString("nationalityId", user.getString("nationalityId"));
        editor.putString("maritalStatusId", user.getString("maritalStatusId"));
        editor.putString("licenseTypeId", user.getString("licenseTypeId"));
        editor.putString("licenseNumber", user.getString("licenseNumber"));
        editor.putString("companyName", user.getString("companyName"));
        editor.putString("companyAddress", user.getString("companyAddress"));
        editor.putString("position", user.getString("position"));
        editor.putString("specialization", user.getString("specialization"));
        editor.putString("companyTelNumber", user.getString("companyTelNumber"));
        editor.putString("companyMobileNumber", user.getString("companyMobileNumber"));
        editor.putString("companyEmail", user.getString("companyEmail"));
        editor.putString("websiteUrl", user.getString("websiteUrl"));
        editor.putString("regionId", user.getString("regionId"));
        editor.putString("chapterId", user.getString("chapterId"));
        editor.putString("regionName", user.getString("regionName"));
        editor.putString("chapterName", user.getString("chapterName"));
        editor.putString("ecardFee", user.getString("ecardFee"));
        editor.putString("renewalFee", user.getString("renewalFee"));
        editor.putString("signature", user.getString("signature"));
        editor.putString("bsee", user.getString("bsee"));
        editor.putString("pee", user.getString("pee"));
        editor.putString("ree", user.getString("ree"));
        editor.putString("rme", user.getString("rme"));
        editor.apply();
    }

    /**
     * Writes only a subset of the profile keys. Keys it does not touch, such as avatar, license
     * and fee fields, keep whatever an earlier setUser stored until logout clears them. As with
     * setUser, a missing key throws before apply() and nothing is saved.
     */
    public void setGuestUser(JSONObject user) throws JSONException {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("membershipType", user.getString("membershipType"));
        editor.putString("regionName", user.getString("regionName"));
        editor.putString("chapterName", user.getString("chapterName"));
        editor.putString("memberNumber", user.getString("memberNumber"));
        editor.putString("zipCode", user.getString("zipCode"));
        editor.putString("countryName", user.getString("countryName"));
        editor.putString("houseNumber", user.getString("houseNumber"));
        editor.putString("streetName", user.getString("streetName"));
        editor.putString("barangay", user.getString("barangay"));
        editor.putString("city", user.getString("city"));
        editor.putString("firstName", user.getString("firstName"));
        editor.putString("middleName", user.getString("middleName"));
        editor.putString("lastName", user.getString("lastName"));
        editor.putString("mobileNumber", user.getString("mobileNumber"));
        editor.putString("companyName", user.getString("companyName"));
        editor.putString("position", user.getString("position"));
        editor.putString("email", user.getString("email"));
        editor.apply();
    }

    /**
     * Reads the same key that setUser and setGuestUser write; it stays empty until one of them
     * succeeds.
     */
    public String getMemberNumber() {
        return mPref.getString("memberNumber", "");
    }

    /**
     * Builds a new object on every call. Each field is read from its own key, and a key that was
     * never written comes back as an empty string rather than null.
     */
    public UserObject getUser() {
        UserObject user = new UserObject();
        user.setAvatar(mPref.getString("avatar", ""));
        user.setMemberNumber(mPref.getString("memberNumber", ""));
        user.setFirstName(mPref.getString("firstName", ""));
        user.setMiddleName(mPref.getString("middleName", ""));
        user.setLastName(mPref.getString("lastName", ""));
        user.setSuffixName(mPref.getString("suffixName", ""));
        user.setMembershipType(mPref.getString("membershipType", ""));
        user.setMembershipTypeId(mPref.getString("membershipTypeId", ""));
        user.setEmail(mPref.getString("email", ""));
        user.setMobileNumber(mPref.getString("mobileNumber", ""));
        user.setHouseNumber(mPref.getString("houseNumber", ""));
        user.setStreetName(mPref.getString("streetName", ""));
        user.setBarangay(mPref.getString("barangay", ""));
        user.setCity(mPref.getString("city", ""));
        user.setProvince(mPref.getString("province", ""));
        user.setZipCode(mPref.getString("zipCode", ""));
        user.setCountryCode(mPref.getString("countryCode", ""));
        user.setCountryName(mPref.getString("countryName", ""));
        user.setNationalityId(mPref.getString("nationalityId", ""));
        user.setMaritalStatusId(mPref.getString("maritalStatusId", ""));
        // Reads the licenseTypeId key written by setUser into setLicenseId.
        user.setLicenseId(mPref.getString("licenseTypeId", ""));
        user.setLicenseNumber(mPref.getString("licenseNumber", ""));
        user.setCompanyName(mPref.getString("companyName", ""));
        user.setCompanyAddress(mPref.getString("companyAddress", ""));
        user.setPosition(mPref.getString("position", ""));
        user.setSpecialization(mPref.getString("specialization", ""));
        user.setCompanyTelNumber(mPref.getString("companyTelNumber", ""));
        user.setCompanyMobileNumber(mPref.getString("companyMobileNumber", ""));
        user.setCompanyEmail(mPref.getString("companyEmail", ""));
        user.setWebsiteUrl(mPref.getString("websiteUrl", ""));
        user.setRegionId(mPref.getString("regionId", ""));
        user.setChapterId(mPref.getString("chapterId", ""));
        user.setRegionName(mPref.getString("regionName", ""));
        user.setChapterName(mPref.getString("chapterName", ""));
        user.setEcardFee(mPref.getString("ecardFee", ""));
        user.setRenewalFee(mPref.getString("renewalFee", ""));
        user.setSignature(mPref.getString("signature", ""));
        user.setBsee(mPref.getString("bsee", ""));
        user.setPee(mPref.getString("pee", ""));
        user.setRee(mPref.getString("ree", ""));
        user.setRme(mPref.getString("rme", ""));
        return user;
    }

    /**
     * Clears the user, survey and favorites files, which are the file names SurveyHelper and
     * FavoritesHelper open. This resets the token, profile, saved account, first-run flag, survey
     * state (including its prompt counter) and favorites.
     */
    public void logout() {
        SharedPreferences surveyPref = mContext.getSharedPreferences("survey", Context.MODE_PRIVATE);
        SharedPreferences favoritesPref = mContext.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        // Each apply() writes to disk in the background, but the in-memory clear takes effect at
        // once, so later reads in this process see empty values.
        mPref.edit().clear().apply();
        surveyPref.edit().clear().apply();
        favoritesPref.edit().clear().apply();
    }

    /**
     * True only when the stored int is exactly 1; the default 0 and any other value give false.
     */
    public boolean isFirstRun() {
        return mPref.getInt("isFirstRun", 0) == 1;
    }

    /**
     * Stores the given int as is; pass 1 to make isFirstRun return true.
     */
    public void setFirstRun(int firstRun) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("isFirstRun", firstRun);
        editor.apply();
    }

    /**
     * Shares the email key with setUser and setGuestUser, so whichever ran last decides what
     * getUser and getAccount report.
     */
    public void setAccount(String email, String password) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("email", email);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Returns a new map with exactly two keys, email and password, each empty when not stored.
     */
    public HashMap<String, String> getAccount() {
        HashMap<String, String> account = new HashMap<>();
        account.put("email", mPref.getString("email", ""));
        account.put("password", mPref.getString("password", ""));
        return account;
    }
}
