/*
 * Builds a tiny static DASH presentation on disk and runs a WelmelixDownloadTask against it under
 * Robolectric, printing every listener event. MPD is a format template whose two %s slots take one
 * prefix, placed before the initialization and media names. An empty prefix gives paths relative
 * to the manifest; a directory prefix gives paths into that directory. WelmelixDownloadTaskTest
 * reuses writeDash, runToEnd and MPD and edits the prefix and startNumber to steer the task.
 */
package com.welmelix.widevinelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.lorvafen.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Example: the download library's caller. Writes a small DASH presentation into the stub's folder,
 * downloads it with a WelmelixDownloadTask and prints what happened.
 * Run: mvn -q test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    /**
     * A 3-second presentation split into 1-second segments at timescale 1, numbered from
     * startNumber 1, so $Number$ expands to 1, 2 and 3. A single Representation is declared.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT3S\""
            + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period>\n"
            + "  <AdaptationSet mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1\" duration=\"1\" startNumber=\"1\" initialization=\"%sinit.mp4\""
            + " media=\"%sseg$Number$.m4s\"/>\n"
            + "   <Representation id=\"video\" bandwidth=\"1000\" codecs=\"avc1.42c00d\" width=\"16\" height=\"16\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    /** Writes an MPD whose SegmentTemplate names init.mp4 and seg1..3.m4s after the prefix, and those files. */
    static void writeDash(File dir, String segmentPrefix) throws Exception {
        dir.mkdirs();
        // Both %s slots receive the same prefix, the initialization name first and the media name
        // second.
        Files.writeString(new File(dir, "manifest.mpd").toPath(), String.format(MPD, segmentPrefix, segmentPrefix));
        // Each file is three bytes long, and segment i starts with byte i so the segments differ;
        // the resume test relies on this 3-byte length.
        Files.write(new File(dir, "init.mp4").toPath(), new byte[] {1, 2, 3});
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(dir, "seg" + i + ".m4s").toPath(), new byte[] {(byte) i, 9, 9});
        }
    }

    /** Idles the main looper, where progress and onPostExecute arrive, until the task has finished. */
    static void runToEnd(WelmelixDownloadTask task) throws InterruptedException {
        // Polls up to 1000 times, roughly ten seconds, idling the main looper each round so the
        // callbacks posted there run. The final idle drains anything still queued after the loop
        // ends.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadDashPresentation() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        writeDash(new File(content, "dash"), "");
        try (StubServer server = new StubServer(content)) {
            Uri uri = Uri.parse(server.url() + "/dash/manifest.mpd");
            // The name "movie" becomes the subfolder the files land in, as
            // WelmelixDownloadTaskTest checks.
            WelmelixDownloadTask task = new WelmelixDownloadTask(RuntimeEnvironment.getApplication(), uri, "movie",
                    new WelmelixDownloadTask.WelmelixDownloadEventListener() {
                        // Per-segment progress; for this three-segment presentation the tests see
                        // 33, 66 and 100 percent.
                        public void onProgressUpdate(String filename, int totalCount, int currentCount, int percent) {
                            System.out.println(filename + ": representation " + currentCount + "/" + totalCount
                                    + ", " + percent + " %");
                        }

                        // Byte-level progress; for a plain 300 000-byte file the tests see
                        // 300000/300000 at 100 percent as the last byte event.
                        public void onProgressUpdate(String filename, long downloadedBytes, long totalBytes,
                                                     int percent, int totalCount, int currentCount) {
                            System.out.println(filename + ": " + downloadedBytes + "/" + totalBytes + " bytes");
                        }

                        public void onWelmelixDownloadError(WelmelixDownloadException e) {
                            System.out.println("download error: " + e);
                        }

                        public void onNetworkError(NetworkConnectedException e) {
                            System.out.println("network error: " + e);
                        }

                        public void onCancelled() {
                            System.out.println("cancelled");
                        }

                        public void onPreExecute() {
                            System.out.println("download of " + uri + " starts");
                        }

                        public void onPostExecute() {
                            System.out.println("download finished");
                        }
                    }, new Handler(Looper.getMainLooper()), null);

            // execute() runs the work on AsyncTask's background executor; runToEnd then pumps the
            // main looper until the task finishes.
            task.execute();
            runToEnd(task);

            // After a successful download the tests expect isDownloadCompleted to be true and
            // getLocalUri to point under getExternalFilesDir(null)/movie.
            System.out.println("isDownloadCompleted(): " + task.isDownloadCompleted());
            System.out.println("getLocalUri(...): " + task.getLocalUri(uri, "movie"));
        }
    }
}
