package com.velvinix.mp3bad.newmusic;

import android.os.AsyncTask;

/** The screens keep whichever track-info loader runs in one field of this type, to cancel it. */
public abstract class InfoLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
