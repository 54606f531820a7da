package com.lorriria.khitabejuma;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences across starts. An unset key reads as null.
 */
public class Config {

    private static final String PREFS_NAME = "config";
    private SharedPreferences prefs;

    public Config(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getLocal(String key) {
        return prefs.getString(key, null);
    }

    public void setLocal(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
