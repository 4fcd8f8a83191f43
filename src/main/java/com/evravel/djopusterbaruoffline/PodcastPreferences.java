/*
 * Reads the podcast player choice from the app's default shared preferences.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast settings of the Settings screen.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * Falls back to STREAM when nothing is stored. A stored name that is not a PlayerType makes
     * valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
