package com.ixlerel.dev7295.app665274;

import android.widget.Toast;

final class Audioplayer_1586768460_12b4dfabf6$19 implements Runnable {
    final Audioplayer_1586768427_8966f605d4 this$0;

    Audioplayer_1586768460_12b4dfabf6$19(Audioplayer_1586768427_8966f605d4 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        // Drops the loading dialog and tells the user the track info could not be fetched.
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
