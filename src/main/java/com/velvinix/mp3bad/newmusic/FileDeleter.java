/*
 * Runs a single File.delete on the AsyncTask background thread and hands the result to a listener
 * on the main thread. One instance deletes one file and, like any AsyncTask, can be executed only
 * once.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used, and false comes back both when the file is missing and when
        // it cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // success is never null here, because doInBackground always returns a Boolean from
        // delete().
        listener.onResult(success);
    }
}
