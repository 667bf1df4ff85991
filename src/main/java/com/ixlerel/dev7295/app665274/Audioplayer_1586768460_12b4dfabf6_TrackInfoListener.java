/*
 * Callback for a track-info lookup on one item that fills the activity's trackInfo fields and then
 * opens dialog 2. The item gives the title and description, the TrackInfo gives artist, album and
 * year, and the Shoutcast field is always cleared.
 */
package com.ixlerel.dev7295.app665274;

final class Audioplayer_1586768460_12b4dfabf6_TrackInfoListener implements TrackListener {
    final Audioplayer_1586768427_8966f605d4 player;
    final AudioItem item;

    Audioplayer_1586768460_12b4dfabf6_TrackInfoListener(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the request finished on both the null and non-null paths, before
        // any field changes.
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        // Title and description come from the item, so they show even when trackinfo is null.
        player.trackInfoTitle = item.title;
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            // Blank values replace the artist, album and year of the previous track.
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // Fields are set and views refreshed before showDialog, so the dialog opens with this
        // track's values.
        player.refreshTrackInfo();
        player.showingTrackInfo = true;
        // Unlike TrackInfoRunnable, the dialog is prepared only after the fields are set and
        // refreshed.
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
