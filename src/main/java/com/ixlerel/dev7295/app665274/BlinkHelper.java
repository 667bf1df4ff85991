/*
 * One tick Runnable calls blink and then re-posts itself; start() and stop() both remove it first,
 * so only one cycle is ever queued and a second start() restarts the timing.
 */
package com.ixlerel.dev7295.app665274;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable on the main thread every half second between start() and stop().
 */
public class BlinkHelper {
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  public BlinkHelper(final Runnable blink) {
    tick = new Runnable() {
      @Override
      public void run() {
        blink.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  public void start() {
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
