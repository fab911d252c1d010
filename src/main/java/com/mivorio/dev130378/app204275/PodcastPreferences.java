package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The podcast and audio settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    public static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored PlaybackMode name, STREAM when none or an unknown one is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}
