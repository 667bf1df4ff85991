/*
 * Opens the track-info dialog for one item without any TrackInfo, leaving the same field values
 * that TrackInfoListener leaves for a null TrackInfo.
 */
package com.ixlerel.dev7295.app665274;

final class Audioplayer_1586768460_12b4dfabf6_TrackInfoRunnable implements Runnable {
    final Audioplayer_1586768427_8966f605d4 player;
    final AudioItem item;

    Audioplayer_1586768460_12b4dfabf6_TrackInfoRunnable(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description, with all other
        // fields blanked.
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        // Here the dialog is prepared before the fields change, the reverse of TrackInfoListener;
        // refreshTrackInfo runs only after all six fields are set.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        // Clearing these keeps another track's artist, album and year out of the dialog.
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
