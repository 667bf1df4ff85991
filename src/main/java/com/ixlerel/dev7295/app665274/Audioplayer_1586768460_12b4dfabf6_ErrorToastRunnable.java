/*
 * Bound to one player activity, which is both the owner of the removed dialog and the toast's
 * Context; creating a Toast needs a Looper thread, such as the main one.
 */
package com.ixlerel.dev7295.app665274;

import android.widget.Toast;

final class Audioplayer_1586768460_12b4dfabf6_ErrorToastRunnable implements Runnable {
    final Audioplayer_1586768427_8966f605d4 player;

    Audioplayer_1586768460_12b4dfabf6_ErrorToastRunnable(Audioplayer_1586768427_8966f605d4 activity) {
        player = activity;
    }

    @Override
    public final void run() {
        // Drops the loading dialog and tells the user the track info could not be fetched.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
