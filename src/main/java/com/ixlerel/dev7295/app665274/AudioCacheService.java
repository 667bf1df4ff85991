/*
 * Keeps the per-file audio cache maps and coordinates the downloader, saver, loader and updater
 * services around them, relaying their answers to the app as LocalBroadcastManager broadcasts.
 * Requests arrive as start intents through onStartCommand or as direct calls through the binder,
 * and download starts FileDownloader with the current cache file name attached as a stamp. The
 * nested receivers route each answer by that stamp: updates for the current map are applied here,
 * and downloads finished under another cache file are forwarded to AudioCacheUpdater. A counter of
 * outstanding downloads holds the service in the foreground, and when it falls to zero the current
 * map is saved if it changed and the notification is removed. savingFile and loadingFile mark the
 * save and load in flight, so a repeat request for the same name is dropped until its service
 * answers.
 */
package com.ixlerel.dev7295.app665274;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nested receivers are inner classes that read and write this instance's fields directly, so
 * they are registered in onCreate and unregistered in onDestroy, and the static cache table is the
 * only state that outlives an instance.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // Cache maps by cache file name, shared with the saver and loader services
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver field is null until onCreate registers it and is reset to null by onDestroy
     * after unregistering, so the null checks in both places register and unregister each receiver
     * at most once per lifecycle.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, receives every status change after statusBroadcaster has stamped the change
     * time and sent the local broadcast.
     */
    private StatusListener statusListener;

    /**
     * Name of the cache file the current map belongs to; empty until a file is selected. download
     * and cancelDownload stamp it on each request, and FileDownloaderReceiver compares the stamp
     * on each answer with it to decide whether the answer belongs to this map.
     */
    private String currentFile = "";
    /**
     * When non-empty, a name whose load waits for the running save; each saver answer starts its
     * loader and clears it, and startLoader and the loader receiver also clear it once that name
     * is being or has been loaded.
     */
    private String queuedFile = "";

    /**
     * Name handed to the running loader, set by startLoader and cleared when that loader reports
     * cancellation, failure, or a normal load of the current file, and on destroy; it starts null,
     * which isLoading reads as not loading.
     */
    private String loadingFile;
    /**
     * Name handed to the running saver; startSaving drops a request for the same name while it is
     * set, and the saver receiver clears it on any answer naming it.
     */
    private String savingFile;

    /**
     * lastSaveTime is stamped when the saver's confirmation arrives and lastChangeTime on each
     * status change and each load; both start at 0, so a fresh service reports no change until
     * something happens.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs whose download has started and not yet been released. The set is made lazily and reset
     * to null when emptied, and isPending treats null as empty. pendingCount counts foreground
     * starts only, so the two can differ: a DOWNLOADING answer adds to the set without raising the
     * count.
     */
    private Set<String> pendingDownloads;
    private int pendingCount;

    /**
     * Passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Given to each map made current, so deletes the map performs by itself are reported as
     * DELETED or as an error message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Default map used before any cache file is selected. When the first file is selected and a
     * map is already registered for it, this map is merged into that one, so changes made before
     * the selection are kept.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private void showForegroundNotification(Notification notification) {
        // Each call counts one outstanding foreground start, and the receivers release one unit
        // per finished, cancelled or failed download. download calls this only when it starts a
        // download, so cache hits and offline calls are not counted.
        pendingCount++;
        // Each call uses the same notification id, so a second download replaces the shown
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set in onCreate; every broadcast helper and receiver sends through it, so none of them can
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Registers map under fileName in the process-wide table, or removes the entry when map is
     * null; null or empty names are ignored. The table is created lazily as a ConcurrentHashMap,
     * which allows lookups while other entries are being put or removed.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under fileName.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                result = caches.get(fileName);
            }
        }
        return result;
    }

    /**
     * Records in private preferences that fileName must not be loaded for merging again;
     * loadAndMerge reads the same preference file and key prefix. apply updates the in-memory
     * value at once and writes to disk in the background.
     */
    private static void setNotFoundFlag(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for fileName unless a save of that same name is already running. The map is
     * registered first, because the saver is only given the name and finds the map through the
     * static table. startForegroundService is used so the saver can run while the app is in the
     * background.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, map);
                i.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
                // Set before the start so a second request in the same pass is dropped; the saver
                // receiver ignores answers whose name differs from it.
                savingFile = fileName;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Makes fileName the current cache. With no registered map, a fresh empty one is registered
     * and the loader started, and it collects changes until the load reports back. With a
     * registered map, this service's listeners are attached, since it may have been built
     * elsewhere. With mergePrevious, the previous current map's entries are merged into it; without it,
     * they are dropped.
     */
    private void setCurrentCache(final String fileName, final boolean mergePrevious) {
        final AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // A placeholder that collects changes until the loader answers; the LOADED handler
            // then calls setCurrentCache again with mergePrevious true, merging it into the loaded
            // map, or skipping the merge if the name still maps to this placeholder. The previous
            // map is not merged on this path, whatever mergePrevious says.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusBroadcaster;
            registerCache(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusBroadcaster;
            // The identity test keeps a map from merging into itself when fileName already points
            // at the current map.
            if (mergePrevious && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // The name is switched only after the map, so both always describe the same cache when
        // this returns.
        currentFile = fileName;
    }

    /**
     * Saves the current map under currentFile only when a change came after the last confirmed
     * save; runs each time the outstanding download count reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Attached to every map made current. Each status change stamps lastChangeTime, which makes
     * hasChangedSinceSave true and so lets the next saveIfChanged write the map, then goes out as
     * a STATUS_CHANGE broadcast and to statusListener.
     */
    private AudioCacheController.StatusListener statusBroadcaster =
            new AudioCacheController.StatusListener() {
                @Override
                public void onStatusChanged(
                        String file, CacheItem.CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(file, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(file, status);
                    }
                }
            };

    /**
     * Sent by download instead of starting a transfer when the item is cached and its file exists
     * on disk.
     */
    private void broadcastAlreadyInCache(
            final String fromUri, final String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * status must be non-null, since its name is read here; the status travels as its enum name.
     */
    private void broadcastStatusChange(
            final String fileName, final CacheItem.CacheStatus status) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.STATUS", status.name());
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a loaded map becomes current or has the current map merged into it; in the merge
     * case FILENAME is the loaded file's name, which differs from currentFile.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Error broadcast with no ERROR_MESSAGE extra, used for saver and loader failures and for
     * download errors that carried no text.
     */
    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Same ERROR action with a message; fileName may be a URI key, as deleteCallback and
     * deleteCachedFile pass one.
     */
    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
                "com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by saver and loader cancellations, so listeners cannot tell from the broadcast alone
     * which of the two was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent for each finished download this service sees, whether the answer came straight from
     * FileDownloader or through AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used by both delete paths: the map's own deleteCallback and the task started in
     * deleteCachedFile.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Both values come from System.currentTimeMillis. Example: a change at 5000 and a save
     * confirmed at 4800 give true; a later confirmation at 5200 gives false. A change stamped in
     * the same millisecond as the confirmation counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so download and the PROGRESS handler only change text and progress on
     * the same builder. The channel id matches the channel onCreate creates on Android O and
     * later, and setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, and always writes the current map, whatever
     * name is given.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Adding a URI already in the set changes nothing, since ArraySet keeps one copy of each
     * value.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles FileDownloader answers. An answer is applied when its stamp equals currentFile or
     * its URI is in the current map, so new items started for the current file get through before
     * the map knows them. The action tests are separate ifs, but an intent has one action, so one
     * block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;
            boolean forCurrentFile;
            final PendingIntent autoplay;

            fileName = intent.getStringExtra(
                    "com.ixlerel.dev7295.app665274.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for the current cache file are handled even if the item is not in the map
            forCurrentFile = (fileName != null && fileName.equals(currentFile));

            if ("com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile ||
                            cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.ixlerel.dev7295.app665274.extra.TO_PATH");
                        // The URI is tracked as pending even if this instance did not start it,
                        // but pendingCount is not raised, which is why each release clamps the
                        // count at zero.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        // Relayed under the AudioCache action so app listeners need only this
                        // service's broadcasts.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(
                                "com.ixlerel.dev7295.app665274.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile ||
                            cacheMap.contains(fromUri)) {
                        // The status is set before the release, so the save that may follow
                        // includes the CANCELLED state.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Releases one foreground unit for a transfer stamped with the current
                        // file or still tracked as pending.
                        if (forCurrentFile ||
                                isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                // An emptied set goes back to null, which isPending reads as no
                                // pending downloads.
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Example: with two downloads counted, the first release leaves 1 and
                            // the notification stays; the second reaches 0, saves if changed, and
                            // stopForeground(true) removes the notification. The clamp keeps a
                            // release without a matching start from going below zero.
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile ||
                            cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.ixlerel.dev7295.app665274.extra.TO_PATH");
                        // acknowledge starts from the stamp and is widened by isPending below;
                        // that check must come before the URI is removed from the set, or a
                        // pending download would never release its unit.
                        boolean acknowledge = forCurrentFile;
                        // Both the downloaded flag and the status are set; the status change
                        // passes through statusBroadcaster and so stamps lastChangeTime.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent runs only when the AUTOPLAY flag is true and
                        // the intent extra is present; a PendingIntent that was cancelled is
                        // ignored.
                        autoplay = intent.getBooleanExtra(
                                "com.ixlerel.dev7295.app665274.extra.AUTOPLAY", false) ?
                                intent.getParcelableExtra(
                                        "com.ixlerel.dev7295.app665274.extra.AUTOPLAY_INTENT") : null;
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        if (!acknowledge && isPending(fromUri)) {
                            acknowledge = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast whether or not a foreground unit is released.
                        broadcastDownloaded(fromUri, toPath);
                        if (acknowledge) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the URI was in the current map, handing the result to
                    // AudioCacheUpdater, which answers through AudioCacheUpdaterReceiver.
                    if (!forCurrentFile) {
                        // Record the download in the cache file it was started for
                        final String toPath = intent.getStringExtra(
                                "com.ixlerel.dev7295.app665274.extra.TO_PATH");
                        // Nothing is forwarded when the stamp, the URI or the path is null or
                        // empty.
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent(
                                    "com.ixlerel.dev7295.app665274.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, autoplay ones included, are
                                // copied first, so the three puts below override any same-named
                                // keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.ixlerel.dev7295.app665274.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.ixlerel.dev7295.app665274.extra.KEY", fromUri);
                            i.putExtra("com.ixlerel.dev7295.app665274.extra.PATH", toPath);
                            // Started with startForegroundService so the updater can run while the
                            // app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Progress does not change the map; it only updates the notification that download put
            // in the foreground.
            if ("com.ixlerel.dev7295.app665274.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile ||
                            cacheMap.contains(fromUri)) {
                        final long progress = intent.getLongExtra(
                                "com.ixlerel.dev7295.app665274.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra(
                                "com.ixlerel.dev7295.app665274.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra(
                                "com.ixlerel.dev7295.app665274.extra.TO_PATH");
                        // Shows only the last path segment. Example: /data/cache/a.mp3 gives
                        // a.mp3; C:\x\b.mp3 has no forward slash, so the backslash search gives
                        // b.mp3; a path with neither separator is shown whole, and a null path as
                        // empty text.
                        String filename = toPath != null ? toPath : "";
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                index++;
                                filename = toPath.substring(index);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reposting under the foreground id replaces the shown notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile ||
                            cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra(
                                "com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE");
                        // A non-empty message is relayed with the URI as FILE; otherwise an error
                        // without message goes out.
                        if (error != null && error.length() > 0) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(
                                    "com.ixlerel.dev7295.app665274.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE", error);
                            localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release as for a cancellation: one unit for a stamped or pending
                        // transfer.
                        if (forCurrentFile ||
                                isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only answers naming savingFile count, so a late answer for another name is ignored. Every
     * counted answer clears savingFile so a new save of that name can start, then starts the
     * queued load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The stamp is taken when the confirmation arrives, and hasChangedSinceSave
                    // compares later changes against it.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent localIntent = new Intent();
                    localIntent.setAction(
                            "com.ixlerel.dev7295.app665274.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime alone, so the map still counts as changed and
            // the next saveIfChanged writes it.
            if ("com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // A failed save likewise leaves the change time ahead of the save time, so the map is
            // written again later.
            if ("com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader answers. Loads started by loadAndMerge carry MERGE_AND_DELETE and
     * fold another cache file into the current map; other loads make the map for currentFile
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.ixlerel.dev7295.app665274.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // The current file is never merged into itself, and nothing happens when
                        // no map is registered under the loaded name.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = deleteCallback;
                                map.statusListener = statusBroadcaster;
                                // merge is called on the loaded map with the current one, and the
                                // loaded map then becomes current and is registered under
                                // currentFile, replacing that name's entry.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentFile, cacheMap);
                                // The loaded file sits in the app's private files; it is deleted
                                // in the background with its result ignored, the not-found flag
                                // keeps loadAndMerge from loading it again, and its table entry is
                                // removed.
                                File cacheFile = getFileStreamPath(fileName);
                                final String toDelete = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(new String[] {toDelete});
                                }
                                setNotFoundFlag(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamps a change so the merged map is written under currentFile at
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // A normal load of the current file: the map the loader registered
                        // replaces the placeholder made by setCurrentCache, with the placeholder's
                        // changes merged into it.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // A LOADED answer for any other name leaves loadingFile set.
                        loadingFile = "";
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // For a merge load a missing file is flagged so loadAndMerge skips it later; for a
            // normal load only the file in loadingFile is reported as an error. A null name is
            // ignored by setNotFoundFlag.
            if ("com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.ixlerel.dev7295.app665274.extra.MERGE_AND_DELETE", false)) {
                    setNotFoundFlag(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Merge-load errors are dropped without a flag, so loadAndMerge may try that file
            // again.
            if ("com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.ixlerel.dev7295.app665274.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater answers for downloads finished under another cache file, keyed by
     * the URI in KEY. Only keys still pending release a foreground unit; SAVED is broadcast as
     * DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.PATH");
                    // Same autoplay rule as for FileDownloader answers: flag and PendingIntent
                    // must both be present.
                    final PendingIntent autoplay = intent.getBooleanExtra(
                            "com.ixlerel.dev7295.app665274.extra.AUTOPLAY", false) ?
                            intent.getParcelableExtra(
                                    "com.ixlerel.dev7295.app665274.extra.AUTOPLAY_INTENT") : null;
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // The set is checked before removal, so the release happens at most once per
                    // pending key.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.ixlerel.dev7295.app665274.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A request for the name already loading is dropped. The loader is started with startService,
     * unlike the saver, and a matching queuedFile is cleared so the saver receiver does not load
     * it a second time.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(
                        "com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(i);

                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /** True from startLoader until its loader answers; a LOADED broadcast follows a load. */
    public final boolean isLoading() {
        return loadingFile != null && loadingFile.length() > 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance, through which clients call the
        // public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id matches the builder's, low importance with
        // lights and vibration off keeps progress updates quiet, and VISIBILITY_SECRET hides the
        // notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this replaces only a null or EMPTY one; the
        // status listener is attached in either case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusBroadcaster;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT, and a filter matches an intent only if it lists all of
            // the intent's categories, so each filter here must list it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared with registration so no save counts as running before this instance
                // starts one.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared with registration so isLoading is false until startLoader runs.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no answer changes state during teardown.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set; startSaving registers the map in the static table,
        // so the saver can still reach it after this service is gone.
        saveIfChanged();

        // The map stays in the static table, so its listeners are cleared to stop it calling back
        // into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // intent and its action must be non-null, since both are read without checks. Unknown
        // actions are ignored, and START and SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.ixlerel.dev7295.app665274.extra.FILENAME");
            // An empty or missing name falls back to currentFile; with neither, startSaving
            // receives a null or empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when a change came after
            // the last confirmed save.
            boolean shouldSave = !intent.getBooleanExtra(
                    "com.ixlerel.dev7295.app665274.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave() ;
            if (shouldSave) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.ixlerel.dev7295.app665274.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // An empty name with no current file leaves startLoader doing nothing.
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra(
                    "com.ixlerel.dev7295.app665274.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.ixlerel.dev7295.app665274.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.ixlerel.dev7295.app665274.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.ixlerel.dev7295.app665274.extra.AUTOPLAY_INTENT");
            // The result is not reported back to the sender; outcomes reach listeners as
            // broadcasts.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev7295.app665274.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra(
                    "com.ixlerel.dev7295.app665274.extra.FROM_URI");
            // The cache key travels in the FROM_URI extra.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: after the system kills the service it is not recreated unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * fileName must be non-null, since its length is read without a null check. The current file and
     * names flagged as not found are skipped. The loader's answer arrives in the MERGE_AND_DELETE
     * branch of AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // The flag is set when a merge load finds no file or when a merged file has been
                // deleted.
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
                    i.putExtra("com.ixlerel.dev7295.app665274.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(final String fromUri) {
        boolean result = false;
        if (pendingDownloads != null) {
            result = fromUri != null &&
                    pendingDownloads.contains(fromUri);
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or a download
     * was started; returns false when there is no map, the URI is null or empty, or
     * ConnectivityUtil reports no connection.
     */
    public final boolean download(
            final String fromUri, final boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayOnComplete) {
        // A second request for a pending URI starts nothing and counts no extra foreground unit.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            String result = "";
            // With overwrite, or when the cached file is gone from disk, the request falls through
            // to a new download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                result = cacheMap.getPath(fromUri);
                if (new File(result).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, result);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground unit is counted before the transfer is started, so any answer
                // that releases it finds the count already raised.
                showForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The directory is created before the path is handed out; a false result from
                // mkdirs, as when the directory exists, is ignored.
                new File(cacheMap.getDirectory()).mkdirs();
                result = cacheMap.createFileName(fromUri);
                // The generated name is stored first so getPath below returns the target path sent
                // as TO_PATH.
                cacheMap.setFileName(fromUri, result);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev7295.app665274.extra.TO_PATH",
                        cacheMap.getPath(fromUri));
                i.putExtra("com.ixlerel.dev7295.app665274.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.ixlerel.dev7295.app665274.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's answers and
                // compares it with currentFile.
                i.putExtra("com.ixlerel.dev7295.app665274.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.ixlerel.dev7295.app665274.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayOnComplete != null) {
                    i.putExtra("com.ixlerel.dev7295.app665274.extra.AUTOPLAY_INTENT",
                            autoplayOnComplete);
                }
                i.putExtra("com.ixlerel.dev7295.app665274.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.ixlerel.dev7295.app665274.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(i);
                // Marked pending after the start intent is sent; the DOWNLOADING answer adds it
                // again, which changes nothing.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the request goes to FileDownloader, whose
     * CANCELLED answer sets the status and releases the foreground unit.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent i = new Intent(
                        "com.ixlerel.dev7295.app665274.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra(
                        "com.ixlerel.dev7295.app665274.extra.FROM_URI", fromUri);
                i.putExtra(
                        "com.ixlerel.dev7295.app665274.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra(
                        "com.ixlerel.dev7295.app665274.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, before any delete has finished and even when the
     * stored path is empty; the outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String fileKey) {
        boolean result = false;
        if (cacheMap != null &&
                fileKey != null && fileKey.length() > 0) {
            if (cacheMap.isCached(fileKey)) {
                final String path = cacheMap.getPath(fileKey);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted in the background; a missing one only has its
                    // flag and status reset at once, with no broadcast.
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The service may be destroyed before the delete finishes.
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(fileKey, false);
                                        cacheMap.setStatus(fileKey, CacheItem.CacheStatus.READY);
                                    }
                                    // DELETED is broadcast even when the map was cleared before
                                    // the task finished.
                                    broadcastDeleted(fileKey, path);
                                } else {
                                    broadcastErrorMessage(fileKey,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }

                        });
                        task.execute(new String[]{path});
                    } else {
                        cacheMap.setDownloaded(fileKey, false);
                        cacheMap.setStatus(fileKey, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Each setter forwards to the current map and does nothing once onDestroy has cleared it.
     */
    public final void setItemSize(final String fileKey, final int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fileKey, size);
        }
    }

    public final void setItemSizeAndStatus(final String fileKey, final int size, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(fileKey, size, status);
        }
    }

    public final void setItemFlag(final String fileKey, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileKey, downloaded);
        }
    }

    public final void setItemStatus(String fileKey, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileKey, status);
        }
    }

    /**
     * Same as download without overwrite, autoplay or a completion intent, so an item already on
     * disk is not fetched again.
     */
    public final boolean downloadIfMissing(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String fileKey) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fileKey);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * These lookups return false or an empty string once cacheMap is null.
     */
    public final boolean hasItem(String fileKey) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fileKey);
        }
        return result;
    }

    public final boolean isCached(String fileKey) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fileKey);
        }
        return result;
    }

    public final String getAudioCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    public final String getFilePath(String fileKey) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fileKey);
        }
        return result;
    }

    public final String getFileName(String fileKey) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(fileKey);
        }
        return result;
    }

    /**
     * fileName must be non-null. Selecting the current name does nothing. With no current file,
     * the current map is adopted through setCurrentCache with merging; otherwise the current map
     * is registered and saved under its own name, and the new file is made current without
     * merging.
     */
    public final void selectFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                // Registered and saved unconditionally before the switch, since setCurrentCache
                // replaces cacheMap and the old map's changes survive only in that save.
                registerCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            // Also reached when cacheMap is null, switching files without saving.
            setCurrentCache(fileName, false);
        }
    }

}
