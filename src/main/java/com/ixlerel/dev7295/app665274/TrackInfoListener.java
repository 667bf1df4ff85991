/*
 * Receives the track lookup for one audio item. It closes the player's dialog 3 and ends the
 * pending request, then fills the player's track-info fields from the item and the result, and
 * opens dialog 2.
 */
package com.ixlerel.dev7295.app665274;

final class TrackInfoListener implements TrackListener {
    TrackInfoListener(final Audioplayer_1586768427_8966f605d4 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.finishTrackInfoRequest();
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }

        // Shoutcast is cleared in both cases.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfo();
        // showingTrackInfo is set before dialog 2 is shown.
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586768427_8966f605d4 player;
}
