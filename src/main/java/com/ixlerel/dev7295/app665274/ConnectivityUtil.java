/*
 * Static helpers that fetch the ConnectivityManager through AudioApp's context on every call, so
 * each answer reflects the network at that moment; isAvailable() is only an alias.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read through the application context.
 */
final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which reads as unavailable.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        return isNetworkAvailable();
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}
