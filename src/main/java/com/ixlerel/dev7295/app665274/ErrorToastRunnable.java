/*
 * Runnable that removes dialog 3 from the player and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev7295.app665274;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    ErrorToastRunnable(Audioplayer_1586768427_8966f605d4 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1586768427_8966f605d4 player;
}
