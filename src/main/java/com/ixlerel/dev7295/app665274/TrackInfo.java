/*
 * Captures three tags from a retriever whose data source is already set, as final fields.
 */
package com.ixlerel.dev7295.app665274;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as its tags give them; null for a tag the track lacks.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String year;

  /**
   * Must run before the retriever is released, since it reads straight from it.
   */
  TrackInfo(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
