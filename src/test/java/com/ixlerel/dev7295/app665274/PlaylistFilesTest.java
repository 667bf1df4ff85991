/*
 * Runs the playlist managers of three players through their intents and checks what they broadcast
 * and what the player's list then shows. A local HTTP server serves the M3U list, listen records
 * each manager broadcast into received as "ACTION STATUS", and titles reads the rows the recycler
 * lays out. The sample arrays give six entries, with a list entry at index 5. Expanding it against
 * LIST swaps that entry for its two served tracks, so an expanded list has 6 - 1 + 2 = 7 rows.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Playlist files: expanding the served M3U list, loading the saved file fresh, stale or missing, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
  /**
   * prefix(ID) gives this player's intent actions, and FILE is the name its saved playlist takes,
   * "Audioplayer_" + ID + "_playlist.json".
   */
  private static final String ID = "1586768427_8966f605d4";
  private static final String FILE = "Audioplayer_1586768427_8966f605d4_playlist.json";
  /**
   * Two entries: the one with duration 12 must become a REMOTE item and the one with -1 a
   * LIVE_STREAM item, at indexes 5 and 6 once expanded.
   */
  private static final String LIST = "#EXTM3U\n#EXTINF:12,Served Track\nhttp://127.0.0.1:18765/track.ogg\n"
      + "#EXTINF:-1,Served Live\nhttp://127.0.0.1:18765/live\n";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds one "ACTION STATUS" string per broadcast in arrival order; tests clear it before a start
   * they check on its own.
   */
  private final List<String> received = new ArrayList<String>();
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void expandsTheServedListThenLoadsTheSavedFileFresh() throws Exception {
    serve(200, LIST);
    listen(ID);
    ActivityController<Audioplayer_1586768427_8966f605d4> first = Host.start();
    // Nothing is saved yet, so the first load reports NOT_FOUND before the list is expanded.
    assertTrue(received.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
    assertEquals("Served Track", titles(first).get(5));
    assertEquals(7, titles(first).size());
    assertTrue(app.getFileStreamPath(FILE).exists());
    Playlist expanded = Audioplayer_1586768427_8966f605d4_PlaylistManager.getCurrentPlaylist();
    assertEquals(AudioItem.Source.REMOTE, expanded.getItem(5).source);
    assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(6).source);

    // The refresh item spins while the list expands again.
    MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
    first.get().onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.run();
    assertFalse(refresh.isActionViewExpanded());

    // Without the server, the next start shows the saved file.
    server.stop(0);
    // Cleared so stopServer does not stop it a second time.
    server = null;
    first.pause().stop().destroy();
    Host.run();
    received.clear();
    List<String> titles = titles(Host.start());
    assertEquals(7, titles.size());
    assertEquals("Served Live", titles.get(6));
    // The file just written counts as fresh, so its seven saved rows show even though the list can
    // no longer be fetched.
    assertTrue(received.contains("PLAYLIST_LOADED FRESH"));
  }

  @Test
  public void aStaleFileIsExpandedAnewAndAMissingOrBrokenListKeepsItsEntry() throws Exception {
    save(FILE);
    File file = app.getFileStreamPath(FILE);
    // Backdating by 2 * 86400000 ms, two days, makes the saved file stale; setLastModified returns
    // false when the change is refused.
    assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
    // A 404 leaves the list unfetched, so neither the stale file nor an expansion replaces the
    // entry at index 5.
    serve(404, "Not found");
    listen(ID);
    assertEquals("Audio Host List", titles(Host.start()).get(5));
    assertTrue(received.contains("PLAYLIST_NOT_LOADED STALE"));
    assertEquals(AudioItem.Source.PLAYLIST, Audioplayer_1586768427_8966f605d4_PlaylistManager.getCurrentPlaylist().getItem(5).source);

    file.delete();
    // Stopped first so the field holds only the new server, which answers with HTML that is not an
    // M3U list.
    server.stop(0);
    serve(200, "<html><body>garbage</body></html>");
    received.clear();
    List<String> titles = titles(Host.start());
    assertEquals(6, titles.size());
    assertTrue(received.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
    assertEquals(AudioItem.Source.PLAYLIST, Audioplayer_1586768427_8966f605d4_PlaylistManager.getCurrentPlaylist().getItem(5).source);
  }

  @Test
  public void cancelStopsTheQueuedLoadAndExpansion() throws Exception {
    // Gives EXPAND a current playlist to work on, the same one saved to FILE for LOAD.
    Audioplayer_1586768427_8966f605d4_PlaylistManager.setCurrentPlaylist(save(FILE));
    listen(ID);
    String action = prefix(ID) + "action.";
    Audioplayer_1586768427_8966f605d4_PlaylistManager manager =
        Robolectric.buildIntentService(Audioplayer_1586768427_8966f605d4_PlaylistManager.class).create().get();
    // CANCEL arrives through onStartCommand, and the LOAD and EXPAND handed to onHandleIntent
    // afterwards must both see it and report their cancellation.
    manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
    manager.onHandleIntent(new Intent(action + "LOAD").putExtra(Audioplayer_1586768427_8966f605d4_PlaylistManager.EXTRA_FILENAME, FILE));
    manager.onHandleIntent(new Intent(action + "EXPAND"));
    // Idles the main looper so broadcasts posted to it reach the receivers before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ERROR CANCELLED_LOADING", received.get(0));
    assertEquals("ERROR CANCELLED_EXPANDING", received.get(1));
  }

  @Test
  public void theOtherManagersLoadTheirOwnSavedFilesAndHandTheExpandedListToTheService() throws Exception {
    save("Audioplayer_1586768402_6c561e6c2b_playlist.json");
    save("Audioplayer_1586768460_12b4dfabf6_playlist.json");
    listen("1586768402_6c561e6c2b");
    listen("1586768460_12b4dfabf6");
    // The two managers name their load-intent factory differently, buildLoadIntent and
    // newLoadIntent, and expose their list as getCurrentPlaylist and getLoadedPlaylist.
    Robolectric.buildIntentService(Audioplayer_1586768402_6c561e6c2b_PlaylistManager.class,
        Audioplayer_1586768402_6c561e6c2b_PlaylistManager.buildLoadIntent(app, "Audioplayer_1586768402_6c561e6c2b_playlist.json"))
        .create().handleIntent();
    Robolectric.buildIntentService(Audioplayer_1586768460_12b4dfabf6_PlaylistManager.class,
        Audioplayer_1586768460_12b4dfabf6_PlaylistManager.newLoadIntent(app, "Audioplayer_1586768460_12b4dfabf6_playlist.json"))
        .create().handleIntent();
    assertEquals(2, received.size());
    assertEquals("PLAYLIST_LOADED FRESH", received.get(0));
    assertEquals("PLAYLIST_LOADED FRESH", received.get(1));
    assertEquals(6, Audioplayer_1586768402_6c561e6c2b_PlaylistManager.getCurrentPlaylist().size());
    assertEquals(6, Audioplayer_1586768460_12b4dfabf6_PlaylistManager.getLoadedPlaylist().size());

    // Each expands its loaded list, and a service holding no playlist takes the expanded one.
    serve(200, LIST);
    // With no playlist held, the service takes the expanded one, which has 7 items as in the first
    // test.
    AudioService.setPlaylist(null);
    Robolectric.buildIntentService(Audioplayer_1586768402_6c561e6c2b_PlaylistManager.class, expand("1586768402_6c561e6c2b")).create().handleIntent();
    assertEquals(7, Robolectric.buildService(AudioService.class).get().getPlaylist().size());
    AudioService.setPlaylist(null);
    Robolectric.buildIntentService(Audioplayer_1586768460_12b4dfabf6_PlaylistManager.class, expand("1586768460_12b4dfabf6")).create().handleIntent();
    assertEquals(7, Robolectric.buildService(AudioService.class).get().getPlaylist().size());
  }

  /**
   * The action carries the given player's prefix, but the extra keys share one prefix with no
   * player id, and all four arrays are the 1586768427 player's sample arrays.
   */
  private static Intent expand(String id) {
    String extra = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.";
    return new Intent(prefix(id) + "action.EXPAND")
        .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_files)
        .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_titles)
        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_descriptions)
        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_types);
  }

  private void serve(int code, String body) throws IOException {
    server = Host.serve("/list.m3u", code, "audio/x-mpegurl", body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * For example, prefix(ID) is
   * "com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager."; actions
   * add "action." and broadcasts add "broadcast." before a name.
   */
  private static String prefix(String id) {
    return "com.ixlerel.dev7295.app665274.Audioplayer_" + id + ".PlaylistManager.";
  }

  /** Records each broadcast of a manager with its status: the extra, or else the stored one. */
  private void listen(String id) {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
      filter.addAction(prefix(id) + "broadcast." + name);
    }
    // An intent matches only if the filter holds all its categories, so broadcasts that carry the
    // default category still pass.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(Audioplayer_1586768427_8966f605d4_PlaylistManager.EXTRA_STATUS);
        // The fallback preferences are named by the prefix without its trailing dot and are read
        // under the key "STATUS".
        if (status == null) {
          status = app.getSharedPreferences(prefix(id).substring(0, prefix(id).length() - 1), Context.MODE_PRIVATE)
              .getString("STATUS", null);
        }
        // Keeps the action's last segment, so PLAYLIST_LOADED with FRESH is recorded as
        // "PLAYLIST_LOADED FRESH".
        received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + status);
      }
    }, filter);
  }

  /** Saves the sample arrays, unexpanded, as a playlist file. */
  private Playlist save(String fileName) throws IOException {
    // Built without expanding, so the list entry stays one PLAYLIST item and the file holds six
    // entries.
    Playlist playlist = new Playlist.PlaylistExpander(null, "Audioplayer_1586768427_8966f605d4/playlist_1")
        .fromResources(app, R.array.Audioplayer_1586768427_8966f605d4_track_files, R.array.Audioplayer_1586768427_8966f605d4_track_titles,
            R.array.Audioplayer_1586768427_8966f605d4_track_descriptions, R.array.Audioplayer_1586768427_8966f605d4_track_types)
        .build();
    new Playlist.PlaylistLoader(playlist).save(app, fileName);
    return playlist;
  }

  /** Lays the list out and returns the titles its rows show. */
  private static List<String> titles(ActivityController<Audioplayer_1586768427_8966f605d4> controller) {
    RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    // An exact 1080 by 4000 pixel size forces a layout. Only rows that fit become children, so the
    // titles cover the whole list only while every row fits.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 4000);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }
}
