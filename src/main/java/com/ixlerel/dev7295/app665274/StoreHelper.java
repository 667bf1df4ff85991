/*
 * Static helpers that tell the device maker from Build.MANUFACTURER, take an app id out of a store
 * sublink, turn it into a Huawei store link, and open a store page with a web fallback.
 */
package com.ixlerel.dev7295.app665274;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, the app id of a sublink, and opening a store page.
 */
public final class StoreHelper {
  private StoreHelper() {}

  public static boolean isAmazonDevice() {
    // The match is exact and case-sensitive, like the Huawei check below.
    return "Amazon".equals(Build.MANUFACTURER);
  }

  public static boolean isHuaweiDevice() {
    return "HUAWEI".equals(Build.MANUFACTURER);
  }

  /** The id of a "details?id=..." sublink, up to any '&'; "" for any other sublink. */
  public static String extractAppId(String sublink) {
    // Worked cases: "details?id=com.x&hl=en" gives "com.x", and "details?id=" gives "". The
    // sublink must not be null.
    String prefix = "details?id=";
    if (!sublink.startsWith(prefix)) {
      return "";
    }
    String id = sublink.substring(prefix.length());
    int end = id.indexOf('&');
    return end < 0 ? id : id.substring(0, end);
  }

  public static String getHuaweiLink(Context context, String sublink) {
    String id = extractAppId(sublink);
    // With no id the result is "" rather than a link that ends at "id=".
    return id.length() > 0 ? "appmarket://details?id=" + id : "";
  }

  /** Opens the store's own link, or the web link when no app handles it. */
  public static void openMarketLink(Context context, String marketUri, String webUrl) {
    try {
      // If no app handles the web URL either, that second ActivityNotFoundException reaches the
      // caller.
      context.startActivity(viewIntent(marketUri));
    } catch (ActivityNotFoundException e) {
      context.startActivity(viewIntent(webUrl));
    }
  }

  private static Intent viewIntent(String uri) {
    // The context may be the application's, which needs a new task to start an activity.
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
