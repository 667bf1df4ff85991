/*
 * Opens the track info dialog for rows of the player screen and reads its fields. Asset tracks
 * show tags supplied through Host.describeTags, or else their title and description. For the live
 * stream at position 4, a status page is fetched from a local server at /7.html and parsed into a
 * status block. A URI whose fetch failed or whose page did not parse is kept as lastBadUri and not
 * requested again, which Host.requests counts.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** "Track info" from a row's context menu: tags of asset tracks, and a live stream's server status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Position of the live stream in the sample list; LIVE_URI is that stream's address on the local
   * server.
   */
  private static final int LIVE_STREAM = 4;
  private static final String LIVE_URI = "http://127.0.0.1:18765/live";

  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void assetTracksShowTheirOwnTagsOrTitleAndDescriptionOnlyOnOneScreen() throws Exception {
    // Tags are supplied for tone_a.ogg only, so track 2 has none.
    Host.describeTags("tone_a.ogg", "The Tones", "Test Signals", "2020");
    Audioplayer_1586768427_8966f605d4 activity = Host.start().get();

    View view = showTrackInfo(activity, 0);

    assertEquals("Tone A", text(view, R.id.title_text));
    assertEquals("The Tones", text(view, R.id.artist_text));
    assertEquals("Test Signals", text(view, R.id.album_text));
    assertEquals("2020", text(view, R.id.year_text));
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());

    // A second request on the same screen, for a track with no tags.
    view = showTrackInfo(activity, 2);

    assertEquals("Tone C", text(view, R.id.title_text));
    assertEquals("A high tone with no tags, played from the app's assets.", text(view, R.id.description_text));
    // Fields filled for track 0 must be hidden again for a track without tags.
    for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
      assertEquals(View.GONE, view.findViewById(id).getVisibility());
    }
  }

  @Test
  public void liveStreamShowsItsServerStatus() throws Exception {
    // By the assertions below, the comma-separated fields map to 12 current listeners, 1 online,
    // 20 peak, 100 maximum, 9 unique, 128 kbps and the song title.
    serveStatusPage("<html><body>12,1,20,100,9,128,Some Song</body></html>");
    Audioplayer_1586768427_8966f605d4 activity = Host.start().get();

    View view = showTrackInfo(activity, LIVE_STREAM);

    // The song title is appended under the stream's title after a blank line.
    assertEquals("Live Stream\n\nSome Song", text(view, R.id.title_text));
    assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 20\n"
        + "Maximum listeners: 100\nBitrate: 128 kbps", text(view, R.id.shoutcast_text));
  }

  @Test
  public void unreachableServerIsNotAskedAgain() throws Exception {
    Audioplayer_1586768427_8966f605d4 activity = Host.start().get();

    // No server is running, so the fetch fails and the URI is remembered as bad.
    View view = showTrackInfo(activity, LIVE_STREAM);
    assertEquals("Live Stream", text(view, R.id.title_text));
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals(LIVE_URI, activity.lastBadUri);

    serveStatusPage("<html><body>12,1,20,100,9,128,Some Song</body></html>");
    view = showTrackInfo(activity, LIVE_STREAM);
    assertEquals("Live Stream", text(view, R.id.title_text));
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    // Zero requests reached the new server, because the remembered URI was not fetched.
    assertEquals(0, Host.requests.get());
  }

  @Test
  public void pageOfAnotherFormatIsNotAskedAgain() throws Exception {
    serveStatusPage("<html><body>Welcome</body></html>");
    Audioplayer_1586768427_8966f605d4 activity = Host.start().get();

    View view = showTrackInfo(activity, LIVE_STREAM);
    assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    // The page was fetched but is not in the expected format, so it too is remembered as bad.
    assertEquals(LIVE_URI, activity.lastBadUri);

    view = showTrackInfo(activity, LIVE_STREAM);
    assertEquals("Live Stream", text(view, R.id.title_text));
    assertEquals("A live stream from the local audio host.", text(view, R.id.description_text));
    // Only the first dialog made a request.
    assertEquals(1, Host.requests.get());
  }

  /** Picks "Track info" on a row's context menu and returns the info dialog's view once it shows. */
  private static View showTrackInfo(Audioplayer_1586768427_8966f605d4 activity, int position)
      throws InterruptedException {
    RoboMenuItem item = new RoboMenuItem(position);
    // Group 6 is the Track info action, and the item id gives the row position.
    item.setGroupId(6);
    assertTrue(activity.onContextItemSelected(item));
    // The lookup runs on a background thread; its result reaches the main looper.
    for (int i = 0; i < 500 && !activity.showingTrackInfo; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View view = dialog.findViewById(R.id.scrollview);
    // OK closes it, so the next request waits for its own dialog.
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  private static String text(View view, int id) {
    TextView textView = (TextView) view.findViewById(id);
    // Asserts visibility first, so reading a hidden field fails the test instead of returning its
    // old text.
    assertEquals(View.VISIBLE, textView.getVisibility());
    return textView.getText().toString();
  }

  private void serveStatusPage(String page) throws IOException {
    server = Host.serve("/7.html", 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
  }
}
