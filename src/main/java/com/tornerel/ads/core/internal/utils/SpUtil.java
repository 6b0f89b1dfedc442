/*
 * Reads and writes strings and longs in one private SharedPreferences file. It reaches that file
 * through the context AdCore stores in init, so init has to run before any of these calls.
 */
package com.tornerel.ads.core.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornerel.ads.core.api.TorneRelAds;

/**
 * The SDK's own SharedPreferences, in the default TorneRelAds context. Singleton.
 */
public class SpUtil {
    private final String prefsName = "shared_pref_adsdk";

    private static SpUtil instance;

    private SpUtil() {
    }

    public static SpUtil getDefault() {
        if (instance == null) {
            synchronized (SpUtil.class) {
                if (instance == null) {
                    instance = new SpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Looked up on each call rather than cached, so it always follows the context the current
     * default TorneRelAds holds.
     */
    private SharedPreferences getPreferences() {
        return TorneRelAds.getDefault().getContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as an empty string here and as 0 in getLong; AdCore.init relies on
        // this to spot a first launch.
        return getPreferences().getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background, so
        // a read right after sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    public void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }
}
