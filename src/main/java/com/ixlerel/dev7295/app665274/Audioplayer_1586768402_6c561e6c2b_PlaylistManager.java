/*
 * Runs playlist jobs on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a larger playlist from string-array resources on top of
 * the current one, and a SAVE intent writes the current playlist to a file. Results go out as
 * local broadcasts whose actions all start with getActionPrefix(), carrying the status name and
 * the filename or playlist id as extras. The static currentPlaylist carries a playlist from a load
 * to a later expand or save. Each status change is also written to shared preferences so the
 * static isLoading, isExpanding and isSaving checks work without a service instance. A CANCEL
 * intent is acted on in onStartCommand, so it can flag the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586768402_6c561e6c2b_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives the service instance; LOAD and EXPAND set it, EXPAND and SAVE read it,
     * and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1586768402_6c561e6c2b_PlaylistManager() {
        super("Audioplayer_1586768402_6c561e6c2b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here because this runs on the main thread as soon as the intent
        // arrives, while onHandleIntent would see it only after the running job had finished.
        if(intent != null) {
            String action = intent.getAction();

            if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;

                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on so that it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than a day count as stale.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself and returns a non-null playlist only on
                    // its FRESH path.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of three flags counts as a cancel: the service-wide flag, or one left on
                    // the loader or the expander; a cancelled load is sent as an error broadcast
                    // even if a playlist was built.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if((getActionPrefix() + ACTION_EXPAND).equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once, so the rest of this branch works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;

                if(playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each id must name a string-array resource, because getStringArray is called
                    // below for all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion needs the flag to be true and a filename that is not
                    // empty.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();

                        if(res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if(playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new expander carries over all four list paths of the
                                // playlist being expanded.
                                playlistExpander.fileListPath = playlist.fileListPath;

                                playlistExpander.descriptionListPath = playlist.descriptionListPath;
                                playlistExpander.titleListPath = playlist.titleListPath;
                                playlistExpander.typeListPath = playlist.typeListPath;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand or build was running.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null) {
                            // Order on success: AudioService receives the playlist,
                            // currentPlaylist is replaced, the broadcast goes out, and only then
                            // does the optional save run, so a receiver may see EXPANDED while the
                            // save is still under way.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);

                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if(!cancelled) {
                            // A cancel before the expansion began was reported above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand; the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sends the SAVED or error broadcast itself, so nothing follows here.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left alone; otherwise a
        // loader that is still running or pending is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Broadcast actions sent to listeners; like the incoming actions below, each is appended to
     * getActionPrefix().
     */
    private final static String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_ERROR = "broadcast.ERROR";

    private final static String ACTION_LOAD = "action.LOAD";
    private final static String ACTION_SAVE = "action.SAVE";
    private final static String ACTION_EXPAND = "action.EXPAND";
    private final static String ACTION_CANCEL = "action.CANCEL";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts, for example FILENAME and
     * PLAYLIST_ID.
     */
    private final static String EXTRA_FILENAME = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.STATUS";

    /**
     * Sends a max age of 0, which makes loadPlaylist accept the file whatever its age, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audioplayer_1586768402_6c561e6c2b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Every action in this class is this prefix plus a short suffix, such as the prefix followed
     * by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev7295.app665274.Audioplayer_1586768402_6c561e6c2b.PlaylistManager.";
    }

    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * The loader is stored in the field before loading, so a cancel from onStartCommand or
     * onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long modTimeMilliseconds = playlistLoader.lastModified;
                    long age = now - modTimeMilliseconds;

                    // A max age of 0 or less skips the check; otherwise the age must lie between 0
                    // and the max age inclusive. With the one-day default of 86,400,000 ms, a file
                    // modified 2 hours earlier (age 7,200,000) is FRESH, one modified 25 hours
                    // earlier is STALE, and one whose modification time lies in the future
                    // (negative age) is STALE as well.
                    if(maxAgeMilliseconds <= 0 || (!(age < 0) && !(age > maxAgeMilliseconds))) {
                        playlist = playlistLoader.build(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist goes to AudioService here; currentPlaylist is set
                        // later by onHandleIntent.
                        AudioService.setPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: SAVED on success, or ERROR with ERROR_SAVING when
     * the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the playlistLoader field, so onDestroy finds this loader while the status is
            // SAVING and leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    // Returning here skips the error path below, which is reached only on failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes to the field and, through commit, synchronously to shared preferences, so
     * the static status checks see it at once.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        saveStatusPref(PREF_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The caller must set status first, since its name is the only reason the error broadcast
        // carries.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private final static String PREF_FILE = "com.ixlerel.dev7295.app665274.Audioplayer_1586768402_6c561e6c2b.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    private void saveStatusPref(String key, PlaylistStatus s) {
        SharedPreferences p = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if(p != null) {
            SharedPreferences.Editor editor = p.edit();

            if(editor != null) {
                editor.putString(key, s.name());

                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value at least once.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences p = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if(p != null && p.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586768402_6c561e6c2b_PlaylistManager.currentPlaylist;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);

        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
}
