/*
 * Reads settings from the app's default SharedPreferences.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the app's preferences; STREAM until one is set. */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must exactly name a PlayerType constant; valueOf throws
        // IllegalArgumentException for anything else.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
