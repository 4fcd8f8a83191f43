/*
 * Reads both switches from the application's default shared preferences on every call, so a change
 * made in Settings applies at once.
 */
package com.evravel.djopusterbaruoffline;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache settings of the Settings screen.
 */
public final class CachePreferences {
    static final String CACHE_ENABLED = "audio_cache_enabled";
    static final String PRELOAD_ENABLED = "audio_cache_preload";

    private CachePreferences() {
    }

    /** Whether tracks may be downloaded and kept; on until the user turns it off. */
    public static boolean isCacheEnabled() {
        return preferences().getBoolean(CACHE_ENABLED, true);
    }

    /** Whether the tracks of a playlist are downloaded ahead of playing; off by default. */
    public static boolean isPreloadEnabled() {
        // Preload is off whenever caching is off, whatever its own stored value says.
        return isCacheEnabled() && preferences().getBoolean(PRELOAD_ENABLED, false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext());
    }
}
