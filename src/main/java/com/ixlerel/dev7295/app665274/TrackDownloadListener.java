package com.ixlerel.dev7295.app665274;

/**
 * Passes download results for one item to the player. Status updates only record the last reported
 * uri.
 */
final class TrackDownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586768402_6c561e6c2b player;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1586768402_6c561e6c2b audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The result is forwarded with the item this listener was built for.
        Audioplayer_1586768402_6c561e6c2b.access$3300(player, item, result);
    }

    @Override
    public final void onStatus(String uri, int progress) {
        // only the statuses -3 and -1 record the uri
        if (progress == -3 || progress == -1) {
            player.lastReportedUri = uri;
        }
    }
}
