/*
 * Checks the per-track context menu actions of the player screen: setting a track as ringtone,
 * notification or alarm sound, and sharing it. Each action is picked as a RoboMenuItem whose group
 * chooses the action and whose id gives the track's position. As the toasts bear out, group 1 is
 * ringtone, 2 notification, 3 alarm and 4 share.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.common.io.ByteStreams;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  // The sample playlist: 0 to 2 are assets, 3 is a remote file, 4 a live stream.
  private Audioplayer_1586768427_8966f605d4 activity;

  @Before
  public void setUp() {
    activity = Host.start().get();
  }

  private void select(int group, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  @Test
  public void setsTrackAsNotificationSound() throws Exception {
    Host.allowSounds();
    select(2, 0);
    Host.run();

    // After the copy, the default notification sound points at content whose bytes equal the
    // tone_a.ogg asset, track 0.
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
    assertNotNull(sound);
    try (InputStream copy = activity.getContentResolver().openInputStream(sound);
         InputStream asset = activity.getAssets().open("Audioplayer_1586768427_8966f605d4/tone_a.ogg")) {
      assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(copy));
    }
  }

  @Test
  public void refusalsShowToastAndStartNothing() {
    // Permission is granted but external storage is left unmounted, so the notification request is
    // refused with a toast.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    select(2, 0);
    assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With storage now mounted, position 4, the live stream, is still refused as an alarm sound.
    select(3, 4);
    assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());

    // Position 99 lies past the end of the list.
    select(2, 99);
    assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

    // A phone type of NONE makes the ringtone request fail whatever the track.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals("This device cannot make calls, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());

    // None of the refusals started a service.
    assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
  }

  @Test
  public void deniedStoragePermissionStartsNothing() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    select(2, 0);
    // Storage is mounted but the permission is not granted, so the activity asks for it with
    // request code 2; denying it must leave no service started.
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
    assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
  }

  @Test
  public void sharesRemoteAndAssetItems() {
    // The remote track's share text ends with its URL, while the asset track's text has only its
    // title.
    select(4, 3);
    assertEquals("Listening to Remote Track http://127.0.0.1:18765/track.ogg",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    select(4, 0);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
  }
}
