package com.ixlerel.dev7295.app665274;

final class Audioplayer_1586768460_12b4dfabf6$17 implements TrackListener {
    final Audioplayer_1586768427_8966f605d4 this$0;
    final AudioItem val$item;

    Audioplayer_1586768460_12b4dfabf6$17(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        // Title and description come from the item, so they show even when trackinfo is null.
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // Blank values replace the artist, album and year of the previous track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields are set and views refreshed before showDialog, so the dialog opens with this
        // track's values.
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
