/*
 * Works on the IntentService's single worker thread, one request at a time: it resolves a file
 * name, picks the folder and MediaStore flag for the sound type, streams the track in, inserts the
 * row, and only then sets the system default. Every failure path ends in one ERROR broadcast and a
 * return, and success in one RINGTONE_SET broadcast. Broadcasts go only through
 * LocalBroadcastManager, so only receivers registered in this process hear them.
 */
package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into shared storage, registers it with MediaStore as a ringtone, notification or
 * alarm sound, and makes it the default of that type. Answers with a local RINGTONE_SET broadcast,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The audio folder extra is read only for items that are not remote.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev7295.app665274.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev7295.app665274.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev7295.app665274.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.ixlerel.dev7295.app665274.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev7295.app665274.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev7295.app665274.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * An intent matches only filters that hold all of its categories, so receivers must list
     * CATEGORY_DEFAULT in their filter. The message extra is left out when null, as on success.
     */
    private void broadcast(String action, String message) {
        Intent bi = new Intent(action);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null) {
            bi.putExtra(EXTRA_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    /**
     * Copies in 8 KB blocks until read returns -1. It closes only the output; the caller's finally
     * closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Runs even when a read or write throws, so the output stream is always released.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item gives a null name below and is refused with the filename error.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The name is the URI's last path segment, e.g. "sounds/bell.ogg" gives "bell.ogg". A URI
        // with no path segment gives null and is refused.
        String name = item == null ? null : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            broadcast(BROADCAST_ERROR, getString(R.string.unable_to_determine_filename));
            return;
        }

        String directory;
        String column;
        // Any type other than notification or alarm is stored in the ringtones folder and flagged
        // as a ringtone.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        }
        try {
            // Remote items are read over the network. Others are read from the assets under folder
            // + "/" + uri, so the folder extra must be set for them.
            InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(folder + "/" + item.uri);
            Uri uri;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // getMimeTypeFromExtension returns null for an extension it does not know, and the
                // column is then left null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(column, true);
                // From Android Q, MediaStore picks the file itself and is written through the
                // content URI; before, the file is written first and registered by its path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // insert returns null when MediaStore refuses the row; nothing is copied, and
                    // the null check after the finally reports it.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is ignored; if the folder is missing, the FileOutputStream
                    // throws and the error is broadcast.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // Closes the source on both branches, whether the copy and insert succeeded or
                // threw.
                in.close();
            }
            // A null row is turned into an IOException, so it gets the same ERROR broadcast as a
            // failed copy.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + name);
            }
            // Writing the system default can throw SecurityException, which the catch below also
            // turns into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, e.toString());
            return;
        }
        // Reached only after the default has been set.
        broadcast(BROADCAST_RINGTONE_SET, null);
    }
}
