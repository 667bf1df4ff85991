/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records
 * progress as a status held in a volatile field and in shared preferences, and it reports each
 * outcome through local broadcasts. onHandleIntent chooses work by intent action: load reads a
 * file with a PlaylistLoader and checks the file's age, expand rebuilds the static currentPlaylist
 * from four string-array resources with a PlaylistExpander, and save writes currentPlaylist out. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag a loader or
 * expander that is still running. Static helpers read the stored status so other components can
 * ask whether work is in progress.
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

import com.ixlerel.dev7295.app665274.Playlist.PlaylistExpander;
import com.ixlerel.dev7295.app665274.Playlist.PlaylistLoader;
import com.ixlerel.dev7295.app665274.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586768427_8966f605d4_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix, which getPrefix exposes; the extra keys
	 * use a separate fixed string.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager.";

	// task names
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	/**
	 * Acted on in onStartCommand rather than on the worker thread, so it takes effect while
	 * another intent is still being handled.
	 */
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";

	// extra data
	public static final String EXTRA_FILENAME = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This extra and the next three hold string-array resource ids for expansion, each read with a
	 * default of 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the file name extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7295.app665274.PlaylistManager.extra.PLAYLIST_ID";

	private static final String KEY_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	private static final String SHARED_PREFS_NAME = "com.ixlerel.dev7295.app665274.Audioplayer_1586768427_8966f605d4.PlaylistManager";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are shared with onStartCommand and onDestroy on the main thread while the
	 * worker uses them, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance. Expand and save read it, and
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A constructor is required, and must call the super {@link IntentService#IntentService(String)}
	 * constructor with a name for the worker thread.
	 */
	public Audioplayer_1586768427_8966f605d4_PlaylistManager() {
		super("Audioplayer_1586768427_8966f605d4_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform {@link #ACTION_LOAD} for the given file
	 * without a maximum age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The max age of 0 disables the age check, so a load started from here accepts a file of
		// any age, unlike the one-day default used when the extra is absent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586768427_8966f605d4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper sends through this, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// The cancel flags are set at once on the main thread, where the worker's later checks
			// see them. stopSelf ends the service after the queue drains, and the cancel intent
			// still queued by super does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With this default of one day, a file last modified 25 hours ago is reported STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty name fails before any loader is created, and the error broadcast
				// carries ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING even though loadPlaylist also returned null.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					// broadcastLoaded also makes this playlist the currentPlaylist.
					broadcastLoaded(playlist, fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so later changes to the static field do not affect this
				// expansion.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String oldId = oldPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name passes this test. If saving is asked for, savePlaylist then rejects
				// it and reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist newPlaylist;
				// Set only by a cancel intent that arrived in onStartCommand.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					newPlaylist = null;
				} else {
					final Resources res = getResources();

					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if (expander != null) {
							final String files[] = res.getStringArray(filesResId);
							final String titles[] = res.getStringArray(titlesResId);
							final String descriptions[] = res.getStringArray(descriptionsResId);
							final String trackTypes[] = res.getStringArray(trackTypesResId);

							// The source list paths are copied so that the expanded playlist keeps
							// those of the old one.
							expander.fileListPath = oldPlaylist.fileListPath;
							expander.descriptionListPath = oldPlaylist.descriptionListPath;
							expander.titleListPath = oldPlaylist.titleListPath;
							expander.typeListPath = oldPlaylist.typeListPath;

							newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				}

				// Checked after expand returns, because a cancel can arrive during expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before broadcastExpanded replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(newPlaylist);

					broadcastExpanded(newPlaylist);
					if (shouldSave) {
						savePlaylist(newPlaylist, fileName);
					}
				} else if (!cancelled) {
					// A cancel before the expansion began was reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Writing the status to preferences on each change lets the static isLoading-style queries see
	 * it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any previous loader. onDestroy leaves this one alone while the status is
		// SAVING.
		loader = new PlaylistLoader(playlist);

		if (loader != null) {
			try {
				// Only IOException is caught. Other exceptions leave the status at SAVING.
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// A cancel without an error leaves the status unchanged, and onHandleIntent
				// detects the cancellation itself.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				final long age = now - loader.lastModified;

				// A negative age (a modification time in the future) also counts as stale. For
				// example, with a max of 86400000 ms and a file changed 90000000 ms ago, age
				// exceeds the max and the status is STALE.
				if (maxAgeMillisecs > 0L && (age < 0L
						|| age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.build(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before the loaded broadcast goes out.
				AudioService.setPlaylist(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastLoaded(Playlist playlist, String fileName) {
		if (playlist == null) {
			return;
		}

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist.
		currentPlaylist = playlist;

		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Replaced before the broadcast for the same reason as in broadcastLoaded.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell the cause. The
	 * file name and id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here since the caller runs on
				// the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was stored. valueOf needs the stored string to be a constant
	 * name, which saveStatus always writes.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as saving, because an expand intent can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// Unless saving, a running or pending load is marked cancelled so its result is treated as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			// An active expansion is cancelled whatever the current status.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
