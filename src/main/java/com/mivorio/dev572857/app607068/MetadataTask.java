package com.mivorio.dev572857.app607068;

/**
 * Base of the track-info lookups. The result goes to the listener on the UI thread; a cancelled
 * task reports nothing.
 */
public abstract class MetadataTask<P, R> extends android.os.AsyncTask<P, Void, R> {

    /** Receives the lookup result on the UI thread. */
    public interface Listener<R> {
        /** The result, or null when the lookup failed. */
        void onTrackInfo(R info);

        /** Called just before onTrackInfo(null) when the task recorded an error. */
        default void onError(String html, int code) { }
    }

    /** The reply was not a status page. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The lookup failed with an exception. */
    public static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. */
    public static final int ERROR_HTTP = -3;

    protected final Listener<R> listener;
    private String errorHtml;
    private int errorCode;

    protected MetadataTask(Listener<R> listener) {
        this.listener = listener;
    }

    /** Records why the lookup failed; reported in onPostExecute when the result is null. */
    protected final void setError(String html, int code) {
        errorHtml = html;
        // The error codes are negative; 0 means no error was recorded.
        errorCode = code;
    }

    @Override
    protected void onPostExecute(R result) {
        // A task without a listener reports nothing.
        if (listener == null) {
            return;
        }
        // onError only comes with a null result and a recorded non-zero code; onTrackInfo follows
        // in every case.
        if (result == null && errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onTrackInfo(result);
    }
}
