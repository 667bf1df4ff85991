/*
 * Covers small features, one per test: the rate-app menu link and its fallbacks, the Glide module
 * from the manifest, the column grid's span count in both orientations, and the wrapping checkbox
 * preference title. Links are checked through the intent the shadow application records as
 * started, or through the toast shown when none is started.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {

  @Test
  public void rateAppItemOpensTheMarketLink() {
    Activity activity = Host.start().get();
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate_app)));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("market://details?id=com.ixlerel.dev7295.app665274", started.getDataString());
  }

  @Test
  public void marketLinkFallsBackToTheWebLinkWhenNothingHandlesIt() {
    Application app = RuntimeEnvironment.getApplication();
    // With activity checking on, starting an intent that nothing resolves fails, so only the web
    // link registered below can open.
    shadowOf(app).checkActivities(true);
    Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.ixlerel.dev7295.app665274");
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
    // The market link has no handler, so runIntent must fall back to the play.google.com web link.
    new Googleplay_1586768510_97ddedc270().runIntent(app);
    assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
  }

  @Test
  public void amazonLinkWithoutAnAppIdShowsAToast() {
    // Makes the device report Amazon as its maker; Robolectric resets this before the next test.
    ShadowBuild.setManufacturer("Amazon");
    Context developerLink = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public Context getApplicationContext() {
        return this;
      }

      @Override
      public Resources getResources() {
        Resources res = super.getResources();
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
          @Override
          public String getString(int id) {
            // Only the sublink string changes, to a developer page link that carries no app id;
            // every other id reads as usual.
            return id == R.string.Googleplay_1586768510_97ddedc270_sublink ? "developer?id=Someone" : super.getString(id);
          }
        };
      }
    };
    new Googleplay_1586768510_97ddedc270().runIntent(developerLink);
    // A toast, with no started activity, is all that such a link produces.
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_market_link),
        ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void glideAppliesTheManifestModule() {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // Reads Glide's private decodeFormat field by reflection to see the format the manifest module
    // applied.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
  }

  @Test
  @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
  public void landscapeGridTakesTheColumnsClosestToAPortraitColumn() {
    // Given 2 columns, the expected 4 fits the rule in the test name: a portrait column is 1080 /
    // 2 = 540 dp wide, and 1920 / 4 = 480 dp lies closer to it than 1920 / 3 = 640 dp.
    assertEquals(4, laidOutSpanCount());
  }

  @Test
  @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
  public void portraitGridKeepsItsColumns() {
    // Portrait keeps the 2 columns the manager was built with.
    assertEquals(2, laidOutSpanCount());
  }

  private static int laidOutSpanCount() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView list = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    list.setLayoutManager(manager);
    activity.setContentView(list);
    // Idling the main looper lets the pending layout run before the count is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Attached anew, the grid counts from its given columns again.
    activity.setContentView(new View(activity));
    activity.setContentView(list);
    shadowOf(Looper.getMainLooper()).idle();
    // Read after the second attach, so a count that grew on each attach would show here as more
    // than the expected value.
    return manager.getSpanCount();
  }

  @Test
  public void checkboxPreferenceTitleWraps() {
    Context context = RuntimeEnvironment.getApplication();
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A checkbox title long enough to need a second line on a phone screen");
    View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
    TextView title = view.findViewById(android.R.id.title);
    // The inflated layout starts as a single line; binding must lift that so a long title wraps.
    assertTrue(title.isSingleLine());
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
    assertFalse(title.isSingleLine());
  }
}
