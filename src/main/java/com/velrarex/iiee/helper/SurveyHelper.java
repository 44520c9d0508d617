/*
 * Tracks a survey answer, whether it has been synced, and when the survey prompt is due. All three
 * live in the survey preferences file.
 */
package com.velrarex.iiee.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SurveyHelper {

    private Context mContext;
    private SharedPreferences mPref;
    private final String PREF_TAG_SURVEY = "survey";

    public SurveyHelper(Context context) {
        this.mContext = context;
        mPref = this.mContext.getSharedPreferences(PREF_TAG_SURVEY, Context.MODE_PRIVATE);
    }

    /**
     * True once a non-empty string has been stored; storing "" counts as not taken.
     */
    public boolean isSurveyTaken() {
        return !mPref.getString(PREF_TAG_SURVEY, "").isEmpty();
    }

    public void setSurvey(String survey) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PREF_TAG_SURVEY, survey);
        editor.apply();
    }

    public String getSurvey() {
        return mPref.getString(PREF_TAG_SURVEY, "");
    }

    public void syncSurvey() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("isSynced", 1);
        editor.apply();
    }

    public boolean isSynced() {
        return mPref.getInt("isSynced", 0) == 1;
    }

    /**
     * Reads a counter and then stores it plus one. It returns true on every fifth call, starting
     * with the first: counts 0 and 5 give true, and 1 to 4 give false.
     */
    public boolean isShowSurvey() {
        int counter = mPref.getInt("counter", 0);

        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("counter", counter + 1);
        editor.apply();

        return counter % 5 == 0;
    }
}
