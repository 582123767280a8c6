package com.galtenor.kxqp.dialog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes values into the SharedPreferences of the given name.
 */
public class PrefsHelper {

    private final SharedPreferences preferences;

    private PrefsHelper(Context context, String name) {
        // Holds the application context, so the helper never keeps an activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context, String name) {
        // Each call makes a new helper. The platform shares one SharedPreferences object per name.
        return new PrefsHelper(context, name);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background; the new value can be read back straight away.
        preferences.edit().putBoolean(key, value).apply();
    }
}
