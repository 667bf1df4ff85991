/*
 * Requests run one at a time on the IntentService worker thread. A fresh map is filled from the
 * file and handed to AudioCacheService only when the load was neither cancelled nor failed. The
 * answer is a local broadcast whose action ends with the result name.
 */
package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file in the app's private files, registers it with AudioCacheService
 * under that file name, and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The request's
 * extras (FILENAME, MERGE_AND_DELETE) are echoed on the answer.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set around the load; a stop of the service cancels it.
     */
    private volatile CancellableTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // A null intent carries no file name, so nothing is loaded and no answer is sent.
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.ixlerel.dev7295.app665274.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();
        final CancellableTask task = new CancelSignal();
        currentTask = task;
        String result;
        try {
            map.load(this, fileName, task);
            // A cancelled load returns normally with some items read, so the flag is checked to
            // keep a partial map from being registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        currentTask = null;
        Intent bi = new Intent("com.ixlerel.dev7295.app665274.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
