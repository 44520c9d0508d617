/*
 * Stores favorite tags as one JSON array string in the favorites preferences file. Each operation
 * reads the current string through getFavorites and parses it. Writes then save the whole rebuilt
 * array back under a single key, and nothing is cached between calls.
 */
package com.velrarex.iiee.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesHelper {

    private Context mContext;
    private SharedPreferences mPref;
    private final String PREF_TAG_FAVORITES = "favorites";
    private final String PREF_KEY_FAVORITES = "favlist";

    public FavoritesHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Appends without checking for an existing entry, so adding the same tag twice stores it
     * twice.
     */
    public void addFavorite(String tag) {
        try {
            JSONArray jsonArray = new JSONArray(getFavorites());
            jsonArray.put(tag);
            mPref = mContext.getSharedPreferences(PREF_TAG_FAVORITES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString(PREF_KEY_FAVORITES, jsonArray.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every entry except the matches into a new array, so all copies of the tag are
     * dropped. For example, removing "a" from ["a","b","a"] gives ["b"]. A tag that is not present
     * leaves the list unchanged.
     */
    public void removeFavorite(String tag) {
        try {
            String tempTag;
            JSONArray jsonArray = new JSONArray(getFavorites());
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                tempTag = jsonArray.getString(i);
                if (!tag.equals(tempTag))
                    newArray.put(tempTag);
            }

            mPref = mContext.getSharedPreferences(PREF_TAG_FAVORITES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString(PREF_KEY_FAVORITES, newArray.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the list in order. If the stored text fails to parse, the error is logged and the
     * result is false.
     */
    public boolean isFavorite(String tag) {
        try {
            JSONArray jsonArray = new JSONArray(getFavorites());
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getString(i).equals(tag))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns "[]" when nothing is stored, so callers parse an empty array on first use.
     */
    public String getFavorites() {
        mPref = mContext.getSharedPreferences(PREF_TAG_FAVORITES, Context.MODE_PRIVATE);
        return mPref.getString(PREF_KEY_FAVORITES, "[]");
    }
}
