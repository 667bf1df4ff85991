package com.ixlerel.dev7295.app665274;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, so the
 * screen's ad area stays empty.
 */
public final class Ads {
  private Ads() {}

  public static void loadContentAd(Activity activity, LinearLayout layout) {
  }

  public static void refresh() {
  }
}
