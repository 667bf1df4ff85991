/*
 * Runs a MediaMetadataRetriever over the first given URL off the main thread, builds a TrackInfo
 * from its tags, and gives that, or null, to the listener on the main thread.
 */
package com.ixlerel.dev7295.app665274;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL and hands them to the listener; null when it can't be
 * read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackListener listener;

  RemoteInfoTask(TrackListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first URI is read; the header map selects the overload that accepts remote URLs.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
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
