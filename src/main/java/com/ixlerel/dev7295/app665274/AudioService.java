/*
 * play builds one MediaPlayer per track and prepares it asynchronously, and onPrepared starts it;
 * at a track's end onCompletion advances the playlist or stops. The playlist is a static shared
 * with other code, and the service copies its state and repeat mode into it. Every change of
 * state, now-playing text, seek position or error goes out as a local broadcast. A PLAY for a
 * playlist that isn't loaded yet waits for the manager's PLAYLIST_LOADED broadcast before playing.
 */
package com.ixlerel.dev7295.app665274;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared playlist with a MediaPlayer: assets of the playlist's folder, remote URLs
 * (streamed), or the offline cache's copy of a remote track. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, bound for its state, and reporting it by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PREFIX = "com.ixlerel.dev7295.app665274.audio.action.";
  private static final String BROADCAST_PREFIX = "com.ixlerel.dev7295.app665274.broadcast.";
  private static final String EXTRA_PREFIX = "com.ixlerel.dev7295.app665274.extra.";
  /** The offline cache file the player screen selects. */
  private static final String CACHE_FILE = "audio_cache.dat";

  /**
   * Static, so it outlives service instances and can be set before the service starts.
   */
  private static Playlist playlist;

  /**
   * Read only in onPrepared while autoResume is on; 0 or less starts the track from the beginning.
   */
  public int resumePosition;
  private boolean autoResume;
  private State state = State.Stopped;
  private MediaPlayer player;
  private boolean streaming;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver playlistLoadedReceiver;

  public static void setPlaylist(Playlist p) {
    playlist = p;
  }

  /** A service that has no playlist yet takes the one that was expanded. */
  public static void onPlaylistExpanded(Playlist p) {
    if (playlist == null) {
      playlist = p;
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public String getPlayAction() {
    return ACTION_PREFIX + "PLAY";
  }

  public String getPauseAction() {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getStopAction() {
    return ACTION_PREFIX + "STOP";
  }

  public String getPreviousAction() {
    return ACTION_PREFIX + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION_PREFIX + "NEXT";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    // Actions are compared whole, and a null or unknown action does nothing; PAUSE acts only while
    // playing, so a pause during preparing is ignored.
    if (getPlayAction().equals(action)) {
      onPlay(intent);
    } else if (getPauseAction().equals(action)) {
      if (state == State.Playing) {
        player.pause();
        setState(State.Paused);
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null && playlist.moveToPrevious()) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      // NEXT moves with MANUAL, so the playlist may choose differently than it does at a track's
      // end.
      if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    // After the system kills the service, it is not recreated until a new start arrives.
    return START_NOT_STICKY;
  }

  /**
   * A PLAY naming another playlist first loads it with its load intent; the playlist manager hands
   * the loaded list to setPlaylist, and the index is played once it says so.
   */
  private void onPlay(Intent intent) {
    final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
    String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
    PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
    String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
    // Loading happens only when all three extras are present and the id differs from the current
    // playlist's; otherwise the current playlist is played.
    if (id != null && load != null && prefix != null && (playlist == null || !id.equals(playlist.id))) {
      // A newer request replaces an older wait, so only the last index is played.
      if (playlistLoadedReceiver != null) {
        broadcastManager.unregisterReceiver(playlistLoadedReceiver);
      }
      playlistLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent loaded) {
          // The receiver removes itself so that a later PLAYLIST_LOADED doesn't play again.
          broadcastManager.unregisterReceiver(this);
          playlistLoadedReceiver = null;
          play(index);
        }
      };
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
      try {
        load.send();
      } catch (PendingIntent.CanceledException e) {
        broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        playlistLoadedReceiver = null;
      }
      return;
    }
    // Resumes instead of restarting when paused, with no index or the current one, on the same
    // track. Example: paused on index 3, a PLAY for 3 resumes at the paused spot, while a PLAY for
    // 4 starts track 4 from the top.
    if (state == State.Paused && playlist != null
        && (index == -1 || index == playlist.getCurrentIndex()) && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
      player.start();
      setState(State.Playing);
    } else {
      play(index);
    }
  }

  private void play(int index) {
    if (playlist == null) {
      return;
    }
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getCurrentItem();
    if (item == null) {
      return;
    }
    // The old player is released before the new one is built, so only one player exists at a time.
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      // The offline copy wins over streaming, and streaming is set only when the remote URI itself
      // is used.
      String cached = getCachedPath(item);
      streaming = false;
      if (cached != null) {
        player.setDataSource(cached);
      } else if (item.isRemote()) {
        streaming = true;
        player.setDataSource(item.uri);
      } else {
        String folder = playlist.folder;
        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no folder the
        // uri alone is the asset path.
        AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + '/' + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // MediaPlayer allows the caller to close the descriptor as soon as setDataSource returns.
        afd.close();
      }
      setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
      setState(State.Preparing);
      // Preparation runs off the calling thread, and onPrepared or onError follows later.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      onError(e.getMessage());
    }
  }

  /** The offline cache's file for a remote track, when the cache holds it. */
  private String getCachedPath(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
    if (item.isRemote() && cache != null && cache.isCached(item.uri)) {
      String path = cache.getPath(item.uri);
      if (path != null && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (autoResume && resumePosition > 0) {
      mp.seekTo(resumePosition);
    }
    mp.start();
    setState(State.Playing);
  }

  /** At a track's end the playlist's repeat and shuffle modes pick the next track, or none. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // AUTOMATIC lets the repeat and shuffle modes decide; a false answer stops playback and ends
    // the service.
    if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
    // well.
    onError(null);
    return true;
  }

  private void onError(String message) {
    releasePlayer();
    setState(State.Stopped);
    Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
    // Without a message, the text names the current track's title, or an empty title when there is
    // no track.
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message != null ? message
        : getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
    broadcastManager.sendBroadcast(intent);
  }

  private void stop() {
    releasePlayer();
    setState(State.Stopped);
    setNowPlayingText("");
    // Ends the started service, though bound clients keep it alive until they unbind.
    stopSelf();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      // The state is copied into the shared playlist before the broadcast, so code holding only
      // the playlist sees it too.
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    broadcastManager.sendBroadcast(intent);
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    if (playlistLoadedReceiver != null) {
      broadcastManager.unregisterReceiver(playlistLoadedReceiver);
    }
    releasePlayer();
    super.onDestroy();
  }

  public State getState() {
    return state;
  }

  public boolean isPrepared() {
    // Preparing doesn't count, so duration and position read -1 until onPrepared has run.
    return state == State.Playing || state == State.Paused;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isStreaming() {
    return streaming && isPrepared();
  }

  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public int getCurrentPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int position) {
    if (isPrepared()) {
      player.seekTo(position);
      Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // The playlist's mode wins; the service's own copy is returned only while there is no
    // playlist.
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
