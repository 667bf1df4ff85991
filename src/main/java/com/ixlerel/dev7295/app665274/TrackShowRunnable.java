package com.ixlerel.dev7295.app665274;

/**
 * Shows the info dialog for an item without a lookup. Only title and description are filled; the
 * other fields are empty strings.
 */
final class TrackShowRunnable implements Runnable {
    final Audioplayer_1586768427_8966f605d4 player;

    final AudioItem item;

    TrackShowRunnable(Audioplayer_1586768427_8966f605d4 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
