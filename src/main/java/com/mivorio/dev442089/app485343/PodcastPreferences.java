/*
 * Reads the chosen player type from the app's default shared preferences, under a single key.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    /**
     * The stored name must be a PlayerType constant; nothing stored means STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf is case-sensitive and throws IllegalArgumentException for a stored name matching
        // no constant, so whatever writes this key must store an exact name().
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
