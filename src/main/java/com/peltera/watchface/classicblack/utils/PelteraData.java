/*
 * Wraps one private SharedPreferences file chosen by name, with typed reads that fall back to the
 * given default. WeatherService stores its results here, and Utils.timeToCheck reads a stored time
 * back.
 */
package com.peltera.watchface.classicblack.utils;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The app's value store: the values the services collect (weather), under the given name.
 */
public class PelteraData {
    private final SharedPreferences data;
    private final String key;

    public PelteraData(Context context, String name, String key) {
        data = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.key = key;
    }

    public int getInt(String name, int defaultValue) {
        return data.getInt(name, defaultValue);
    }

    public void putInt(String name, int value) {
        // commit writes synchronously on the caller's thread, so a read made right after the put
        // sees the new value.
        data.edit().putInt(name, value).commit();
    }

    public long getLong(String name, long defaultValue) {
        return data.getLong(name, defaultValue);
    }

    public void putLong(String name, long value) {
        data.edit().putLong(name, value).commit();
    }
}
