/*
 * Subclasses supply the layout, title, parent class names and flags through the abstract hooks,
 * and this base reads them at fixed points: layout and bar title in onCreate, bar colours in
 * onPostCreate, and the parent names again when Up is pressed. ParentChecker and
 * onOptionsItemSelected apply the same rule to the parent names array, so a screen never counts
 * itself as its own parent.
 */
package com.ixlerel.dev7295.app665274;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the layout through the setContentView() hook, titles the
 * action bar, reports the bar's colours through onToolbarSwatchReady and goes Up to a parent
 * screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  public static class ParentChecker {
    /** A parent is reachable when the activity names a parent class other than its own. */
    public boolean isReachable(Activity activity, String style) {
      // The activity must be an AndromoActivity, as it is cast to read its names. Example: names
      // {"a.Main", "a.Detail"} checked from a.Detail give true at "a.Main"; an empty array, or one
      // holding only the activity's own class, gives false.
      for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
        if (!name.equals(activity.getClass().getName())) {
          return true;
        }
      }
      return false;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void setContentView();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout hook runs before the bar is fetched, so a bar set up while the content is built
    // is the one that gets titled.
    setContentView();
    ActionBar bar = getSupportActionBar();
    // With no bar, or with the toolbar flag off, the title and the Up arrow are left alone.
    if (bar != null && isToolbarEnabled()) {
      bar.setTitle(getActivityTitleForAnalytics());
      bar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /** The bar's colours are handed on once the screen's own onCreate has built its views. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled()) {
      int bg_color = DisplayUtils.getColorFromAttr(this, R.attr.colorPrimary);
      onToolbarSwatchReady(bg_color, DisplayUtils.getContrastColor(bg_color));
    }
  }

  protected void setToolbarTitle(int titleRes) {
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.setTitle(titleRes);
    }
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int bg_color, int text_color) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up opens the first parent name that isn't this screen's own class, with CLEAR_TOP so the
    // activities above a copy already in the task are closed, then finishes this screen; when
    // every name is its own class it falls through.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      for (String name : getParentClassNamesArray()) {
        if (!name.equals(getClass().getName())) {
          startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          finish();
          return true;
        }
      }
    }
    // The rate item hands the work to Googleplay_1586768510_97ddedc270 and consumes the event.
    if (item.getItemId() == R.id.rate_app) {
      new Googleplay_1586768510_97ddedc270().runIntent(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
