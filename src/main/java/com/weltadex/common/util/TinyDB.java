package com.weltadex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small key-value store over the app's default SharedPreferences. A missing string reads as "",
 * a missing boolean as false and a missing list as empty.
 */
public class TinyDB {

    // Joins list items; chosen so that it does not occur in host names or patterns.
    private static final String LIST_SEPARATOR = "\u201A\u2017\u201A";

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        // An empty list is stored as "", so it reads back empty. A list holding only "" also
        // stores as "" and reads back empty.
        if (joined.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(TextUtils.split(joined, LIST_SEPARATOR)));
    }

    public void putListString(String key, ArrayList<String> list) {
        // An item that contains the separator comes back as two items. apply() writes in the
        // background, but reads in this process see the new value at once.
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).apply();
    }
}
