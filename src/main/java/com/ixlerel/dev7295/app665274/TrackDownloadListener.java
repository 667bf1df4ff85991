/*
 * Download callback tied to one player and one audio item. Each result goes to the player's
 * handleDownloadResult with that item, and a matching response code stores its uri in the player's
 * lastBadUri, replacing any earlier one.
 */
package com.ixlerel.dev7295.app665274;

final class TrackDownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586768427_8966f605d4 player;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1586768427_8966f605d4 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        player.handleDownloadResult(item, result);
    }

    @Override
    public final void onResponse(String uri, int responseCode) {
        // only the statuses -3 and -1 record the uri
        if (responseCode == -3 || responseCode == -1) {
            player.lastBadUri = uri;
        }
    }
}
