/*
 * Background service that marks one key of a named audio cache map as downloaded at a given path,
 * then writes the map back and reports the outcome through local broadcasts. Intents arrive in
 * onStartCommand on the main thread, which on Android O and later puts the service in the
 * foreground and handles CANCEL at once. The base class then passes each intent, one at a time, to
 * onHandleIntent on its worker thread. The currentTask field is shared by both threads, so a
 * cancel or onDestroy can interrupt a load or save that is running.
 */
package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Needs three non-empty extras: cache file name, key and path; if any is missing, only
     * BROADCAST_ERROR is sent.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev7295.app665274.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.ixlerel.dev7295.app665274.AudioCacheUpdater.action.CANCEL";
    /**
     * The three results are sent only through LocalBroadcastManager, so only receivers inside this
     * process get them, and they carry the request's extras so a receiver can match them to its
     * key.
     */
    public static final String BROADCAST_SAVED = "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev7295.app665274.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev7295.app665274.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev7295.app665274.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev7295.app665274.extra.PATH";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the worker thread while a load or save runs and read from the main thread to cancel
     * it.
     */
    private CancellableTask currentTask;
    private static String channelId = "audio_cache";
    /**
     * One fixed id, so each startForeground call reuses the same notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Records whether startForeground is in effect, so stopForeground and the flag reset happen
     * together.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcastCancelled(Intent intent) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_CANCELLED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastError(Intent intent) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            bi.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bi);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created in onCreate, so the channel exists before onStartCommand posts the saving
            // notification.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Copied into a local so the null check and cancel act on the same object even if the
        // worker thread clears the field in between.
        final CancellableTask task = currentTask;
        if (task != null) {
            task.cancel();
            currentTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit from this block still leaves the foreground state below
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Checks run in order, so for a missing file name neither the key nor the path is
                // read.
                if (cacheFileName == null || cacheFileName.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }

                // A fresh map is loaded from the file each time, so entries for other keys survive
                // the save.
                AudioCacheMap cacheMap = new AudioCacheMap();

                // onDestroy may null currentTask from another thread, so each step keeps its own
                // reference to the task it runs.
                CancellableTask task = currentTask = new CancelSignal();
                try {
                    // The task is handed to load so it can stop early; a cancelled load ends here
                    // before anything is saved.
                    cacheMap.load(this, cacheFileName, task);
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        currentTask = null;
                        break handle;
                    }
                    currentTask = null;
                } catch (FileNotFoundException fnfe) {
                    // a missing file is not an error, the map is updated anyway
                } catch (IOException e) {
                    // Any other read error stops here, so a file that could not be read is never
                    // overwritten.
                    e.printStackTrace();
                    broadcastError(intent);
                    currentTask = null;
                    break handle;
                }

                // change the cache status to downloaded and persist the cache map
                cacheMap.setPath(key, path);
                cacheMap.setLoaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // A new signal for the save, so a cancel arriving now interrupts the write.
                    task = currentTask = new CancelSignal();
                    try {
                        cacheMap.save(this, cacheFileName, task);
                        if (task.isCancelled()) {
                            broadcastCancelled(intent);
                            break handle;
                        }
                        currentTask = null;
                        // Saved is reported only when save returned without an exception and
                        // without being cancelled.
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_SAVED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtras(intent.getExtras());
                        broadcastManager.sendBroadcast(bi);
                        break handle;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when save threw an IOException: the stack trace is printed, the try
                // is left, and an error is broadcast.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        // Runs after every path through the labelled block, so each finished intent leaves the
        // foreground state.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each non-null intent, cancel included, raises the foreground notification before the
            // intent is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // Handled here on the main thread rather than in the queue, where it would wait behind
            // the running save.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final CancellableTask task = currentTask;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                // Stopping the service leads to onDestroy, which cancels any task again and clears
                // the foreground state.
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
