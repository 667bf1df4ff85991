/*
 * Downloads builds one only around a parsed AudioSource; a failure yields a null result instead.
 */
package com.ixlerel.dev7295.app665274;

/**
 * What Downloads read from a live stream's status page.
 */
final class DownloadResult {
  final AudioSource source;

  DownloadResult(AudioSource source) {
    this.source = source;
  }
}
