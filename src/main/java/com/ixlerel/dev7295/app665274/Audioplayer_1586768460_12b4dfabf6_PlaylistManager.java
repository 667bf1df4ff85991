/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast. Each intent carries an action and extras, and onHandleIntent
 * dispatches on the action. A successful load or expand stores its result in the static
 * loadedPlaylist, and later expand and save intents read it, so they need a prior load or a call
 * to setLoadedPlaylist. Every status change is written both to a field and to private shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can poll progress from
 * other components. Cancel intents act in onStartCommand on the main thread: they set a flag and
 * cancel the current loader or expander, and the worker checks for this after its work.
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

public class Audioplayer_1586768460_12b4dfabf6_PlaylistManager
        extends
            IntentService {

    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand or by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper relies on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it on each load or save while onStartCommand and
     * onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The last status set, kept in memory; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1586768460_12b4dfabf6_PlaylistManager() {
        super("Audioplayer_1586768460_12b4dfabf6_PlaylistManager");
    }

    // Actions
    private static final String ACTION_LOAD = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_FILENAME = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFS_PLAYLIST_MANAGER = "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Common prefix of the action and broadcast action strings declared here; the extras use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev7295.app665274.Audioplayer_1586768460_12b4dfabf6.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586768460_12b4dfabf6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any failure. Status is set for stale, not found, failed loads and I/O
     * errors, but a cancelled loader leaves it unchanged for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Kept in the field so a cancel arriving mid-load can mark it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            // Taken before the load starts, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load also returns null but leaves the status at LOADING, and
            // onHandleIntent then reports CANCELLED_LOADING.
            if (playlistLoader.hasError())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasError())
                return null;

            // Playlist is loaded

            // Check age
            long age = now - playlistLoader.lastModified;
            // With maxAge 86400000 (one day) and a file written two days earlier, age is
            // 172800000, which exceeds the limit, so the result is STALE; a negative age (modified
            // after now) is stale as well.
            if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                // Playlist is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Playlist exists and is fresh, create a Playlist object
            Playlist pl = playlistLoader.build(this);

            setStatus(PlaylistStatus.FRESH);

            // Hand the playlist object to the AudioService
            AudioService.setPlaylist(pl);

            return pl;
        } catch (FileNotFoundException fnfex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Lets other code supply the playlist that expand and save use, without a load.
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist (nothing loaded) or an empty filename fails at once; the error broadcast
        // carries the filename, which may be null.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so isSaving reports true and onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist for writing; it replaces any earlier loader in the field.
        playlistLoader = new Playlist.PlaylistLoader(pl);
        if (playlistLoader == null)
            return;

        // Saving
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field, read by the broadcasts, and the preference, read by the static helpers, in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously on the calling thread, normally the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        if (readStatus(cw) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus readStatus = readStatus(cw);
        if (readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Sends the current status name; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(
                        PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING also counts as saving, matching an expand that may end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus readStatus = readStatus(cw);
        if (readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled by setting its state directly; while SAVING, the
        // loader is left running so the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do without an intent.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Written before the filename check, so isLoading reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; newLoadIntent always sends 0.
            final long maxAgeInMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist pl = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            pl = loadPlaylist(filename, maxAgeInMillis);
            // Any cancellation, whether from the flag, the loader or an expander left from an
            // earlier expand, wins even when a playlist was built, and loadedPlaylist is then not
            // updated.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getLoadedPlaylist see the
                // new playlist.
                loadedPlaylist = pl;
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(localIntent);
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set first, so isLoading, isSaving and isExpanding all report true during expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist pl = loadedPlaylist;
            if (pl != null) {
                final String id = pl.id;
                // Each resource id defaults to 0 when its extra is missing, which getStringArray
                // cannot resolve, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding;
                // An empty filename turns saving off; a null filename still honours the flag, and
                // savePlaylist then ends in ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before expansion is reported here; expandedPlaylist stays
                // null, and the !cancelled test below keeps a second error from being sent.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the loaded playlist's id, name and list paths, so the
                        // result keeps the same identity.
                        playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.fileListPath = pl.fileListPath;
                            playlistExpander.descriptionListPath = pl.descriptionListPath;
                            playlistExpander.titleListPath = pl.titleListPath;
                            playlistExpander.typeListPath = pl.typeListPath;
                            // The expanded and built playlist replaces loadedPlaylist below.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins even if a result was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the playlist object in the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast expanded playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers see the expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(localIntent);

                    // The save runs on the same worker thread after the broadcast, and its status
                    // replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    // A cancel before the expansion began was reported above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                // With no loaded playlist, the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when the playlist or filename
            // is missing.
            setStatus(PlaylistStatus.SAVING);
            final Playlist pl = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // The cancelling is done in onStartCommand, which runs before
            // the intent reaches this worker thread
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with earlier intents; stopSelf then asks the system to stop the
        // service, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
