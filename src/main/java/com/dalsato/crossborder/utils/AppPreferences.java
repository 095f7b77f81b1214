/*
 * Wraps one private SharedPreferences file for string and int values. Writes use apply, so a new
 * value can be read from memory at once while the disk write finishes in the background.
 */
package com.dalsato.crossborder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences of the given name.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Zero when nothing is stored under the key.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
