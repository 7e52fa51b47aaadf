package com.mivorio.dev572857.app607068;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file, telling a listener of its progress. */
final class DownloadTask {

    interface ProgressListener {
        void setTotalBytes(long aLength);

        /** About how many bytes pass between two onProgress calls. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadTask() {
    }

    /**
     * Copies the reply into dest + ".part" and renames it to dest once complete. A reply other
     * than 2xx, or a Content-Type in unacceptableMimeTypes, throws IOException. When the listener
     * stops the download, the part file is deleted and the method returns normally.
     */
    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Only 2xx passes: 204 / 100 is 2 and is accepted, 304 / 100 is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            final String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // -1 when the server sent no length.
            listener.setTotalBytes(connection.getContentLength());
            // Writing to ".part" means dest only ever holds a complete file.
            final File part = new File(dest.getPath() + ".part");
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[64 * 1024];
                long total = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // A report is due once at least getBufferSize bytes arrived since the last
                    // one; with 64 KiB reads, a smaller size still gives at most one report per
                    // read.
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // A final report always follows with the full total, and the listener may still
                // stop here, which deletes the finished part file.
                stopped = stopped || listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(dest)) {
                throw new IOException("Cannot rename " + part + " to " + dest);
            }
        } finally {
            // Runs on every path, including the thrown IOExceptions.
            connection.disconnect();
        }
    }
}
