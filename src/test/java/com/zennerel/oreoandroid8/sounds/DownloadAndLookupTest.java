/*
 * Calls HttpDownloader.download and StreamLoadTask directly against LocalServer, with no screen or
 * host. Each case checks how a bad answer is refused or reported: an HTTP error, a refused content
 * type, a listener asking to stop, and the three stream lookup failure codes.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The two HTTP clients' refusals: HttpDownloader's, and StreamLoadTask's failure codes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndLookupTest {

    private LocalServer server;

    @Before
    public void serve() throws IOException {
        server = new LocalServer();
        // Set here because no AndroidHost is built in this class; AsyncTasks then run inside
        // execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Records the total size and the number of progress reports; the value of stop is what each
     * report answers.
     */
    private static final class Progress implements HttpDownloader.DownloadListener {
        long total;
        int reports;
        boolean stop;

        @Override
        public int getProgressInterval() {
            return 100;
        }

        @Override
        public boolean onProgress(long downloadedBytes) {
            reports++;
            return stop;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }
    }

    @Test
    public void downloaderRefusesBadAnswersAndStopsWhenAsked() throws IOException {
        File file = File.createTempFile("download", ".ogg");
        try {
            // Nothing is served at this path, so the download fails with a 404 in its message.
            HttpDownloader.download("http://sounds.example.com/missing.ogg", file, "audio/*", null, new Progress());
            fail("404 accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        server.serve("/page.ogg", 200, "text/html; charset=utf-8", new byte[10]);
        try {
            // A content type that carries a charset is still refused when its base type is on the
            // list.
            HttpDownloader.download("http://sounds.example.com/page.ogg", file, "audio/*",
                    Collections.singletonList("text/html"), new Progress());
            fail("text/html accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("text/html"));
        }
        byte[] sound = new byte[65536];
        Arrays.fill(sound, (byte) 3);
        server.serve("/sound.ogg", 200, "audio/ogg", sound);
        Progress whole = new Progress();
        // The same refused list lets audio/ogg through. 65,536 bytes against an interval of 100
        // gives more than one report.
        HttpDownloader.download("http://sounds.example.com/sound.ogg", file, "audio/*",
                Collections.singletonList("text/html"), whole);
        assertEquals(sound.length, whole.total);
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        assertTrue(whole.reports > 1);
        Progress stopped = new Progress();
        stopped.stop = true;
        // A listener that answers true stops the download at the first report and leaves no file
        // behind.
        HttpDownloader.download("http://sounds.example.com/sound.ogg", file, "audio/*", null, stopped);
        assertEquals(1, stopped.reports);
        assertFalse("a stopped download leaves no file", file.exists());
    }

    private static int failure(String url) {
        // Stays 0 if onLoadFailed is never called.
        int[] code = {0};
        StreamMetadata[] shown = {null};
        new StreamLoadTask(new StreamLoadTask.TrackListener() {
            @Override
            public void onTrackLoaded(StreamMetadata metadata) {
                shown[0] = metadata;
            }

            @Override
            public void onLoadFailed(String failedUrl, int failure) {
                assertEquals(url, failedUrl);
                code[0] = failure;
            }
        }).execute(url);
        // The listener callbacks run on the main looper, so they have run once it is idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("a failure still shows the track", StreamMetadata.empty(), shown[0]);
        return code[0];
    }

    @Test
    public void streamLookupFailureCodes() {
        // The lookup targets /7.html on the stream's host, as the next serve shows; with nothing
        // served there, the result is -3.
        assertEquals("refused", -3, failure("http://radio.example.com:8000/live"));
        server.serve("/7.html", 200, "text/html", "<html>Not a status page</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("not a status page", -1, failure("http://radio.example.com:8000/live"));
        // Closing the server and using port 1 leaves nothing to connect to.
        server.close();
        assertEquals("unreachable", -2, failure("http://localhost:1/live"));
    }
}
