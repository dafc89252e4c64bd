/*
 * Specifies WelmelixDownloadTask's behaviour against a StubServer that serves a temporary folder
 * for each test. Its request log holds lines such as "GET /movie.mp4 Range: bytes=1200-". Every
 * task comes from task(), whose listener records each callback as a short string in events; it is
 * started with execute() and awaited with DownloadExample.runToEnd. Each test then checks events,
 * the request log and the files on disk. Partial files live under the downloads directory's
 * "movie" folder, finished ones under getExternalFilesDir(null)/movie. The cases cover plain
 * files, resumption, DASH, cancellation, errors and a caller-supplied transfer.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lorvafen.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelmelixDownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener events in arrival order, e.g. "bytes 5000/5000 100" then "done"; cleared between
     * the phases of a test.
     */
    private final List<String> events = new ArrayList<>();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Writes size bytes where byte i is i*31 truncated to 8 bits (i = 9 gives 279, stored as 23),
     * so a misplaced or missing range breaks the comparison. Parent folders are created first.
     */
    private byte[] servedFile(String path, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Builds a task for url under the name "movie" with a main-looper handler. The transfer
     * callback and finish callback may each be null.
     */
    private WelmelixDownloadTask task(String url, WelmelixDownloadTask.WelmelixDownloadCallback callback,
                                      WelmelixDownloadTask.WelmelixDownloadFinishCallback finishCallback)
            throws Exception {
        // onPreExecute records nothing, so events begins with the first progress, cancellation or
        // error.
        WelmelixDownloadTask.WelmelixDownloadEventListener listener =
                new WelmelixDownloadTask.WelmelixDownloadEventListener() {
                    public void onProgressUpdate(String filename, int totalCount, int currentCount, int percent) {
                        events.add("segment " + percent);
                    }

                    public void onProgressUpdate(String filename, long downloadedBytes, long totalBytes, int percent,
                                                 int totalCount, int currentCount) {
                        events.add("bytes " + downloadedBytes + "/" + totalBytes + " " + percent);
                    }

                    public void onWelmelixDownloadError(WelmelixDownloadException e) {
                        events.add("error");
                    }

                    public void onNetworkError(NetworkConnectedException e) {
                        events.add("network error");
                    }

                    public void onCancelled() {
                        events.add("cancelled");
                    }

                    public void onPreExecute() {
                    }

                    public void onPostExecute() {
                        events.add("done");
                    }
                };
        return new WelmelixDownloadTask(context, Uri.parse(url), "movie", listener,
                new Handler(Looper.getMainLooper()), callback, finishCallback);
    }

    private WelmelixDownloadTask task(String url) throws Exception {
        return task(url, null, null);
    }

    /**
     * Fails if the task has not reached FINISHED within runToEnd's limit of about ten seconds.
     */
    private static void assertFinished(WelmelixDownloadTask task) throws InterruptedException {
        DownloadExample.runToEnd(task);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private File downloads() {
        // Where partial downloads sit; tests put prefixes here to simulate an interrupted
        // download.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "movie");
    }

    private File files() {
        // Where finished downloads are expected to end up.
        return new File(context.getExternalFilesDir(null), "movie");
    }

    /** Whether the stub got a request that starts with this line. */
    private boolean requested(String line) {
        // A prefix match, so the line may leave out headers that follow it, such as Cookie.
        return server.requests.stream().anyMatch(request -> request.startsWith(line));
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void plainFileIsDownloadedFoundAndRemoved() throws Exception {
        byte[] data = servedFile("videos/movie.mp4", 300_000);
        String url = server.url() + "/videos/movie.mp4";
        WelmelixDownloadTask task = task(url);

        task.execute();
        assertFinished(task);

        assertEquals("done", last());
        // The byte event just before "done" must report all 300 000 bytes at 100 percent.
        assertEquals("bytes 300000/300000 100", events.get(events.size() - 2));
        File local = new File(files(), "movie.mp4");
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        assertFalse(downloads().exists());
        assertTrue(task.isDownloadCompleted());
        // For a plain file the local URI is the bare file path, with no scheme.
        assertEquals(local.getPath(), task.getLocalUri(Uri.parse(url), "movie").toString());

        // Removal deletes the whole movie folder, after which the task no longer counts as
        // completed.
        task.removeDownloadContent();
        assertFalse(files().exists());
        assertFalse(task.isDownloadCompleted());

        // Makes the stub omit Content-Length; a second download of the same file must still
        // produce identical bytes.
        server.sendLength = false;
        WelmelixDownloadTask chunked = task(url);
        chunked.execute();
        assertFinished(chunked);

        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void partialFileResumesWithRangeAnd416CountsAsComplete() throws Exception {
        byte[] data = servedFile("movie.mp4", 5000);
        String url = server.url() + "/movie.mp4";
        WelmelixDownloadTask task = task(url);
        // A 1200-byte prefix in downloads() simulates an interrupted download, so the task must
        // request only bytes 1200 onward.
        Files.write(new File(downloads(), "movie.mp4").toPath(), Arrays.copyOf(data, 1200));

        task.execute();
        assertFinished(task);

        assertTrue(requested("GET /movie.mp4 Range: bytes=1200-"));
        // Only one byte event is allowed, and its totals include bytes already on disk: fetching
        // the remaining 3800 still reports 5000/5000.
        assertEquals(Arrays.asList("bytes 5000/5000 100", "done"), events);
        assertArrayEquals(data, Files.readAllBytes(new File(files(), "movie.mp4").toPath()));

        events.clear();
        WelmelixDownloadTask again = task(url);
        // A complete copy makes the range start at 5000, the file's length, which HTTP answers
        // with 416 Range Not Satisfiable; the task must still finish normally.
        Files.write(new File(downloads(), "movie.mp4").toPath(), data);
        again.execute();
        assertFinished(again);

        assertTrue(requested("GET /movie.mp4 Range: bytes=5000-"));
        assertEquals(Arrays.asList("bytes 5000/5000 100", "done"), events);
        assertArrayEquals(data, Files.readAllBytes(new File(files(), "movie.mp4").toPath()));

        events.clear();
        // The stub now ignores Range and sends the whole file, so the task must not append it to
        // the 1200 bytes on disk; the result must equal the 5000-byte original.
        server.honourRange = false;
        WelmelixDownloadTask whole = task(url);
        Files.write(new File(downloads(), "movie.mp4").toPath(), Arrays.copyOf(data, 1200));
        whole.execute();
        assertFinished(whole);

        assertEquals(Arrays.asList("bytes 5000/5000 100", "done"), events);
        assertArrayEquals(data, Files.readAllBytes(new File(files(), "movie.mp4").toPath()));
    }

    @Test
    public void dashPresentationIsDownloadedWithItsCookie() throws Exception {
        DownloadExample.writeDash(new File(folder.getRoot(), "dash"), "");
        WelmelixDownloadTask task = task(server.url() + "/dash/manifest.mpd");
        // The cookie must accompany every request, manifest and segments alike.
        task.setCookie("session=abc");

        task.execute();
        assertFinished(task);

        // Three segments give integer percentages 1*100/3 = 33, 2*100/3 = 66 and 100; init.mp4
        // adds no segment event.
        assertEquals(Arrays.asList("segment 33", "segment 66", "segment 100", "done"), events);
        for (String name : new String[] {"manifest.mpd", "init.mp4", "seg1.m4s", "seg2.m4s", "seg3.m4s"}) {
            assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "dash/" + name).toPath()),
                    Files.readAllBytes(new File(files(), name).toPath()));
        }
        assertTrue(task.isDownloadCompleted());
        // The request count is fixed at six, so any extra or missing fetch fails the test.
        assertEquals(6, server.requests.size());
        for (String request : server.requests) {
            assertTrue(request, request.contains("Cookie: session=abc"));
        }
    }

    @Test
    public void dashResumesFromTheLastSegmentOnDisk() throws Exception {
        File served = new File(folder.getRoot(), "dash");
        DownloadExample.writeDash(served, "");
        // init, seg1 and seg2 are pre-seeded in downloads() to simulate a download stopped during
        // the second segment.
        downloads().mkdirs();
        for (String name : new String[] {"init.mp4", "seg1.m4s", "seg2.m4s"}) {
            Files.copy(new File(served, name).toPath(), new File(downloads(), name).toPath());
        }
        WelmelixDownloadTask task = task(server.url() + "/dash/manifest.mpd");

        task.execute();
        assertFinished(task);

        // Resumption starts at segment 2, so the first event is already 66 percent.
        assertEquals(Arrays.asList("segment 66", "segment 100", "done"), events);
        // seg1 must not be fetched again. seg2, the last segment on disk, is re-requested from
        // byte 3, its full length, which confirms it.
        assertFalse(String.join("\n", server.requests), String.join("\n", server.requests).contains("seg1"));
        assertTrue(requested("GET /dash/seg2.m4s Range: bytes=3-"));
        assertTrue(task.isDownloadCompleted());
    }

    @Test
    public void dashSegmentsAreNumberedFromTheStartNumber() throws Exception {
        File served = new File(folder.getRoot(), "dash");
        DownloadExample.writeDash(served, "");
        // startNumber 0 makes the template expand to seg0, seg1 and seg2, so seg3 must never be
        // requested.
        Files.writeString(new File(served, "manifest.mpd").toPath(),
                String.format(DownloadExample.MPD, "", "").replace("startNumber=\"1\"", "startNumber=\"0\""));
        Files.write(new File(served, "seg0.m4s").toPath(), new byte[] {0, 9, 9});
        WelmelixDownloadTask task = task(server.url() + "/dash/manifest.mpd");

        task.execute();
        assertFinished(task);

        assertEquals("done", last());
        assertTrue(new File(files(), "seg0.m4s").exists());
        assertFalse(requested("GET /dash/seg3.m4s"));
    }

    @Test
    public void modifiedMpdReplacesTheDownloadedOneAndItsLocalPathsAreFetchedRemotely() throws Exception {
        DownloadExample.writeDash(new File(folder.getRoot(), "dash"), "");
        File modified = folder.newFile("modified.mpd");
        // The replacement manifest's template points at absolute paths inside downloads().
        Files.writeString(modified.toPath(), String.format(DownloadExample.MPD, downloads() + "/", downloads() + "/"));
        WelmelixDownloadTask task = task(server.url() + "/dash/manifest.mpd");
        // The replacement must become manifest.mpd in the final folder, with the downloaded
        // manifest kept beside it as manifest.mpd.bak.
        task.setModifiedMpdPath(modified.getPath());
        String modifiedText = Files.readString(modified.toPath());

        task.execute();
        assertFinished(task);

        assertEquals("done", last());
        assertEquals(modifiedText, Files.readString(new File(files(), "manifest.mpd").toPath()));
        assertTrue(new File(files(), "manifest.mpd.bak").exists());
        assertTrue(new File(files(), "seg3.m4s").exists());
        // Even with local paths in the replacement, init.mp4 must still be fetched from the
        // manifest's remote folder, starting at byte 0.
        assertTrue(requested("GET /dash/init.mp4 Range: bytes=0-"));
    }

    @Test
    public void terminateCancelsAndMovesNothing() throws Exception {
        servedFile("movie.mp4", 1000);
        WelmelixDownloadTask task = task(server.url() + "/movie.mp4");

        task.execute();
        // terminate right after execute: the first event must be "cancelled", no "done" may
        // follow, and nothing reaches files().
        task.terminate();
        assertFinished(task);

        assertEquals("cancelled", events.get(0));
        assertFalse(events.contains("done"));
        assertFalse(files().exists());
    }

    @Test
    public void errorsReachTheListenerThroughTheHandler() throws Exception {
        // A URL path ending in ".." must end in onNetworkError with no request reaching the stub,
        // and nothing may be written next to the movie folder.
        WelmelixDownloadTask outside = task(server.url() + "/videos/..");
        outside.execute();
        assertFinished(outside);

        assertEquals(Arrays.asList("network error"), events);
        assertTrue(server.requests.isEmpty());
        assertEquals(Arrays.asList("movie"), Arrays.asList(downloads().getParentFile().list()));

        events.clear();
        // A ten-byte file of non-text bytes named manifest.mpd must produce
        // onWelmelixDownloadError and leave no final folder.
        servedFile("broken/manifest.mpd", 10);
        WelmelixDownloadTask broken = task(server.url() + "/broken/manifest.mpd");
        broken.execute();
        assertFinished(broken);

        assertEquals(Arrays.asList("error"), events);
        assertFalse(files().exists());

        events.clear();
        String unreachable = server.url() + "/movie.mp4";
        // With the stub closed the connection fails, and this must surface as onNetworkError.
        server.close();
        WelmelixDownloadTask offline = task(unreachable);
        offline.execute();
        assertFinished(offline);

        assertEquals(Arrays.asList("network error"), events);
    }

    @Test
    public void callersCallbackTransfersAndFinishCallbackIsCalled() throws Exception {
        List<String> calls = new ArrayList<>();
        WelmelixDownloadTask task = task(server.url() + "/videos/movie.mp4",
                (path, totalCount, currentCount, fileName) -> {
                    calls.add(path + " " + totalCount + " " + currentCount);
                    try {
                        Files.write(new File(fileName).toPath(), new byte[] {7});
                    } catch (java.io.IOException e) {
                        throw new NetworkConnectedException(e);
                    }
                    return true;
                },
                () -> calls.add("finished"));

        task.execute();
        assertFinished(task);

        assertEquals(Arrays.asList(server.url() + "/videos/movie.mp4 1 1", "finished"), calls);
        assertTrue(server.requests.isEmpty());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(files(), "movie.mp4").toPath()));
    }
}
