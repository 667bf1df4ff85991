/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {}

  /**
   * valueOf throws IllegalArgumentException if the stored string names no PlayerType constant.
   */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
