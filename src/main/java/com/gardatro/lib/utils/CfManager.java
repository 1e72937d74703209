package com.gardatro.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple settings kept in the app's SharedPreferences. init(Context) must run first, at start.
 */
public class CfManager {
    private static final String PREFS_NAME = "cf_prefs";
    private static CfManager instance;
    private final SharedPreferences prefs;

    private CfManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CfManager(context);
        }
    }

    public static CfManager getInstance() {
        return instance;
    }

    public boolean getPrefValue(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setPrefValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getPrefValue(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setPrefValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
