/*
 * Shows a playlist of audio tracks as a list with play, pause, previous and next controls, a seek
 * bar and shuffle and repeat indicators, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is built straight from resource
 * arrays, or, when its tracks need expanding, comes from a playlist-manager service that loads,
 * expands and saves a JSON file and answers through local broadcasts. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes that work, so the bound flags
 * and receiver fields must stay paired across those two calls. Shuffle and repeat modes are kept
 * in shared preferences and override the playlist's own values. Each row's context menu can set
 * the track as a ringtone, notification or alarm sound after permission checks, share it, open its
 * info in a dialog, or control its download and playback.
 */
package com.ixlerel.dev7295.app665274;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own controls and as the adapter's row-click and
 * row-context-menu listener, so the list adapter reports taps and long presses straight back to
 * this activity.
 */
public class Audioplayer_1586768427_8966f605d4 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.OnTrackClickListener,
    AudioListAdapter.OnTrackContextMenuListener
{

  private static boolean sFirstLaunch = true;
  /**
   * A single checker held in a static field and shared by every instance; isParentReachable asks
   * it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Gives "audio_event": the lower-cased type name "Audio" followed by the "_event" suffix.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds share text of the form title, then a bracket of whichever of album, artist and genre
   * are non-empty, then the URI for remote items. For example, title "Song", no album, artist
   * "Ann" and genre "Jazz" give "Song (Ann, Jazz)", and a remote item adds a space and its URI. An
   * item with no title falls back to its bare URI. The result is wrapped in the listening_to
   * string.
   */
  private String getNowPlayingText(AudioItem audio_item) {
    String based_on = "";
    if (audio_item != null) {
      String  title = audio_item.title;
      if (title != null && title.length() > 0) {
        based_on = title;
        String album = audio_item.album;
        String artist = audio_item.artist;
        String genre = audio_item.genre;
        boolean has_album = album != null && album.length() > 0;
        boolean has_artist = artist != null && artist.length() > 0;
        boolean has_genre = genre != null && genre.length() > 0;
        if (has_album || has_artist || has_genre) {
          // The bracket is opened only after at least one part is known to exist, so a title with
          // no metadata never gets an empty "()".
          based_on += " (";
          if (has_album) {
            based_on += album;
          }
          if (has_artist) {
            // A separator is written only when an earlier part was written; with album missing,
            // the artist starts right after "(".
            if (has_album) {
              based_on += ", ";
            }
            based_on += artist;
          }
          if (has_genre) {
            if (has_album || has_artist) {
              based_on += ", ";
            }
            based_on += genre;
          }
          based_on += ")";
        }
        // Remote items also carry their URI, so a recipient of the shared text gets a link to the
        // stream or file as well as the title.
        if (audio_item.isRemote()) {
          if (based_on.length() > 0) {
            based_on += " ";
          }
          based_on += audio_item.uri;
        }
      } else {
        // An untitled item is described by its URI alone; because this branch sets the text to the
        // URI, the URI is not appended a second time.
        String uri = audio_item.uri;
        if (uri != null && uri.length() > 0) {
          based_on = audio_item.uri;
        }
      }
    }
    // A null item, or one with no title and no URI, gives "" so that callers share the app's name.
    return based_on.length() > 0 ? getString(R.string.listening_to, based_on) : "";
  }

  /**
   * Toolbar background colour from the last swatch; onToolbarSwatchReady paints it onto the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Last text put into the track title slot, kept even when the view is missing. It is saved and
   * restored with the instance state and compared with the no_track string to decide whether the
   * title needs rewriting.
   */
  private String statusText;

  /**
   * Set from the binder in onServiceConnected and dropped in onDestroy; each use checks it for
   * null, because it stays null until the first bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service's connect callback until onStop unbinds it or the service
   * disconnects.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * At most one cache check runs at a time: startCacheUpdate cancels the previous task before it
   * starts a new one, and onStop cancels it.
   */
  private CacheUpdateTask cacheUpdateTask;
  /**
   * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog looks up the title,
   * section and scroll views inside it.
   */
  private View trackInfoView;
  private Dialog trackInfoDialog;
  /**
   * Vertical scroll offset of the info dialog, saved with the instance state and restored only
   * when a description section is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog; they are saved with the instance state so that a recreated
   * activity can refill the dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind the progress dialog. It is non-null only while a
   * request is in flight, and is saved as a parcelable so the request can be restarted after
   * recreation.
   */
  AudioItem gettingTrackItem;
  /**
   * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live-stream URI equal to this value skips the status download in onPrepareDialog and shows
   * info without stream stats; it is saved and restored with the instance state.
   */
  volatile String lastBadUri;
  /**
   * True while the info dialog should be shown or filled; the dialog's OK button and cancel clear
   * it, and onCreate uses it to shorten the playlist's maximum age.
   */
  boolean showingTrackInfo;

  /**
   * Resolved once in onCreate; used only to name the app in the fallback share text.
   */
  int appNameResId = -1;

  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and row that a permission flow is working
   * on, or -1 for none. Both are set together and reset on every way the flow can end.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private Playlist playlist;
  private CacheWatcher cacheWatcher;
  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Read from preferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Starting colours only; applyThemeColors at the end of onCreate replaces both, and again when
   * the toolbar swatch arrives.
   */
  private int primaryTint = -536870913;
  private int secondaryTint = -536870913;

  /**
   * bindRequested is set when bindService is called and serviceBound when the connection arrives;
   * onStart binds only when both are false, and onStop clears both, so the audio service is never
   * bound twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Each flag both adds its entry to the row menu and gates the matching handler in
   * onContextItemSelected.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;
  
  /**
   * Controls whether the share action appears permanently in the toolbar or is removed from the
   * menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blink run so the current-time label alternates between visible and hidden
   * while playback is paused.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it (info
   * dialogs, error toasts) run on the UI thread even when posted from task callbacks.
   */
  private final Handler handler = new Handler();

  private int screenRotation = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedForConfig;

  /**
   * Row to start from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, when
   * both the service and the playlist exist, and then reset.
   */
  private int autoPlayIndex = -1;
  /**
   * True when the track arrays hold entries that must be expanded by the playlist manager; decides
   * between the load and expand path and the direct resource path, and whether onStop saves the
   * list.
   */
  private boolean playlistExpandable;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The toolbar refresh action, or null before the menu exists or when the menu has no refresh
   * action; the spinner is shown by expanding its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start the
   * spinner once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  private boolean refreshPending;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1586768427_8966f605d4_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Passes the "material" key to the shared checker to decide whether the up navigation has a
   * parent to go to.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Negative positions, such as the list's no-position value -1, are ignored before any playlist
   * index is touched.
   */
  @Override
  public void onTrackClick(int position) {
    if (position < 0) return;
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id names the action, so
   * onContextItemSelected reads the row from getItemId and the action from getGroupId. A null item
   * still gets the sound and share entries under a generic header.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        // Groups 11 to 19 are the cache and playback entries that apply to this row.
        if (item.isCacheable()) {
          // With no bound cache service the status counts as NONE, which leads to the download
          // entries below.
          CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
          // A queued or running download offers only cancel, a finished one offers delete, and any
          // other state offers both download choices.
          if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
          } else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
          } else {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
          }
        }
        // True only when the service holds this same playlist and this row is its current index;
        // pause, stop and restart act on the service's player, so they apply to that row alone.
        boolean is_current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (is_current && audioService.isPlaying()) {
          menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else {
          menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop and restart appear only for the current row while the service is not stopped.
        if (is_current && !audioService.isStopped()) {
          menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
          menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone is offered only on a device with telephony; the notification and alarm entries
      // have no such check.
      if (allowRingtone && hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (allowNotification) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarm) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  private void setSoundWithPermission(final int request_code, int position) {
    // The pending pair is stored first, because the permission result and the rationale dialog
    // arrive later and must know which sound type and row to set.
    pendingRequestCode = request_code;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Requests with pendingRequestCode, which equals request_code for this flow, so
                // onRequestPermissionsResult gets the same 1, 2 or 3.
                ActivityCompat.requestPermissions(Audioplayer_1586768427_8966f605d4.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel and any other button end the flow, so a later permission result finds no
                // pending row.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request_code);
      }
    } else {
      // Storage permission is already held, so the sound is set at once: code 1 is a ringtone, 2 a
      // notification sound, 3 an alarm sound.
      switch (request_code) {
        case 1:
          setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The flow is finished here, so the pending pair is cleared the same way the dialog and the
      // permission callback clear it.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Fills the info texts and opens dialog 2 in place of the progress dialog. The fetch fields are
   * cleared right away, so a save during the hop does not restart the request. The work is posted
   * to the handler so that the dialogs are handled on the main thread even when the caller is a
   * task callback.
   */
  private void loadTrackInfo(final AudioItem item, final AudioSource source) {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcast_text = "";
          // Stream stats are built only for a real source; a null source or the none() value gets
          // just the item's title.
          if (source != null && source != AudioSource.none()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (source.getSongTitle().length() > 0) {
              trackInfoTitle += nl + nl + source.getSongTitle();
            }
            // A non-zero status reads as online; then come current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcast_text += getString(source.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
              + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners) + nl
              + getString(R.string.metadata_peak_listeners, source.peakListeners) + nl
              + getString(R.string.metadata_max_listeners, source.maxListeners) + nl
              + getString(R.string.metadata_bitrate, source.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast_text;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // The scroll offset is reset and showingTrackInfo set before showDialog, so
          // onPrepareDialog fills the new view and opens it at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUri(item.uri);
        }
      });
    }
  }

  /**
   * A live stream's status page, or null when it could not be read, shown as track info.
   */
  void handleDownloadResult(AudioItem item, DownloadResult result) {
    loadTrackInfo(item, result != null ? result.source : AudioSource.none());
  }

  /**
   * Clearing both fields ends the request: onSaveInstanceState stops saving the item, and the next
   * info request starts from scratch.
   */
  void finishTrackInfoRequest() {
    trackInfoTask = null;
    gettingTrackItem = null;
  }

  /**
   * Fills the track-info dialog's view, once it exists, from the trackInfo fields; every caller
   * shows the dialog next.
   */
  void refreshTrackInfo() {
    showingTrackInfo = true;
    if (trackInfoDialog != null) {
      onPrepareDialog(2, trackInfoDialog);
    }
  }

  /**
   * A new track's info opens at its top, as loadTrackInfo's does.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Applies the mode to this activity's playlist (shuffling it for SHUFFLE), then to the service's
   * playlist, then updates the indicator, saves the mode under "PLAYLIST_MODE" and shows the
   * message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle_mode;
      if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
    if (service_playlist != null) {
      service_playlist.shuffleMode = shuffle_mode;
      // The service's list is shuffled only when it is not identical to the one just shuffled, so
      // a shared list is not shuffled twice; with no local playlist it is always shuffled.
      if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !service_playlist.isIdentical(playlist) : true)) {
        service_playlist.shuffle();
      }
    }
    updateShuffleIndicator(shuffle_mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle_mode.name());
        // commit writes at once, so getEffectiveShuffleMode, which reads this preference, sees the
        // new mode on the next call.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current icon and uses the primary tint; SEQUENTIAL and any other value
   * restore the shuffle icon with the weaker secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
    ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      switch (shuffle_mode) {
        case SEQUENTIAL:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service first, then on the playlist, then on the indicator, and
   * saves it under "REPEAT_MODE" so getEffectiveRepeatMode returns it from now on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat_mode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat_mode;
    }
    updateRepeatIndicator(repeat_mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat_mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon with the secondary tint, ONE_TRACK swaps to the repeat-one
   * icon, and ALL_TRACKS keeps the plain icon; both active modes end up with the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (repeat_mode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(DisplayUtils.getColorFromAttr(this, R.attr.colorPrimary));
          iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing the dialog with back goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, confirmClickListener)
      .setNegativeButton(android.R.string.cancel, confirmClickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Pause is shown only when the caller says playback is on and the service holds this activity's
   * playlist; in every other case play is shown. Exactly one of the two buttons is visible once
   * both have been found.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean show_play_button = true;
    if (playing) {
      if (isPlayingPlaylist()) {
        show_play_button = false;
      }
    }
    // The views are looked up lazily and cached, because this can run before onCreate has wired
    // the buttons or after the layout has changed.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show_play_button) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show_play_button) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Null counts as not new, and so does the URI recorded as bad; any other URI is new.
   */
  private boolean isNewUri(String uri) {
    return (uri != null && !uri.equals(lastBadUri));
  }

  /**
   * Shows a rationale, then opens the system screen where the user grants this package the right
   * to change system settings. The screen returns with request code 50 to onActivityResult, which
   * resumes the flow stored in the pending pair.
   */
  private void requestWriteSettingsAndSet(final int request_code, int position) {
    pendingRequestCode = request_code;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlerel.dev7295.app665274"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the current track when the service already plays it.
  private void setAudioServiceTrackList(Playlist playlist) {
    // A null service or playlist makes this a no-op.
    if (audioService != null && playlist != null) {
      Playlist service_playlist = audioService.getPlaylist();
      if (service_playlist != null) {
        Playlist.checkState();
        // When the service's list already matches this activity's list, no index mapping is needed
        // and only the player state is copied.
        if (!service_playlist.matches(this.playlist)) {
          // A service busy with some other playlist is left alone: the method returns without
          // handing over this list.
          if (!service_playlist.isSamePlaylist(playlist)) {
            return;
          }
          // The service's own index is kept when it still points at the item the service is
          // playing. Otherwise that item is looked up in the new list, first as an object and then
          // by URI. For example, if a reload moved the playing track from row 4 to row 5, indexOf
          // or indexOfUri finds 5.
          int track_index = service_playlist.getCurrentIndex();
          if (track_index == -1 || !AudioItem.areSame(service_playlist.getItem(track_index), audioService.getCurrentItem())) {
            AudioItem current_item = audioService.getCurrentItem();
            if (current_item != null) {
              track_index = playlist.indexOf(current_item);
              if (track_index == -1) {
                track_index = playlist.indexOfUri(current_item.uri);
              }
            } else {
              track_index = -1;
            }
          }
          // An index of -1 (item not found or nothing playing) leaves the new list's current index
          // as it was.
          if (playlist.isValidIndex(track_index)) {
            playlist.setCurrentIndex(track_index);
          }
        }
        // The new list takes the service's player state, so rows can show playing or paused
        // without waiting for a broadcast.
        playlist.playerState = audioService.getState();
      }
      // The list is handed over with the resume position reset to 0.
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Runs when a bind completes. It refreshes the controls and, if the service is paused on this
   * playlist, starts the time blink. It then reconciles the two playlists, carries out any
   * deferred autoplay, and finally paints the shuffle and repeat indicators.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // The blink marks a paused track on reconnect, because the Paused broadcast may have been
      // sent while the activity was not listening.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist service_playlist = audioService.getPlaylist();
        if (service_playlist != null && service_playlist.size() != 0) {
          if (playlist.isSamePlaylist(service_playlist)) {
            // When the service already holds the same playlist, the activity adopts the service's
            // object and points the adapter at it, so index and state changes made by the service
            // show up in the list.
            playlist = service_playlist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(service_playlist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, receives this activity's list with
          // autoresume off and the position at 0.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }
        // Autoplay from the launch intent waits until now, because playTrackAt needs the service;
        // the index is consumed so a later reconnect does not play it again.
        if (autoPlayIndex >= 0) {
          playTrackAt(autoPlayIndex);
          autoPlayIndex = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      updateUiIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the service reference stays set until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Before API 23 there is no runtime check for writing settings, so the answer is always true
   * there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Once bound, the cache service is pointed at the shared cache file, this player's own cache
   * file is merged into it, and the playlist is checked against the result. If the cache is still
   * loading, startCacheUpdate returns, and the LOADED broadcast runs it again.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audioplayer_1586768427_8966f605d4_cache.dat");
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheWatcher = null;
    }
  };

  /**
   * Checks the playlist's cache entries against the cache service's map, in place of a check still
   * running. It waits for both: the playlist's broadcast or the map's LOADED calls it again.
   */
  private void startCacheUpdate() {
    // Both the playlist and a loaded cache map are needed; whichever becomes ready last triggers
    // the check.
    if (playlist == null || audioCacheService == null || audioCacheService.isLoading()) {
      return;
    }
    // Cancelling with interruption lets the old task's loop stop at its next isCancelled check,
    // and its onPostExecute then skips the list refresh.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
    }
    cacheUpdateTask = new CacheUpdateTask();
    cacheUpdateTask.activity = this;
    cacheUpdateTask.execute();
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item, and
   * telephony for ringtones, showing a long toast for the first check that fails. When all pass it
   * starts SetRingtoneService with the item, the playlist folder and the sound type; the outcome
   * comes back as a local broadcast to SetRingtoneReceiver.
   */
  private void setItemAsSound(int item_index, int ringtone_type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(item_index) ? playlist.getItem(item_index) : null;
        if (item != null) {
          if (!item.source.isLiveStream()) {
            // Without telephony only a ringtone is refused; notification and alarm sounds go
            // ahead.
            if (hasTelephony() ? true : !(ringtone_type == RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(Audioplayer_1586768427_8966f605d4.this, SetRingtoneService.class);
              intent.putExtra("com.ixlerel.dev7295.app665274.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ixlerel.dev7295.app665274.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.ixlerel.dev7295.app665274.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
              startService(intent);
            } else {
              Toast.makeText(Audioplayer_1586768427_8966f605d4.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audioplayer_1586768427_8966f605d4.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audioplayer_1586768427_8966f605d4.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audioplayer_1586768427_8966f605d4.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audioplayer_1586768427_8966f605d4.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports no
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Expands the refresh action's view when the menu exists; otherwise it records the request so
   * that onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshSpinner() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * The pending flag is cleared too, so a menu rebuilt after the work finished does not start a
   * stale spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Marks the row current, then, when the adapter has an item there and the service is known,
   * hands the playlist to the service and sends the play action with the track index through
   * startService. Starting it as well as binding lets playback keep running after this activity
   * unbinds. With no item or no service, only the current index changes.
   */
  private void playTrackAt(int track_index) {
    if (playlist != null) {
      playlist.setCurrentIndex(track_index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem selected_item = (adapter != null ? adapter.getItem(track_index) : null);
    if (selected_item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev7295.app665274.extra.TRACK_INDEX", track_index);
      startService(intent);
      // Dropping the cached title view makes updatePlaybackUi see a null view and rewrite the
      // title for the new track.
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent, and the connection
      // callback refreshes the controls instead.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Each run flips the current-time label between visible and invisible; the helper is started
   * while paused and stopped by stopTitleBlink.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * When the service holds this playlist, enables the seek bar; once the player is prepared it
   * sets the bar's maximum to the duration and fills the title, the position, the duration and the
   * time labels. Otherwise it disables the bar and shows zero times, the no_track title and the
   * play button. The seek bar is looked up again on every call, because onStop drops it.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    String timeText = "";
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when there is no cached title view or the status still
          // reads no_track, so a title already set by a broadcast is kept.
          if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          // A position or duration of -1 means the player cannot report one, and "0:00" is shown
          // instead.
          if (pos != -1) {
            seekBar.setProgress(pos);
            timeText = TimeFormatter.format(pos);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          pos = audioService.getDuration();
          if (pos != -1) {
            timeText = TimeFormatter.format(pos);
          } else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);
          if (audioService.isPlaying()) {
            // Starts a once-a-second poll; progressUpdater reposts itself only while the service
            // is playing, so the loop ends by itself on pause or stop.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only user drags act: they seek the service
        // when it holds this playlist, and the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          public void onStartTrackingTouch(SeekBar seekBar) {}
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Polls the service position once per second while playback runs. It stops rescheduling when
   * playback halts, and it ends when onStop clears the seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          // The poll is rescheduled only while playing, so no further position reads are queued
          // once playback stops or pauses.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so saved state and the no_track
   * checks always see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The label is forced visible after stopping, because the blink may have stopped on its hidden
   * phase.
   */
  private void stopTitleBlink() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateUiIndicators() {
    updateShuffleIndicator(getEffectiveShuffleMode());
    updateRepeatIndicator(getEffectiveRepeatMode());
  }

  /**
   * Turns a RingtoneManager type into its localised name for messages; any other value throws, and
   * the callers pass only the ringtone, notification and alarm constants.
   */
  private String getSoundTypeName(int sound_type) {
    int str_id;
    switch (sound_type) {
      case RingtoneManager.TYPE_RINGTONE:
        str_id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        str_id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        str_id = R.string.alarm_sound;
        break;
      default: throw new IllegalArgumentException("Invalid type: " + sound_type);
    }
    return getString(str_id);
  }

  /**
   * A tint of -1 asks for a colour derived from the toolbar theme's primary colour as its contrast
   * colour; if the theme has no toolbar style, the previous primaryTint is kept. The primary tint
   * goes to play, pause, previous, next, the title and both time labels; the secondary tint goes
   * to the shuffle and repeat indicators.
   */
  private void applyThemeColors(int tint) {
    if (tint == -1) {
      int toolbar_theme_style = DisplayUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
      if (toolbar_theme_style != 0) {
        int theme_primary_color = DisplayUtils.getPrimaryColorFromStyle(this, toolbar_theme_style);
        tint = DisplayUtils.getContrastColor(theme_primary_color);
        primaryTint = tint;
      }
    } else {
      primaryTint = tint;
    }
    // The secondary tint starts equal to the primary and is replaced by a colour computed from the
    // theme's primary colour and the primary tint when a toolbar style exists.
    secondaryTint = primaryTint;
    int toolbar_theme_style = DisplayUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
    if (toolbar_theme_style != 0) {
      int theme_primary_color = DisplayUtils.getPrimaryColorFromStyle(this, toolbar_theme_style);
      secondaryTint = DisplayUtils.getSecondaryColor(theme_primary_color, primaryTint);
    }

    // These tints do not depend on playback mode; update*Indicator later recolours the two
    // indicators according to the active mode.
    ImageView image_view = (ImageView) findViewById(R.id.play);
    if (image_view != null) {
      image_view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    image_view = (ImageView) findViewById(R.id.pause);
    if (image_view != null) {
      image_view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    
    TextView text_view = (TextView) findViewById(R.id.track_title);
    if (text_view != null) {
      text_view.setTextColor(primaryTint);
    }
    text_view = (TextView) findViewById(R.id.time_current);
    if (text_view != null) {
      text_view.setTextColor(primaryTint);
    }

    image_view = (ImageView) findViewById(R.id.prev);
    if (image_view != null) {
      image_view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    image_view = (ImageView) findViewById(R.id.next);
    if (image_view != null) {
      image_view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    image_view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image_view != null) {
      image_view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    image_view = (ImageView) findViewById(R.id.indicator_repeat);
    if (image_view != null) {
      image_view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    text_view = (TextView) findViewById(R.id.time_total);
    if (text_view != null) {
      text_view.setTextColor(primaryTint);
    }
  }

  /**
   * Code 50 is the return from the write-settings screen. If the right is now granted and a flow
   * is pending, the flow resumes at the storage-permission step; otherwise the pending pair is
   * dropped. Other codes go only to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Hands the in-memory playlist to the manager through its static setter, then asks the manager
   * service to write it to the playlist JSON file. The playlist is published first so that it is
   * in place when the service handles the intent.
   */
  private void savePlaylist() {
    Intent intent_save_playlist = new Intent("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.action.SAVE", null, this, Audioplayer_1586768427_8966f605d4_PlaylistManager.class);
    intent_save_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME", "Audioplayer_1586768427_8966f605d4_playlist.json");
    // The manager reads the playlist from this static slot rather than from the intent, which
    // carries only the file name.
    Audioplayer_1586768427_8966f605d4_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent_save_playlist);
  }

  /**
   * Publishes an empty named playlist with the current modes and owner class. It then asks the
   * manager to fill it from the track resource arrays and starts the spinner. The result arrives
   * as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner.
   */
  private void expandPlaylist() {
    Intent intent_expand_playlist = new Intent("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586768427_8966f605d4_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audioplayer_1586768427_8966f605d4/playlist_1";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1586768427_8966f605d4_PlaylistManager.setCurrentPlaylist(expander.build());
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_files);
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_titles);
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_descriptions);
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586768427_8966f605d4_track_types);
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME", "Audioplayer_1586768427_8966f605d4_playlist.json");
    // Asks the manager to write the file after expanding; the PLAYLIST_EXPANDED branch of the
    // receiver, unlike PLAYLIST_LOADED, does not call savePlaylist itself.
    intent_expand_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent_expand_playlist);
    startRefreshSpinner();
  }

  /**
   * Routes the control buttons. Play sends the service the play action for the current index;
   * pause and stop send their actions; previous and next either go to the service or move the
   * local index; the two indicators change mode.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist the play request names index 0.
        int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.ixlerel.dev7295.app665274.extra.TRACK_INDEX", track_index);
        intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the service holds this playlist, previous and next go to the service; otherwise only
      // the local current index moves and the rows are redrawn to show it.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes, reading the stored mode rather than the button's
      // look.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
      // each step.
      Playlist.RepeatMode repeat_mode = getEffectiveRepeatMode();
      switch (repeat_mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each entry added by onCreateTrackContextMenu carries its row as the item id and its action as
   * the group id. Groups 1 to 4 and 6 are handled in the outer switch and 11 to 19 in the inner
   * one; items with id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    // Items added by onCreateTrackContextMenu always carry a row position, so -1 marks an entry
    // from elsewhere.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Sound entries first need the system-settings write right (requested through the settings
        // screen if missing) and then storage permission inside setSoundWithPermission.
        case 1:
          if (allowRingtone) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            } else {
              requestWriteSettingsAndSet(1, position);
            }
          }
          break;
        case 2:
          if (allowNotification) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            } else {
              requestWriteSettingsAndSet(2, position);
            }
          }
          break;
        case 3:
          if (allowAlarm) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            } else {
              requestWriteSettingsAndSet(3, position);
            }
          }
          break;
        case 4:
          if (allowShare) {
            intent = null;
            if (playlist != null) {
              AudioItem item_to_share = playlist.getItem(position);
              if (item_to_share != null) {
                String text = getNowPlayingText(item_to_share);
                // An empty share text, from an item with no title and no URI, is replaced by
                // "listening to" with the app's name.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        default:
          // Groups 11 and up carry the cache and playback actions and are handled in this nested
          // switch; unknown groups go to the base class.
          switch (item.getGroupId()) {
            case 14:
            case 15:
              playTrackAt(position);
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              break;
            case 16:
              if (audioService != null && playlist != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // Pause, stop and restart act only when the row is the current track of the
                // playlist the service holds, because they control the service's single player.
                boolean is_playing_playlist = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(position);
                if (is_playing_playlist) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                }
              }
              break;
            case 17:
              if (audioService != null && playlist != null) {
                Playlist service_playlist = audioService.getPlaylist();
                boolean is_playing_playlist = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(position);
                if (is_playing_playlist) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                }
              }
              break;
            // Restart seeks the playing track back to 0 and sets the row's recorded cache size to
            // 0; for a row that is not playing, only the size is reset. The list is redrawn
            // whenever something changed.
            case 18:
              if (audioService != null && playlist != null) {
                Playlist service_playlist = audioService.getPlaylist();
                boolean is_playing_playlist = playlist.isSamePlaylist(service_playlist) && playlist.isCurrentIndex(position);
                boolean refresh_list = false;
                if (is_playing_playlist) {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                  }
                  refresh_list = true;
                } else if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                  refresh_list = true;
                }
                if (refresh_list) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              break;
            case 11:
              // Download the item, then play it once the download is done.
              if (playlist != null) {
                AudioItem item_to_play = playlist.getItem(position);
                if (item_to_play != null && item_to_play.isCacheable() && !item_to_play.source.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code. PendingIntents that differ only
                  // in extras would otherwise match an earlier one for the same service and reuse
                  // its stale track index.
                  int request_code = RequestCodeGenerator.next();
                  Playlist current_playlist = playlist;
                  String title = item_to_play.title;
                  Intent play_intent = new Intent("com.ixlerel.dev7295.app665274.audio.action.PLAY", null, this, AudioService.class);
                  play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.TRACK_INDEX", position);
                  play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYER_TYPE", 0);
                  if (current_playlist != null) {
                    play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_ID", current_playlist.id);
                  }
                  play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586768427_8966f605d4_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                    play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.TITLE", title);
                  }
                  Intent load_intent = Audioplayer_1586768427_8966f605d4_PlaylistManager.createLoadIntent(this, "Audioplayer_1586768427_8966f605d4_playlist.json");
                  // A pending load of this player's JSON playlist travels with the play request,
                  // alongside the playlist id and manager prefix.
                  play_intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), load_intent, 0));
                  PendingIntent pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
                  if (pending_intent != null) {
                    // The bound cache service is called directly; without it, the same download
                    // goes to the service as a DOWNLOAD intent with AUTOPLAY set and the play
                    // PendingIntent attached.
                    if (audioCacheService != null) {
                      audioCacheService.download(item_to_play.uri, false, true, pending_intent);
                    } else {
                      Intent cache_intent = new Intent("com.ixlerel.dev7295.app665274.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      cache_intent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", item_to_play.uri);
                      cache_intent.putExtra("com.ixlerel.dev7295.app665274.extra.AUTOPLAY", true);
                      cache_intent.putExtra("com.ixlerel.dev7295.app665274.extra.AUTOPLAY_INTENT", pending_intent);
                      startService(cache_intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
              break;
            case 19:
              if (playlist != null) {
                AudioItem item_to_delete = playlist.getItem(position);
                if (item_to_delete != null) {
                  if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item_to_delete.uri);
                  } else {
                    intent = new Intent("com.ixlerel.dev7295.app665274.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", item_to_delete.uri);
                    startService(intent);
                  }
                }
              }
              break;
            case 12:
              if (playlist != null) {
                AudioItem item_to_download = playlist.getItem(position);
                if (item_to_download != null && item_to_download.isCacheable() && !item_to_download.source.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadIfMissing(item_to_download.uri);
                  } else {
                    intent = new Intent("com.ixlerel.dev7295.app665274.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", item_to_download.uri);
                    intent.putExtra("com.ixlerel.dev7295.app665274.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
              break;
            // Cancelling needs the bound service; unlike download and delete there is no intent
            // fallback, so with no binding the choice does nothing.
            case 13:
              if (playlist != null && audioCacheService != null) {
                AudioItem item_to_cancel = playlist.getItem(position);
                if (item_to_cancel != null) {
                  audioCacheService.cancelDownload(item_to_cancel.uri);
                }
              }
              break;
            default:
              return super.onContextItemSelected(item);
          }
          break;
        // Selecting info only records the item and shows progress dialog 3; its onPrepareDialog
        // picks the fetch task and starts it.
        case 6:
          if (playlist != null) {
            AudioItem item_to_show_info = playlist.getItem(position);
            if (item_to_show_info != null) {
              gettingTrackItem = item_to_show_info;
              showDialog(3);
            }
          }
          break;
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Every group handled above reports the selection as consumed, even when a guard skipped the
    // action.
    return true;
  }

  /**
   * Inflates the music controls, wires the buttons, sets up a single-column list, and restores
   * saved dialog and menu state. It then picks the playlist source: a load request to the manager
   * for expandable tracks, a playlist built directly from the track arrays otherwise, or nothing
   * while the manager is already busy, whose broadcast then brings the list. Finally it sets the
   * volume stream, loads the content ad and applies the theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1586768427_8966f605d4_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With the inflated id set to NO_ID, the inflated layout keeps its own id, which
      // onToolbarSwatchReady later looks up to paint the bar.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    View v = null;
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    v = playButton;
    if (v != null) {
      v.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    v = pauseButton;
    if (v != null) {
      v.setOnClickListener(this);
    }
    
    v = findViewById(R.id.prev);
    if (v != null) {
      v.setOnClickListener(this);
    }

    v = findViewById(R.id.next);
    if (v != null) {
      v.setOnClickListener(this);
    }

    v = findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setOnClickListener(this);
    }

    v = findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new ColumnGridLayoutManager(this, 1);
    recyclerView.setLayoutManager(layoutManager);
    
    // The id is resolved only once, since it is kept in the field for the life of the instance.
    if (appNameResId == -1) {
      appNameResId = AppInfo.resolveId(this);
    }

    boolean had_track_info = false;
    // After recreation the info-dialog texts, status text and menu flags come back from the
    // bundle, so the dialog and spinner can be rebuilt without new requests.
    if (savedInstanceState != null) {
      had_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = had_track_info;
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch still in flight counts the same as a showing dialog for the playlist age check
      // below.
      had_track_info = had_track_info || (gettingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The launch intent may name a row to play as soon as the service and playlist are ready.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // While the manager is already loading, no new request is sent; its broadcast will deliver the
    // playlist to PlaylistManagerReceiver.
    if (!Audioplayer_1586768427_8966f605d4_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1586768427_8966f605d4_track_types, R.array.Audioplayer_1586768427_8966f605d4_track_files);
      if (playlistExpandable) {
        // Expandable playlists keep the refresh action, so the user can re-expand the tracks.
        needRefreshAction = true;
        // One day unless track info was showing.
        long max_age = had_track_info || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
        // Passing 0 instead lets the manager treat any saved file as too old.
        Intent intent_load_playlist = new Intent("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.action.LOAD", null, this, Audioplayer_1586768427_8966f605d4_PlaylistManager.class);
        intent_load_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME", "Audioplayer_1586768427_8966f605d4_playlist.json");
        intent_load_playlist.putExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent_load_playlist);
      } else {
        // Non-expandable tracks are built synchronously from the four resource arrays and shown at
        // once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1586768427_8966f605d4/playlist_1";
        expander = expander.fromResources(this, R.array.Audioplayer_1586768427_8966f605d4_track_files,
                    R.array.Audioplayer_1586768427_8966f605d4_track_titles,
                    R.array.Audioplayer_1586768427_8966f605d4_track_descriptions,
                    R.array.Audioplayer_1586768427_8966f605d4_track_types);
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        updateRecyclerAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, the flags are worked out from the arrays;
      // after recreation the bundle's values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1586768427_8966f605d4_track_types, R.array.Audioplayer_1586768427_8966f605d4_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A manager already expanding gets the spinner now; PLAYLIST_EXPANDED or ERROR stops it.
      if (Audioplayer_1586768427_8966f605d4_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Hardware volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout main_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    Ads.loadContentAd(this, main_layout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }
    // Passing -1 makes applyThemeColors derive the tint from the toolbar theme until the swatch
    // supplies a text colour.
    applyThemeColors(-1);
  }

  /**
   * Creates the list adapter on first use, with this activity as context and as both listeners, or
   * points the existing adapter at the current playlist. It then restores the saved scroll row and
   * carries out a pending autoplay.
   */
  private void updateRecyclerAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audioplayer_1586768427_8966f605d4);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    // Without a playlist or service the autoplay index is kept for onServiceConnected to use.
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        Playlist service_playlist = audioService.getPlaylist();
        boolean is_playing_playlist = playlist.isSamePlaylist(service_playlist);
        // Autoplay starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts this playlist's own track.
        if (audioService.isStopped() || (audioService.isPaused() && !is_playing_playlist)) {
          playTrackAt(autoPlayIndex);
        }
        // The index is consumed even when playback was not started, so a later reload does not
        // jump to that row.
        autoPlayIndex = -1;
      } else if (refreshPending) {
        Playlist service_playlist = audioService.getPlaylist();
        boolean is_playing_playlist = playlist.isSamePlaylist(service_playlist);
        if (audioService.isStopped() || (audioService.isPaused() && !is_playing_playlist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      refreshPending = false;
    }
  }

  /**
   * Dialog 2 shows track info in an inflated layout, and its OK button and cancel clear
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the running
   * fetch. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: // track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        // The dialog is kept so refreshTrackInfo can refill it in place.
        trackInfoDialog = dialog;
        break;
      case 3: // progress while getting track info
        ProgressDialog progress_dialog = new ProgressDialog(this);
        dialog = progress_dialog;
        progress_dialog.setMessage(getString(R.string.getting_track_info));
        progress_dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch with interruption and clears the
        // request, so no info dialog follows.
        progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              // Removing the dialog discards the cached instance, so the next info request gets a
              // fresh one and goes through onPrepareDialog again.
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the list menu, pins or removes share, and keeps refresh only while needRefreshAction
   * is set, starting any spinner requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is set here, so startRefreshSpinner can expand it from now on.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout main_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    Ads.loadContentAd(this, main_layout);
  }

  /**
   * Cancels any running info fetch and drops the service reference; unbinding and receiver cleanup
   * happen in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the toolbar and overflow actions; items not handled here fall through to the base
   * class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    Playlist.RepeatMode repeat_mode;
    Playlist.ShuffleMode shuffle_mode;
    int item_id = item.getItemId();
    switch (item_id) {
      // This action always reports that there is no current track.
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        handled = true;
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Repeat choices need a playlist; without one they fall through to the base class unhandled.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          repeat_mode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeat_mode, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          repeat_mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat_mode, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat_mode, null);
        }
        break;
      case R.id.shuffle_mode_off:
        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffle_mode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffle_mode, null);
        break;
      case R.id.share:
        handled = true;
        String text = "";
        // With a prepared service, the share text is the service's now-playing title (unless it is
        // no_track) plus the URI of a remote item. Without one, it is built from the playlist's
        // current item; when both are empty, it names the app.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem playing_item = audioService.getCurrentItem();
          if (playing_item != null && playing_item.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += playing_item.uri;
          }
        } else if (playlist != null) {
          int track_index = playlist.getCurrentIndex();
          if (track_index != -1) {
            text = getNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * A named preferences file holding the repeat and shuffle modes, separate from the activity's
   * own getPreferences file used for the scroll row.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.ixlerel.dev7295.app665274.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored mode wins; the playlist, then the service, then OFF are fallbacks.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode() {
    Playlist.RepeatMode repeat_mode = getStoredRepeatMode();
    // getStoredRepeatMode returns OFF when nothing is stored, so these fallbacks are reached only
    // when the preferences object is null.
    if (repeat_mode == null) {
      if (playlist != null) {
        repeat_mode = playlist.repeatMode;
      } else if (audioService != null) {
        repeat_mode = audioService.getRepeatMode();
      } else {
        repeat_mode = Playlist.RepeatMode.OFF;
      }
    }
    return repeat_mode;
  }

  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    Playlist.ShuffleMode shuffle_mode = getStoredShuffleMode();
    if (shuffle_mode == null) {
      if (playlist != null) {
        shuffle_mode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle_mode = audioService.getShuffleMode();
      } else {
        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle_mode;
  }

  private Playlist.RepeatMode getStoredRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    // valueOf throws on a string that is not an enum name; the key is written only with name()
    // values by setRepeatMode.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getStoredShuffleMode() {
    SharedPreferences prefs = getAudioPreferences();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row saved by saveScrollPosition, or row 0 when none was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int list_index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(list_index);
      }
    }
  }

  /**
   * Saves the first fully visible row, plus the playlist's player state and current index, to the
   * activity's own preferences.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int first_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, such as on an empty list, and is stored as row 0.
      if (first_visible == -1) {
        first_visible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first_visible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this same playlist, whether it is playing, paused or stopped; the
   * controls and receivers use it to ignore another screen's playback.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Saves the scroll row on every pause, so that a later adapter setup restores it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainedForConfig = false;
  }

  /**
   * Dialog 2 is filled from the info fields. The title falls back to track_has_no_title, and
   * artist, album, year, stream stats and description each show their heading, divider and text
   * only when the text is non-empty, or hide all three. Dialog 3 starts the fetch that suits the
   * item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Filling needs both the flag and the inflated view; a dialog prepared after its OK has
        // cleared the flag is left as it was.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title_text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title_text_view != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            title_text_view.setText(title);
          }
          // Each of the five sections repeats the same show-or-hide pattern over a heading, a
          // divider line and a text view.
          View artist_line = null;
          View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
          artist_line = trackInfoView.findViewById(R.id.artist_line);
          TextView artist_text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artist_heading != null) {
              artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
              artist_line.setVisibility(View.VISIBLE);
            }
            if (artist_text_view != null) {
              artist_text_view.setText(trackInfoArtist);
              artist_text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (artist_heading != null) {
              artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null) {
              artist_line.setVisibility(View.GONE);
            }
            if (artist_text_view != null) {
              artist_text_view.setVisibility(View.GONE);
            }
          }
          View album_line = null;
          View album_heading = trackInfoView.findViewById(R.id.album_heading);
          album_line = trackInfoView.findViewById(R.id.album_line);
          TextView album_text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (album_heading != null) {
              album_heading.setVisibility(View.VISIBLE);
            }
            if (album_line != null) {
              album_line.setVisibility(View.VISIBLE);
            }
            if (album_text_view != null) {
              album_text_view.setText(trackInfoAlbum);
              album_text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (album_heading != null) {
              album_heading.setVisibility(View.GONE);
            }
            if (album_line != null) {
              album_line.setVisibility(View.GONE);
            }
            if (album_text_view != null) {
              album_text_view.setVisibility(View.GONE);
            }
          }
          View year_line = null;
          View year_heading = trackInfoView.findViewById(R.id.year_heading);
          year_line = trackInfoView.findViewById(R.id.year_line);
          TextView year_text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (year_heading != null) {
              year_heading.setVisibility(View.VISIBLE);
            }
            if (year_line != null) {
              year_line.setVisibility(View.VISIBLE);
            }
            if (year_text_view != null) {
              year_text_view.setText(trackInfoYear);
              year_text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (year_heading != null) {
              year_heading.setVisibility(View.GONE);
            }
            if (year_line != null) {
              year_line.setVisibility(View.GONE);
            }
            if (year_text_view != null) {
              year_text_view.setVisibility(View.GONE);
            }
          }
          View shoutcast_line = null;
          View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcast_heading != null) {
              shoutcast_heading.setVisibility(View.VISIBLE);
            }
            if (shoutcast_line != null) {
              shoutcast_line.setVisibility(View.VISIBLE);
            }
            if (shoutcast_text_view != null) {
              shoutcast_text_view.setText(trackInfoShoutcast);
              shoutcast_text_view.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcast_heading != null) {
              shoutcast_heading.setVisibility(View.GONE);
            }
            if (shoutcast_line != null) {
              shoutcast_line.setVisibility(View.GONE);
            }
            if (shoutcast_text_view != null) {
              shoutcast_text_view.setVisibility(View.GONE);
            }
          }
          View description_line = null;
          View description_heading = trackInfoView.findViewById(R.id.description_heading);
          description_line = trackInfoView.findViewById(R.id.description_line);
          TextView description_text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (description_heading != null) {
              description_heading.setVisibility(View.VISIBLE);
            }
            if (description_line != null) {
              description_line.setVisibility(View.VISIBLE);
            }
            if (description_text_view != null) {
              description_text_view.setText(trackInfoDescription);
              description_text_view.setVisibility(View.VISIBLE);

              // The scroll restore is posted so it runs after the new text has been set and laid
              // out; only the description section restores the scroll offset.
              final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll_view != null) {
                scroll_view.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll_view.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (description_heading != null) {
              description_heading.setVisibility(View.GONE);
            }
            if (description_line != null) {
              description_line.setVisibility(View.GONE);
            }
            if (description_text_view != null) {
              description_text_view.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // The item is captured in a final local for the listener and task. A null item posts an
        // error toast instead of starting any fetch.
        final AudioItem track_item = gettingTrackItem;
        if (track_item != null) {
          // A live stream whose URI matches lastBadUri skips the download and shows the info
          // without stream stats.
          if (track_item.source.isLiveStream()) {
            // Live streams read their status page with a Downloads task, whose result reaches
            // handleDownloadResult through ItemLoadListener. A URI recorded as bad skips the
            // download and shows the plain info at once.
            if (isNewUri(track_item.uri)) {
              gettingTrackItem = track_item;
              final ItemLoadListener listener = new ItemLoadListener(this, track_item);
              Downloads task = new Downloads(listener);
              trackInfoTask = task;
              task.execute(new String[] { track_item.uri });
            } else {
              loadTrackInfo(track_item, AudioSource.none());
            }
          } else {
            // Files and assets use TrackInfoListener: assets are opened from the APK through a
            // file descriptor, and anything else is read from its URI by RemoteInfoTask.
            gettingTrackItem = track_item;
            final TrackInfoListener listener = new TrackInfoListener(this, track_item);
            if (track_item.isAsset()) {
              AssetInfoTask asset_task = new AssetInfoTask(listener);
              trackInfoTask = asset_task;
              try {
                String asset_name = track_item.uri;
                String folder = playlist.folder;
                // The asset path joins the playlist folder and the item name: folder "audio" and
                // name "a.mp3" give "audio/a.mp3", while a null or empty folder leaves "a.mp3".
                String full_path = (folder == null || "".equals(folder))
                        ? asset_name : folder + '/' + asset_name;
                AssetFileDescriptor afd = getAssets()
                        .openFd(full_path);
                asset_task.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                // A missing asset clears the request and posts TrackInfoRunnable with the item, so
                // the user is not left with a spinning progress dialog.
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoRunnable(this, track_item));
                }
              }
            } else {
              RemoteInfoTask remote_task = new RemoteInfoTask(listener);
              trackInfoTask = remote_task;
              remote_task.execute(new String[] { track_item.uri });
            }
          }
        } else if (handler != null) {
          handler.post(new ErrorToastRunnable(this));
        }
        break;
    }
  }

  /**
   * Runs each time the menu is shown, checking the shuffle and repeat entries that match the
   * current effective modes, so the menu reflects changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem group_menu_item = menu.findItem(R.id.shuffle_mode);
    if (group_menu_item != null) {
      SubMenu sub_menu = group_menu_item.getSubMenu();
      if (sub_menu != null) {
        Playlist.ShuffleMode shuffle_mode = getEffectiveShuffleMode();
        int item_id = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem item = sub_menu.findItem(item_id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    group_menu_item = menu.findItem(R.id.repeat_mode);
    if (group_menu_item != null) {
      SubMenu sub_menu = group_menu_item.getSubMenu();
      if (sub_menu != null) {
        Playlist.RepeatMode repeat_mode = getEffectiveRepeatMode();
        int item_id = R.id.repeat_mode_off;
        switch (repeat_mode) {
          case OFF:
            item_id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            item_id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            item_id = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = sub_menu.findItem(item_id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from setSoundWithPermission and set the pending row as ringtone,
   * notification or alarm sound, but only if the first result is a grant. Other codes go to the
   * base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared on every result, including denial and unrelated codes.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The ad is refreshed on restart only when the playlist is expandable.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      Ads.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Records that the instance is being kept for a configuration change before the base class
   * builds the retained object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info fetch, the dialog texts and scroll position, the menu flags and the status
   * text, so onCreate can rebuild them.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUri);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read only while the dialog is showing; the field is updated too,
    // so a later refill uses the same value.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        int scroll_y = v.getScrollY();
        trackInfoScrollY = scroll_y;
        savedInstanceState.putInt("TrackInfoScrollY", scroll_y);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds the audio service unless a bind is bound or pending, and binds
   * the cache service. It then registers each receiver whose field is null (onStop nulls them) and
   * refreshes the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The START action with player type 0 binds and may create the service without asking it to
    // play anything.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ixlerel.dev7295.app665274.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev7295.app665274.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start; its connection callback loads the cache files and
    // starts the playlist check.
    bindService(new Intent("com.ixlerel.dev7295.app665274.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Audio-service broadcasts: state changes, now-playing text, position, track change and error.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app665274.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev7295.app665274.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev7295.app665274.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev7295.app665274.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev7295.app665274.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app665274.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev7295.app665274.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The cache's LOADED broadcast reruns the playlist check, which was skipped while the map was
    // still loading.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app665274.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Refreshes from whatever service reference is already held, before any new connection
    // arrives.
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache check,
   * unbinds both services, unregisters all four receivers, drops cached views and stops the
   * spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Only expandable playlists live in the JSON file; a resource-built list needs no saving.
    if (playlistExpandable && !Audioplayer_1586768427_8966f605d4_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // A bind still pending at stop, or one whose service disconnected, is undone here too.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache service is unbound only once it has connected.
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Clearing the seek bar ends progressUpdater's loop at its next tick, and clearing the title
    // view makes the next refresh look it up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A background of -1 means no colour and leaves the controls bar as it is. The text colour
   * becomes the tint, and -1 there also falls back to the theme-derived tint.
   */
  @Override
  protected void onToolbarSwatchReady(int bg_color, int text_color) {
    if (bg_color != -1) {
      toolbarColor = bg_color;
      LinearLayout music_controls_layout = (LinearLayout) findViewById(R.id.music_controls);
      if (music_controls_layout != null) {
        music_controls_layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(text_color);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * The base class calls this to get the screen layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Checks in the background that cache entries agree with the files on disk and with the track
   * the service is playing, and redraws the list when anything changed and the task was not
   * cancelled.
   */
  final class CacheUpdateTask
      extends AsyncTask<Object,Void,Object>
  {
    /**
     * Set by startCacheUpdate before execute; both background and result callbacks read the
     * playlist, services and list through it.
     */
    Audioplayer_1586768427_8966f605d4 activity;
    protected void onCancelled() {}

    /**
     * doInBackground always returns a Boolean, so the cast and unboxing are safe for a task that
     * finishes normally.
     */
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * With a service, each row's offline flag is checked against its file, queued downloads are
     * resumed when online, stale playing marks are cleared, and the playing row is marked. Without
     * a service, only the file checks run. The loop stops early once the task is cancelled.
     */
    protected Object doInBackground(Object[] args) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Network availability is sampled once per run, not per row.
        boolean network_available = ConnectivityUtil.isNetworkAvailable();
        int playlist_size;
        if (activity.audioService != null) {
          boolean is_playing_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.none() stands in for the playing
          // item, so no row here counts as playing.
          AudioItem playing_item = is_playing_playlist ? activity.audioService.getCurrentItem() : AudioItem.none();
          playlist_size = activity.playlist.size();
          for (int i = 0; i < playlist_size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audio_url = item.uri;
              boolean is_playing_item = item.isSameAs(playing_item);
              String filename = null;
              if (activity.audioCacheService.hasItem(audio_url)) {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(audio_url);
                // A row flagged as offline keeps the flag only while its cached file still exists;
                // a deleted file clears the flag.
                if (cache_item.availableOffline) {
                  boolean available_offline = false;
                  if (activity.audioCacheService != null) {
                    filename = cache_item.filename;
                    available_offline = filename != null && filename.length() > 0 && (new File(activity.audioCacheService.getFilePath(audio_url))).exists();
                  }
                  if (!available_offline) {
                    activity.audioCacheService.setItemFlag(audio_url, false);
                    changed = true;
                  }
                } else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // A finished download without the offline flag gets the flag if its file exists,
                  // or is reset to NONE if it does not.
                  boolean available_offline = false;
                  if (activity.audioCacheService != null) {
                    filename = cache_item.filename;
                    available_offline = filename != null && filename.length() > 0 && (new File(activity.audioCacheService.getFilePath(audio_url))).exists();
                  }
                  if (available_offline) {
                    activity.audioCacheService.setItemFlag(audio_url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cache_item.status;
                // Queued items resume downloading once the network is up; live streams and items
                // that cannot be cached are skipped.
                if (network_available && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.downloadIfMissing(item.uri);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.STREAMING)
                    && (!is_playing_playlist || !is_playing_item))
                {
                  activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The playing row is marked STREAMING or PLAYING while the service plays, or PAUSED
              // while it is paused.
              if (is_playing_playlist && is_playing_item) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.PAUSED);
                } else {
                  // In any other service state the row is left unmarked and not counted as a
                  // change.
                  continue;
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the file checks run, and rows whose state already agrees skip
          // the change count through continue.
          playlist_size = activity.playlist.size();
          for (int i = 0; i < playlist_size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audio_url = item.uri;
              if (activity.audioCacheService.hasItem(audio_url)) {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(audio_url);
                if (cache_item.availableOffline) {
                  boolean available_offline = false;
                  if (activity.audioCacheService != null) {
                    String filename = cache_item.filename;
                    available_offline = filename != null && filename.length() > 0 && (new File(activity.audioCacheService.getFilePath(audio_url))).exists();
                  }
                  if (!available_offline) {
                    activity.audioCacheService.setItemFlag(audio_url, false);
                  } else {
                    continue;
                  }
                } else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean available_offline = false;
                  if (activity.audioCacheService != null) {
                    String filename = cache_item.filename;
                    available_offline = filename != null && filename.length() > 0 && (new File(activity.audioCacheService.getFilePath(audio_url))).exists();
                  }
                  if (available_offline) {
                    activity.audioCacheService.setItemFlag(audio_url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(audio_url, CacheItem.CacheStatus.NONE);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      }
      // The result is true if any row's cache entry was changed during this run.
      return Boolean.valueOf(changed);
    }
  }

  /**
   * Reruns the playlist check when the cache service reports its map loaded.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      startCacheUpdate();
    }
  }

  /**
   * Updates the controls from audio-service broadcasts, but only while the service holds this
   * activity's playlist; broadcasts about another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean is_playing_playlist = false;
      String action = intent.getAction();
      // Every action, including errors, is dropped when the service holds a different playlist.
      is_playing_playlist = isPlayingPlaylist();
      if (!is_playing_playlist) {
        return;
      }
      if ("com.ixlerel.dev7295.app665274.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev7295.app665274.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title and the pause button and resets the time; Playing
        // refreshes the controls; Paused starts the blink; Stopped resets the bar and time. The
        // rows are redrawn after each state change.
        AudioService.State playerState = AudioService.State.valueOf(state);
        switch (playerState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // A stop clears a track title but keeps the no_track text in place.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev7295.app665274.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 and updates the bar and label without asking the
        // service.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.ixlerel.dev7295.app665274.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.ixlerel.dev7295.app665274.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes no_track; while the service is stopped, text replacing
        // a track title is blanked instead.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.State.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.ixlerel.dev7295.app665274.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixlerel.dev7295.app665274.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Applies playlist-manager results: a loaded or expanded playlist replaces the current one and
   * is pushed to the service, a missing saved file triggers expansion, and an expansion error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service is on this playlist is decided before the playlist is replaced; a
        // service with no playlist counts as on this one.
        boolean is_playing_playlist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode current_repeat_mode = getEffectiveRepeatMode();
        Playlist.ShuffleMode current_shuffle_mode = getEffectiveShuffleMode();
        Playlist loaded_playlist = Audioplayer_1586768427_8966f605d4_PlaylistManager.getCurrentPlaylist();
        if (loaded_playlist != null) {
          playlist = loaded_playlist;
          // The effective modes are copied onto the loaded list, so the saved shuffle and repeat
          // settings outlast a reload.
          playlist.repeatMode = current_repeat_mode;
          playlist.shuffleMode = current_shuffle_mode;
          setAudioServiceTrackList(playlist);
          updateRecyclerAdapter();
          updateUiIndicators();
          startCacheUpdate();
          // A loaded list is written back to the file, so the manager's record holds the current
          // modes and index.
          savePlaylist();
          if (is_playing_playlist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.State.Paused)
          {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      } else if ("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file (missing or older than the maximum age) leads to a fresh expansion
        // from the resource arrays.
        expandPlaylist();
      } else if ("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, except that it neither saves nor refreshes the controls; the
        // spinner stops whether or not a playlist came back.
        boolean is_playing_playlist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode current_repeat_mode = getEffectiveRepeatMode();
        Playlist.ShuffleMode current_shuffle_mode = getEffectiveShuffleMode();
        Playlist expanded_playlist = Audioplayer_1586768427_8966f605d4_PlaylistManager.getCurrentPlaylist();
        if (expanded_playlist != null) {
          playlist = expanded_playlist;
          playlist.repeatMode = current_repeat_mode;
          playlist.shuffleMode = current_shuffle_mode;
          setAudioServiceTrackList(playlist);
          updateRecyclerAdapter();
          updateUiIndicators();
          startCacheUpdate();
          if (is_playing_playlist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The spinner is stopped even when no expanded playlist came back.
        stopRefreshSpinner();
      } else if ("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion failure needs handling here, to stop the spinner started by
        // expandPlaylist; valueOf expects the status to be a PlaylistStatus name.
        String statusStr = intent.getStringExtra("com.ixlerel.dev7295.app665274.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev7295.app665274.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ixlerel.dev7295.app665274.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
}
