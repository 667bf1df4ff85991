/*
 * Pairs one AudioItem with a Downloads request so the activity can tell which item a status result
 * belongs to. On failure Downloads calls onResponse before onResult, so lastBadUri is already set
 * when handleDownloadResult receives the null result.
 */
package com.ixlerel.dev7295.app665274;

/**
 * Download callback for one track. The result is passed to handleDownloadResult for that same
 * item.
 */
final class Audioplayer_1586768460_12b4dfabf6_ItemLoadListener implements Downloads.DownloadListener {
    final Audioplayer_1586768427_8966f605d4 player;
    final AudioItem item;

    Audioplayer_1586768460_12b4dfabf6_ItemLoadListener(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        player.handleDownloadResult(item, result);
    }

    @Override
    public final void onResponse(String uri, int responseCode) {
        // Only codes -3 and -1 keep the failed URI in lastBadUri. Other errors leave no trace
        // here.
        if (responseCode == -3 || responseCode == -1) {
            player.lastBadUri = uri;
        }
    }
}
