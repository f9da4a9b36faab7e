/*
 * Static helpers for fetching over HTTP. openConnection sends the GET and turns error statuses
 * into IOExceptions, hasUnacceptableContentType inspects the response's media type, and
 * downloadToFile streams the body to disk. A caller opens the connection first, may check its
 * type, then passes it to downloadToFile, which always disconnects it. Progress reports and
 * stopping go through the TransferListener the caller supplies.
 */
package com.mivorio.dev710560.app829175;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies to files, reporting progress to a listener.
 */
final class HttpFetcher {

    interface TransferListener {
        void setTotalBytes(long totalBytes);

        /**
         * Size of the copy buffer, allocated once per download; each progress report follows a
         * read of at most this many bytes.
         */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long downloadedBytes);
    }

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection; an HTTP error status (400 and up) throws an IOException.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so the timeouts and headers above must be set before
        // it. Codes below 400, such as 200, return the open connection.
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            // The message names the status and the url; for example, a 500 reply gives "HTTP 500
            // for " followed by the url.
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * True when the media type, before any ';' parameters, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // For example, "audio/mpeg; charset=x" becomes "audio/mpeg", and a type without ';' is
        // only trimmed. The comparison ignores case and skips null entries.
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (type != null && type.trim().equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file in chunks of the listener's buffer size, reporting the bytes so
     * far after each chunk; stops when the listener returns true. A copy that ends early, stopped
     * or broken by an IOException, deletes the file it was writing.
     */
    static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        try {
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytesSoFar = 0;
            try (InputStream in = connection.getInputStream()) {
                boolean complete = false;
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        bytesSoFar += read;
                        if (listener.onProgress(bytesSoFar)) {
                            break;
                        }
                    }
                    // read is -1 only when the stream ended. After a break on the listener's
                    // request it still holds the last chunk size, so the file counts as incomplete
                    // and is deleted.
                    complete = read == -1;
                } finally {
                    if (!complete) {
                        file.delete();
                    }
                }
            }
        } finally {
            // Runs on every path, including exceptions thrown by the listener.
            connection.disconnect();
        }
    }
}
