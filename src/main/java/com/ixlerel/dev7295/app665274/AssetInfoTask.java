/*
 * Reads the tags off the main thread and reports back on it: doInBackground uses only the first
 * descriptor, and onPostExecute passes the result, possibly null, to the listener.
 */
package com.ixlerel.dev7295.app665274;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags and hands them to the listener; null when the file can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackListener listener;

  AssetInfoTask(TrackListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
    AssetFileDescriptor afd = afds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // The TrackInfo is built before the finally releases the retriever, so it must take the tags
      // it needs while being constructed.
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        // The retriever and the descriptor are freed on success and on failure alike; the task
        // owns the descriptor once it is passed in.
        retriever.release();
        afd.close();
      } catch (IOException e) {
        // Nothing more to free.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
