/*
 * When run, closes the player's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixlerel.dev7295.app665274;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1586768427_8966f605d4 player;

    TrackInfoErrorRunnable(Audioplayer_1586768427_8966f605d4 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
