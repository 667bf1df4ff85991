/*
 * Checks the player screen against the real AudioService under Robolectric. setUp describes the
 * playlist's three local tones to the shadow MediaPlayer and starts the screen through Host, and
 * every click or tap is followed by Host.run, so the started services act before the asserts. A
 * track's end is simulated by moving the main looper's clock past the tone's length. The tests
 * cover the controls, the repeat and shuffle rules on the service's Playlist, loading a playlist
 * from a play intent, and how a player error reaches the title.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playback from the screen's own controls, and the rules AudioService follows at a track's end. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Replaced in setUp for each test; the shuffle test swaps in a new screen after restarting.
   */
  private ActivityController<Audioplayer_1586768427_8966f605d4> controller;
  private Audioplayer_1586768427_8966f605d4 activity;

  @Before
  public void setUp() throws Exception {
    // Durations are in ms. Tones A and B at 2500 show as "0:02" because partial seconds are
    // dropped, and all three end inside finishTrack's 2600 ms.
    Host.describeMedia("tone_a.ogg", 2500);
    Host.describeMedia("tone_b.ogg", 2500);
    Host.describeMedia("tone_c.ogg", 2000);
    controller = Host.start();
    activity = controller.get();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    Host.run();
  }

  private void finishTrack() {
    // 2600 ms is past the longest described tone (2500), so the shadow player completes the
    // current track.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    Host.run();
  }

  @Test
  public void playPauseResumeStopFromTheControls() {
    click(R.id.play);
    // The title is used as the failure message, so a failure shows what the screen displayed.
    assertEquals(text(R.id.track_title), AudioService.State.Playing, Host.audioService.getState());
    assertEquals("Tone A", text(R.id.track_title));
    assertEquals("0:02", text(R.id.time_total));

    click(R.id.pause);
    assertTrue(Host.audioService.isPaused());
    click(R.id.play);
    assertTrue(Host.audioService.isPlaying());
    // Resuming keeps the first track current rather than moving on.
    assertEquals(0, Host.audioService.getPlaylist().getCurrentIndex());

    click(R.id.next);
    assertEquals("Tone B", Host.audioService.getCurrentItem().title);
    // Stop is an options-menu item, not a view, so it is selected directly and then run.
    activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
    Host.run();
    assertTrue(Host.audioService.isStopped());
    assertEquals("No track", text(R.id.track_title));
  }

  @Test
  public void trackEndFollowsRepeatMode() {
    // Tapping row 0 plays Tone A, and its end then moves on according to the repeat mode.
    activity.onTrackClick(0);
    Host.run();
    finishTrack(); // OFF: the next track plays
    assertEquals("Tone B", Host.audioService.getCurrentItem().title);
    assertTrue(Host.audioService.isPlaying());

    click(R.id.indicator_repeat); // ONE_TRACK: the same track again
    finishTrack();
    assertEquals("Tone B", Host.audioService.getCurrentItem().title);
    assertTrue(Host.audioService.isPlaying());

    click(R.id.indicator_repeat); // ALL_TRACKS: the last wraps to the first, both ways
    Playlist playlist = Host.audioService.getPlaylist();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    // From here the index moves are called on the Playlist directly; AUTOMATIC is the kind of move
    // a track end makes.
    playlist.setCurrentIndex(playlist.size() - 1);
    assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.moveToPrevious());
    assertEquals(playlist.size() - 1, playlist.getCurrentIndex());

    click(R.id.indicator_repeat); // OFF: no track after the last or before the first
    // moveToNext returns false and leaves the index where it was when there is nothing to move to.
    assertFalse(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertFalse(playlist.moveToPrevious());
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleVisitsEveryTrackOnceStartingWithTheCurrentOrTappedOne() {
    // Shuffle is turned on during the first track, and the walk then starts from that current
    // track.
    click(R.id.indicator_shuffle);
    assertVisitsEveryTrackOnce(Host.audioService.getPlaylist());

    // Started again, the screen assigns the saved mode to the list it loads; then a row is tapped.
    controller.pause().stop().destroy();
    // Run after destroy, so the services finish whatever the closing screen started before the new
    // screen and services come up.
    Host.run();
    activity = Host.start().get();
    // Row 2 is Tone C; the walk below shows the shuffled order starts from the tapped track and
    // still reaches all three.
    activity.onTrackClick(2);
    Host.run();
    Playlist playlist = Host.audioService.getPlaylist();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertEquals("Tone C", Host.audioService.getCurrentItem().title);
    assertVisitsEveryTrackOnce(playlist);
  }

  /**
   * Walks MANUAL moves until moveToNext returns false. A repeated index fails the add and a short
   * walk fails the size check, so three tracks need exactly two moves.
   */
  private static void assertVisitsEveryTrackOnce(Playlist playlist) {
    Set<Integer> seen = new HashSet<Integer>();
    seen.add(playlist.getCurrentIndex());
    while (playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
      assertTrue(seen.add(playlist.getCurrentIndex()));
    }
    assertEquals(playlist.size(), seen.size());
  }

  @Test
  public void playIntentForAnotherPlaylistLoadsItFirst() {
    // The start saved the expanded playlist; a finished download's autoplay intent names it.
    String id = Host.audioService.getPlaylist().id;
    // Clearing the service's playlist means the play intent below must bring in its own.
    AudioService.setPlaylist(null);
    Intent load = Audioplayer_1586768427_8966f605d4_PlaylistManager.createLoadIntent(activity, "Audioplayer_1586768427_8966f605d4_playlist.json");
    // The intent carries index 1, the saved playlist's id, the manager prefix and a PendingIntent
    // that loads the playlist file. The service is expected to load that playlist first and then
    // play Tone B.
    activity.startService(new Intent(Host.audioService.getPlayAction(), null, activity, AudioService.class)
        .putExtra("com.ixlerel.dev7295.app665274.extra.TRACK_INDEX", 1)
        .putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_ID", id)
        .putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586768427_8966f605d4_PlaylistManager.getPrefix())
        .putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0)));
    Host.run();
    assertEquals(id, Host.audioService.getPlaylist().id);
    assertEquals("Tone B", Host.audioService.getCurrentItem().title);
    assertTrue(Host.audioService.isPlaying());
  }

  @Test
  public void playerErrorIsShownAsTheTitle() {
    activity.onTrackClick(3); // the remote track, which no media info describes
    Host.run();
    assertTrue(Host.audioService.isStopped());
    // The title must show some error text, not the track's own title.
    assertTrue(text(R.id.track_title).length() > 0);
    assertFalse(text(R.id.track_title).equals("Remote Track"));
  }
}
