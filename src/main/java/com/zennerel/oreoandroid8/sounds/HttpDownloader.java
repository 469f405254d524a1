/*
 * Streams one HTTP response body into a file. The status and content type are checked before any
 * byte is written, and the listener gets the total size, progress reports and the chance to stop
 * the download.
 */
package com.zennerel.oreoandroid8.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
final class HttpDownloader {

    interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Refuses a non-OK status or a listed Content-Type with an IOException carrying the reason.
     * A download that does not run to its end, stopped by the listener or by a read error, leaves
     * no file.
     */
    static void download(String url, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request is sent here; nothing is written to the file for a status other than
            // 200.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + status + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lowercased, e.g. "Text/HTML;
                // charset=utf-8" becomes "text/html", so the list must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(url + ": unacceptable content type " + mimeType);
                }
            }
            // An unknown length (-1) is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // E.g. with an interval of 65536 and 8192-byte reads, the first report comes at
                // 65536 bytes and the next at 131072; if a read passes the mark, the next one
                // counts from the actual total.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        nextReport = downloaded + listener.getProgressInterval();
                        if (listener.onProgress(downloaded)) {
                            // Stopping by the listener returns normally, but complete stays false,
                            // so the partial file is deleted below.
                            return;
                        }
                    }
                }
                // A last report with the full count always follows the end of the stream; its
                // return value is ignored.
                listener.onProgress(downloaded);
                complete = true;
            } finally {
                out.close();
                in.close();
                // Runs on a read or write error as well as a stop, so no partial file is left.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // Disconnects on every path, including a refused status or content type.
            connection.disconnect();
        }
    }
}
