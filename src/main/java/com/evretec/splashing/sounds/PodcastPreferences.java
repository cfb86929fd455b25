/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.evretec.splashing.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's audio preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
