/*
 * Broadcast receiver with an empty onReceive; a broadcast routed here finishes with no effect.
 */
package com.ixlerel.dev7295.app665274;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        // received intents are ignored
    }
}
