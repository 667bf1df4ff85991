package com.ixlerel.dev7295.app665274;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups, so the activity can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
