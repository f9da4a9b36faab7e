/*
 * AsyncTask that pairs a background delete loop with a callback run on the UI thread; the callback
 * is fixed at construction.
 */
package com.mivorio.dev710560.app829175;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given files off the UI thread and reports on the UI thread whether all were deleted
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean isComplete);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. For
            // example, with three paths where the second fails, the result is false but the third
            // is still deleted. No paths at all gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteComplete(result);
    }
}
