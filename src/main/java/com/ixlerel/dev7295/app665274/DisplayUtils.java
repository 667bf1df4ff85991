/*
 * Stateless helpers that read colours and resource ids from a context's theme and derive colours
 * for drawing on them.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme colours and screen facts.
 */
public final class DisplayUtils {
  private DisplayUtils() {}

  public static int getColorFromAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    // Raw data of the resolved attribute, which is the colour itself for a colour attribute; an
    // unresolved attribute leaves 0.
    return value.data;
  }

  public static int getResourceIdFromAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static int getPrimaryColorFromStyle(Context context, int style) {
    TypedArray a = context.obtainStyledAttributes(style, new int[] { R.attr.colorPrimary });
    // Black is the fallback when the style has no colorPrimary; recycle() hands the array back, so
    // the colour must be read first.
    int color = a.getColor(0, Color.BLACK);
    a.recycle();
    return color;
  }

  /** Black on light colours, white on dark ones. */
  public static int getContrastColor(int color) {
    // Weighted channel sum scaled to 0..1: grey 0x808080 gives 128/255 ≈ 0.502, just over the
    // cutoff, so it gets black.
    double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return luminance > 0.5 ? Color.BLACK : Color.WHITE;
  }

  /** The tint halfway between the background and the primary tint, for inactive icons. */
  public static int getSecondaryColor(int background, int tint) {
    // Each channel is the integer average, so a white background with a black tint gives 127 per
    // channel; alpha is dropped because Color.rgb is opaque.
    return Color.rgb((Color.red(background) + Color.red(tint)) / 2, (Color.green(background) + Color.green(tint)) / 2,
        (Color.blue(background) + Color.blue(tint)) / 2);
  }

  public static boolean isLandscape(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /** The screen's width when held upright: the shorter side. */
  public static int getPortraitWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The minimum is the same whichever way the device is held.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
