package com.ixlerel.dev7295.app665274;

/**
 * Fills the player's track info fields from the lookup result, then shows dialog 2 after removing
 * dialog 3.
 */
final class TrackInfoListener implements TrackListener {
    final Audioplayer_1586768402_6c561e6c2b player;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1586768402_6c561e6c2b audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        Audioplayer_1586768402_6c561e6c2b.access$5300(player);
        player.infoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year empty.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        // The comment field is always cleared.
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1586768402_6c561e6c2b.access$5100(player);
        player.trackInfoShowing = true;
        Audioplayer_1586768402_6c561e6c2b.access$5500(player);
        player.showDialog(2);
    }
}
