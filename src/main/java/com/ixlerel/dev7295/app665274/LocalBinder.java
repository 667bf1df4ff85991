/*
 * Clients reach the service through serviceRef.get(), which gives null once the service has been
 * collected, so each use must check for it.
 */
package com.ixlerel.dev7295.app665274;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients; it holds the service weakly.
 */
public class LocalBinder<S extends Service> extends Binder {
  public final WeakReference<S> serviceRef;

  public LocalBinder(S service) {
    serviceRef = new WeakReference<S>(service);
  }
}
