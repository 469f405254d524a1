/*
 * Reads the stored player choice from the default shared preferences; only static helpers, never
 * instantiated.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the default preferences, STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that is no PlayerType name,
        // so the value must be stored with name().
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
