/*
 * Keeps the application context in a static field set in onCreate; getContext returns null until
 * that has run.
 */
package com.ixlerel.dev7295.app665274;

import android.app.Application;
import android.content.Context;

/**
 * The application: it hands its context to the code that has none of its own.
 */
public class AudioApp extends Application {
  private static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }

  static Context getContext() {
    return context;
  }
}
