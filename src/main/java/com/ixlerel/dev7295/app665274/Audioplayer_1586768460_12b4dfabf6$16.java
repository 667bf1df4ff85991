package com.ixlerel.dev7295.app665274;

/**
 * Download callback for one track. The result is passed to loadTrackInfo for that same item.
 */
final class Audioplayer_1586768460_12b4dfabf6$16 implements Downloads.DownloadListener {
    final Audioplayer_1586768427_8966f605d4 this$0;
    final AudioItem val$item;

    Audioplayer_1586768460_12b4dfabf6$16(Audioplayer_1586768427_8966f605d4 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        this$0.handleDownloadResult(val$item, downloadresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other errors leave no trace
        // here.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
