package com.velrarex.iiee.util;

import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text checks and date conversions shared by the screens.
 */
public class TextUtils {

    /**
     * True when value parses as a JSON object or a JSON array. A bare string such as a quoted
     * token is not valid JSON here.
     */
    public static boolean isValidJSON(String value) {
        if (value == null) {
            return false;
        }

        try {
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(value);
                return true;
            } catch (JSONException ex) {
                return false;
            }
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Parses date with the given pattern, e.g. "yyyy-MM-dd HH:mm:ss". Returns null when date is
     * null or does not match the pattern.
     */
    public static Date convertStringToDate(String date, String pattern) {
        if (date == null) {
            return null;
        }

        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats date with the given pattern, e.g. "MMM dd yyyy hh:mm a". A null date gives "".
     */
    public static String convertDateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }

        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
