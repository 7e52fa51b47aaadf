/*
 * Deletes each given path on a background thread and hands one combined result to the listener on
 * the main thread.
 */
package com.mivorio.dev572857.app607068;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; a file that is already gone counts as deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener aListener) {
        listener = aListener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop is skipped and the result is true.
        boolean ok = true;
        for (String path : paths) {
            final File file = new File(path);
            // &= still runs the right side, so a failed delete does not stop the later paths being
            // tried; the result stays false once any one fails.
            ok &= !file.exists() || file.delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onResult(ok);
    }
}
