/*
 * onStartCommand runs on the main thread and puts up the notification before the intent reaches
 * the worker queue. onHandleIntent then saves the registered map and broadcasts the result, and
 * onDestroy cancels a save still running.
 */
package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map AudioCacheService has registered under the FILENAME extra to that file in
 * the app's private files, and answers with SAVED, CANCELLED or ERROR (FILENAME echoed).
 * AudioCacheService starts it as a foreground service, so on Android O and later each start shows
 * the saving notification, on the "audio_cache" channel that AudioCacheService creates; the
 * notification goes when the service ends.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set around the save; a stop of the service cancels it.
     */
    private volatile CancellableTask currentTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later a service started as foreground must call startForeground soon after it
        // starts or the system stops it, so the notification goes up before the intent is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancellableTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.FILENAME");
        // When no map is registered under the name, the result stays ERROR and the file is left
        // untouched.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        final CancellableTask task = new CancelSignal();
        currentTask = task;
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName, task);
                // A cancelled save returns normally and leaves the old file, so only the flag
                // tells the two answers apart.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        currentTask = null;
        Intent bi = new Intent("com.ixlerel.dev7295.app665274.AudioCacheSaver.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed here, whereas the loader copies every request extra.
        bi.putExtra("com.ixlerel.dev7295.app665274.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
