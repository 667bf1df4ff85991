/*
 * Turns milliseconds into whole minutes and zero-padded seconds, e.g. 125999 gives "2:05".
 */
package com.ixlerel.dev7295.app665274;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormatter {
  private TimeFormatter() {}

  public static String format(int millis) {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
