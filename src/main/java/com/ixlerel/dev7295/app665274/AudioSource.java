/*
 * Immutable snapshot of one stream's server statistics, which Downloads fills from the parsed
 * status page and passes on inside a DownloadResult. Callers read the int fields directly and the
 * title through getSongTitle().
 */
package com.ixlerel.dev7295.app665274;

/**
 * A live stream's server status: online (non-zero status) or not, its listener counts, bitrate and
 * current song. none() stands for a stream whose status is unknown.
 */
final class AudioSource {
  /**
   * One shared instance with status 0, so it reads as offline, with zero counts and an empty
   * title.
   */
  private static final AudioSource NONE = new AudioSource(0, 0, 0, 0, 0, 0, "");

  final int status;
  final int currentListeners;
  final int uniqueListeners;
  final int peakListeners;
  final int maxListeners;
  final int bitrate;
  private final String songTitle;

  AudioSource(int status, int currentListeners, int uniqueListeners, int peakListeners,
      int maxListeners, int bitrate, String songTitle) {
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  static AudioSource none() {
    return NONE;
  }

  String getSongTitle() {
    return songTitle;
  }
}
