/*
 * A caller runs the task with the stream's url. The background step derives the status page url
 * from the stream's protocol, host and port and fetches it with a browser User-Agent. read() caps
 * the body and parse() splits it into fields. On failure the background step leaves a code in
 * failure and keeps the url in a field. onPostExecute then reports both to the listener, which
 * always gets exactly one onTrackLoaded.
 */
package com.zennerel.oreoandroid8.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, "/7.html" at the stream's host and port, which
 * holds "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * song title". A failure is reported with the stream's url and a code, then the track is shown
 * without statistics.
 */
public class StreamLoadTask extends LoadTask<String, StreamMetadata> {

    public interface TrackListener {
        void onTrackLoaded(StreamMetadata metadata);

        /**
         * code -1: no status page in the answer; -3: the server refused the page (both mean the
         * url is not worth asking again); -2: the server could not be reached.
         */
        void onLoadFailed(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int REFUSED = -3;

    private final TrackListener listener;
    private String url;
    /**
     * Set only on the paths that return null and read only when the metadata is null; it stays 0
     * otherwise.
     */
    private int failure;

    public StreamLoadTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first url passed in is used.
        url = urls[0];
        try {
            // A malformed url throws MalformedURLException, an IOException, and so counts as
            // UNREACHABLE.
            URL stream = new URL(url);
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                            stream.getPort(), "/7.html").openConnection();
            try {
                // The server sends the status page, not the stream, to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 counts as REFUSED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = REFUSED;
                    return null;
                }
                return parse(read(connection.getInputStream()));
            } finally {
                // Disconnects on the refused path as well as after parsing.
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = UNREACHABLE;
            return null;
        }
    }

    private StreamMetadata parse(String page) {
        // Tags are stripped first, e.g. "<body>5,1,9,100,7,128,Song, Part 2</body>" becomes
        // "5,1,9,100,7,128,Song, Part 2"; the limit of 7 keeps the title's comma, so field 6 is
        // "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields throw ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException, both caught below as RuntimeException.
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (RuntimeException e) {
            failure = NOT_A_STATUS_PAGE;
            return null;
        }
    }

    /**
     * Reads at most 16 KB, which is plenty for a status page, in case the server answers with
     * the stream itself.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass 16384 bytes by up to one
            // buffer, at most 20479 bytes.
            while (page.size() < 16384 && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // On failure the listener first hears the url and code, then gets the shared empty
        // metadata.
        if (metadata == null) {
            listener.onLoadFailed(url, failure);
            metadata = StreamMetadata.empty();
        }
        listener.onTrackLoaded(metadata);
    }
}
