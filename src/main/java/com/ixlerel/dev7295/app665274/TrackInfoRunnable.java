/*
 * Runnable that shows one AudioItem's track info: it removes dialog 3, ends the request, fills
 * title and description from the item with the other fields blank, refreshes them, sets
 * showingTrackInfo, then shows dialog 2.
 */
package com.ixlerel.dev7295.app665274;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(final Audioplayer_1586768427_8966f605d4 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.finishTrackInfoRequest();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586768427_8966f605d4 player;
}
