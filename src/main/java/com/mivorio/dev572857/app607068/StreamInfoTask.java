/*
 * Fetches a live stream's status page and turns it into a ShoutcastInfo. doInBackground builds the
 * page URL from the first argument, fetches it, strips the HTML tags and passes the rest to
 * ShoutcastInfo.parse. Each failure is handed to setError with one of three codes and yields null:
 * a non-200 answer gives ERROR_HTTP, text parse rejects gives ERROR_BAD_PAGE, and a thrown
 * exception gives ERROR_IO. read caps how much of any body is kept.
 */
package com.mivorio.dev572857.app607068;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the server status of a live stream from the SHOUTcast /7.html page of the stream's own
 * server, e.g. http://host:8000/;stream.mp3 gives http://host:8000/7.html.
 */
public class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public StreamInfoTask(Listener<ShoutcastInfo> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(urls[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Without a browser agent a SHOUTcast v1 server answers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                final InputStream error = connection.getErrorStream();
                // The server's error body is preferred; without one the message is the code and
                // reason, e.g. "404 Not Found".
                setError(error != null ? read(error) : status + " " + connection.getResponseMessage(), ERROR_HTTP);
                return null;
            }
            final String html = read(connection.getInputStream());
            // Tag removal turns e.g. "<html><body>3,1,5,100,2,128,Song</body></html>" into
            // "3,1,5,100,2,128,Song".
            final ShoutcastInfo info = ShoutcastInfo.parse(html.replaceAll("<[^>]*>", ""));
            if (info == null) {
                // The raw page becomes the error text, and null is still returned to the caller.
                setError(html, ERROR_BAD_PAGE);
            }
            return info;
        } catch (IOException | RuntimeException e) {
            setError(e.toString(), ERROR_IO);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads at most MAX_PAGE_BYTES as ISO-8859-1 and closes the stream. */
    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so up to 4095 bytes past MAX_PAGE_BYTES can be
            // kept. ISO-8859-1 maps every byte to one char, so decoding never fails.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
