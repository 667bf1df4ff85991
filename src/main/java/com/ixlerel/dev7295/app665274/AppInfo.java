/*
 * Gives the app's display name in two steps: resolveId reads the label resource id, and getName
 * resolves that id or, for 0, loads the plain label through the package manager.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;

/**
 * The application's name, from the label of its manifest.
 */
public final class AppInfo {
  private AppInfo() {}

  /** The string resource id of the application label, or 0 when the label is plain text. */
  public static int resolveId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getName(Context context, int id) {
    return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
