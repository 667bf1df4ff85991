/*
 * Entries are CacheItem records keyed by track URI, created on first write through item() and kept
 * in access order. Only a bare file name is stored, and getPath rebuilds the full path under
 * getDirectory each time. load and save share one record layout, and AudioCacheLoader and
 * AudioCacheSaver drive them on worker threads, polling the cancel signal once per item.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items by track URI, least recently used first. Once more than capacity
 * items are held, the eldest is dropped and its file deleted, and the deleteListener hears of it.
 * Every status set is reported to the statusListener. The service, the player, the update task
 * and the saver reach one map from several threads, so every member is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Set directly by watchers and called from setStatus while the map's lock is held, so the
     * callback runs on the setter's thread under that lock.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument turns on access order: every get or put moves the entry to the end, so
     * iteration runs from least to most recently used, and getItem, getStatus and isCached count
     * as uses.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Called after each put, so at most one entry goes per insert. Example:
                    // capacity 2 holding a and b, then put c: the size is 3, which exceeds 2, so a
                    // is dropped and b and c remain.
                    if (size() <= capacity) {
                        return false;
                    }
                    String name = eldest.getValue().filename;
                    // An item that never got a file name is dropped without touching the disk or
                    // telling the listener.
                    if (name != null && name.length() > 0) {
                        File file = new File(getDirectory(), name);
                        // A file that is already gone counts as a successful delete.
                        boolean success = !file.exists() || file.delete();
                        if (deleteListener != null) {
                            deleteListener.onResult(eldest.getKey(), file.getPath(), success);
                        }
                    }
                    return true;
                }
            };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * Not synchronized itself, because every caller already holds the lock; a put for a new key
     * can evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An item counts as cached only when it is marked available offline and has a file name; a
        // status alone is not enough.
        return item != null && item.availableOffline && item.filename.length() > 0;
    }

    /**
     * The cache's files lie in "audio_cache" under the app's external files directory, or under
     * its internal one when there is no external storage.
     */
    public String getDirectory() {
        Context context = AudioApp.getContext();
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The same URI always gets the same name, so a new download replaces the old file.
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
    }

    public synchronized String getPath(String key) {
        return new File(getDirectory(), getItem(key).filename).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last name of the path is kept, so the directory always comes from getDirectory.
        item(key).filename = new File(path).getName();
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).filename = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Creates the item if needed and notifies every time, even when the status is unchanged.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).availableOffline = downloaded;
    }

    public synchronized void setLoaded(String key, boolean loaded) {
        setDownloaded(key, loaded);
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        item(key).size = size;
        setStatus(key, status);
    }

    /**
     * The other map's items are newer: they replace this map's items of the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held, so the other map can't change during the copy. Each copied entry is
        // a put, so eviction may fire and the merged items become the most recent; putAll copies
        // references, so both maps then share the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads a file written by save from the app's private files; FileNotFoundException when there
     * is none. A cancel stops the reading, and the items read so far stay.
     */
    public synchronized void load(Context context, String fileName, CancellableTask task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // Layout: an int count, then per item the URI, file name and status name as UTF
            // strings, a boolean for offline and an int size. Existing keys are updated in place,
            // and because the file runs eldest first the reading restores the recency order. A
            // short file ends in EOFException and an unknown status name in
            // IllegalArgumentException.
            for (int n = in.readInt(); n > 0 && !task.isCancelled(); n--) {
                CacheItem item = item(in.readUTF());
                item.filename = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.availableOffline = in.readBoolean();
                item.size = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items, eldest first, to the app's private files. A cancelled save leaves the
     * file as it was.
     */
    public synchronized void save(Context context, String fileName, CancellableTask task) throws IOException {
        // The whole image is built in memory and the file is opened only after the loop, so a
        // cancel returns before anything is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (task.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.availableOffline);
            out.writeInt(item.size);
        }
        // MODE_PRIVATE replaces the file's contents with the new image.
        OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            file.write(bytes.toByteArray());
        } finally {
            file.close();
        }
    }
}
