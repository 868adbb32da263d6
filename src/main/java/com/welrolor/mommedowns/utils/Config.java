/*
 * Wraps one private SharedPreferences file. Every setter turns its value into a string and saves
 * it with apply, and the getters read strings back, with getIntEnt parsing them.
 */
package com.welrolor.mommedowns.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent settings of the app. Every value is kept as text, so getEnt reads any key.
 */
public class Config {

    private static final String PREFS_NAME = "MomMeDowns";

    private final SharedPreferences mPrefs;

    public Config(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void set(String key, String value) {
        // apply writes to disk in the background; the new value can be read at once.
        mPrefs.edit().putString(key, value).apply();
    }

    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    public void set(String key, double value) {
        set(key, String.valueOf(value));
    }

    public String getEnt(String key) {
        // A missing key yields an empty string, never null.
        String value = mPrefs.getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * Falls back to defValue when the key is missing or holds non-integer text; a value saved
     * through set(key, 2.5) reads as "2.5" and gives defValue.
     */
    public int getIntEnt(String key, int defValue) {
        try {
            return Integer.parseInt(getEnt(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
