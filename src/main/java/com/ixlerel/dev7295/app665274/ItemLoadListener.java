package com.ixlerel.dev7295.app665274;

/**
 * Passes download results to the player and keeps the response body for later use.
 */
final class ItemLoadListener implements Downloads.DownloadListener {
    final Audioplayer_1586768427_8966f605d4 player;
    final AudioItem item;

    ItemLoadListener(Audioplayer_1586768427_8966f605d4 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.player.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onResponse(String uri, int responseCode) {
        // Only these two codes store the URI. Any other code leaves the previous lastBadUri in
        // place.
        if ((responseCode == -3) || (responseCode == -1)) {
            this.player.lastBadUri = uri;
        }
    }
}
