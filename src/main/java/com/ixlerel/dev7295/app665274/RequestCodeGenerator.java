/*
 * Gives each caller a distinct int across all threads of the process, counting up from 101.
 */
package com.ixlerel.dev7295.app665274;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
public final class RequestCodeGenerator {
  private static final AtomicInteger lastCode = new AtomicInteger(100);

  private RequestCodeGenerator() {}

  public static int next() {
    // The first call returns 101, the next 102.
    return lastCode.incrementAndGet();
  }
}
