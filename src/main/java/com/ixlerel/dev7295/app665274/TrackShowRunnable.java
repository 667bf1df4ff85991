package com.ixlerel.dev7295.app665274;

/**
 * Shows the info dialog for an item without a lookup. Only title and location are filled; the
 * other fields are empty strings.
 */
final class TrackShowRunnable implements Runnable {
    final Audioplayer_1586768402_6c561e6c2b player;

    final AudioItem item;

    TrackShowRunnable(Audioplayer_1586768402_6c561e6c2b audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1586768402_6c561e6c2b.access$5300(player);
        Audioplayer_1586768402_6c561e6c2b.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1586768402_6c561e6c2b.access$5100(player);
        player.trackInfoShowing = true;
        player.showDialog(2);
    }
}
