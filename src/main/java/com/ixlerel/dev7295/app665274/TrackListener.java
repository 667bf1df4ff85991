/*
 * The single callback through which a track-info task delivers its result.
 */
package com.ixlerel.dev7295.app665274;

/**
 * Receives the tags a track-info task read; null when none could be read.
 */
interface TrackListener {
  void onTrackInfo(TrackInfo info);
}
