package com.ixlerel.dev7295.app665274;

final class Audioplayer_1586768460_12b4dfabf6$18 implements Runnable {
    final Audioplayer_1586768427_8966f605d4 this$0;
    final AudioItem val$item;

    Audioplayer_1586768460_12b4dfabf6$18(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description, with all other
        // fields blanked.
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // Clearing these keeps another track's artist, album and year out of the dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
