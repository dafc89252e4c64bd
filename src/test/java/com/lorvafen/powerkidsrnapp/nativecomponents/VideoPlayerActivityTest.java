/*
 * Checks the player screen against a StubServer that a new temporary folder backs for each test.
 * It tests three things: the JavaScript call stores its arguments and yields an intent that opens
 * VideoPlayerActivity at the stored position; pausing sends the expected watch-time request; and
 * success, HTTP-error and transport-failure answers each reach the matching callback. A stub is
 * started before and closed after every test. Asynchronous results are awaited with bounded
 * polling loops.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorvafen.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ConnectException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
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
     * Passes the same fixed arguments as ReactHostExample, with only the API base URL varying.
     */
    private Intent navigateFromJavaScript(String apiBaseUrl) throws Exception {
        return ReactHostExample.navigateFromJavaScript(application, "client-1", apiBaseUrl, "user-token",
                "play-token", "user-7", server.url() + "/movie.mp4", "42.9", "\"Title\"", "Subtitle", "banner.png");
    }

    private ActivityController<VideoPlayerActivity> openPlayer() throws Exception {
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                navigateFromJavaScript(server.url() + StubServer.API_PATH)).setup();
    }

    @Test
    public void javaScriptCallStoresTheValuesAndOpensThePlayerAtTheWatchedTime() throws Exception {
        // The base URL is passed wrapped in JSON quotes; the next assertion expects them stripped
        // before storage. No report is sent in this test, so that address is never contacted.
        Intent intent = navigateFromJavaScript("\"http://127.0.0.1:1/api/\"");

        SharedPreferencesHelper preferences = new SharedPreferencesHelper(application);
        assertEquals("http://127.0.0.1:1/api/", preferences.getString(Config.API_BASE_URL, null));
        assertEquals("client-1", preferences.getString(Config.CLIENT_ID, null));
        assertEquals("user-token", preferences.getString(Config.WATCH_MOVIE_CONSTANTS.USER_TOKEN, null));
        assertEquals("play-token", preferences.getString(Config.WATCH_MOVIE_CONSTANTS.CONTENT_PLAY_TOKEN, null));
        assertEquals("user-7", preferences.getString(Config.WATCH_MOVIE_CONSTANTS.ID, null));
        assertEquals("banner.png", preferences.getString(Config.WATCH_MOVIE_CONSTANTS.BANNER, null));
        // "42.9" comes back as the int 42, so the fraction is dropped, not rounded.
        assertEquals(42, preferences.getInt(Config.WATCH_MOVIE_CONSTANTS.WATCHED_TIME, 0));
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VideoPlayerActivity.class.getName(),
                application.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The mask checks only that FLAG_ACTIVITY_NEW_TASK is among the flags, which Android
        // requires when starting an activity from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        assertEquals(Uri.parse(server.url() + "/movie.mp4"), activity.player.getCurrentMediaItem().playbackProperties.uri);
        // 42 stored seconds times 1000 gives the 42 000 ms position set in onCreate.
        assertEquals(42_000, activity.player.getCurrentPosition());
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals("Title", activity.getTitle());
        assertEquals("Subtitle", activity.getActionBar().getSubtitle());
    }

    @Test
    public void pausingReportsTheWatchedTimeToTheApi() throws Exception {
        // openPlayer stores the stub's API path as the base URL, so the pause report reaches the
        // stub.
        openPlayer().pause();

        for (int i = 0; i < 500 && server.watchedTime("user-7", "play-token") == null; i++) {
            Thread.sleep(10);
        }
        // The stub must hold exactly 42 s, the 42 000 ms seek position divided by 1000, with zero
        // tolerance.
        assertEquals(42f, server.watchedTime("user-7", "play-token"), 0);
        // Pins the wire format: a GET with the user id as client_uid, the play token as product_id
        // and seconds as current_time, and the user token sent as-is in Authorization. The most
        // recent request in the log is the one checked.
        assertEquals("GET /api/product/capture-watch-time?client_uid=user-7&product_id=play-token&current_time=42.0"
                + " Authorization: user-token Content-Type: application/json", server.requests.get(server.requests.size() - 1));
    }

    /**
     * Calls updateWatchedTime directly and returns the first answer, or null after 500 rounds.
     * Each round idles the main looper, where Retrofit on Android delivers callbacks, then waits
     * up to 10 ms on the queue.
     */
    private Object answer(VideoPlayerActivity activity) throws InterruptedException {
        // A thread-safe queue, since the callback and the polling loop need not share a thread.
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        activity.updateWatchedTime(new UpdateWatchedTimeCallback() {
            public void onSuccess(UpdateWatchedTimeResponse data) {
                answers.add(data);
            }

            public void onError(String message) {
                answers.add(message);
            }

            public void onError(NetworkError data) {
                answers.add(data);
            }
        });
        Object answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        return answer;
    }

    @Test
    public void answersReachTheCallback() throws Exception {
        VideoPlayerActivity activity = openPlayer().get();
        SharedPreferencesHelper preferences = new SharedPreferencesHelper(application);

        // The stub's success body carries code 200, a message, and success as the number 1.
        UpdateWatchedTimeResponse success = (UpdateWatchedTimeResponse) answer(activity);
        assertEquals(200, success.getCode());
        assertEquals("Watch time captured", success.getMessage());
        assertEquals(1, success.getSuccess());

        // With the user token cleared, the test expects the HTTP status text "Unauthorized"
        // through onError(String).
        preferences.putString(Config.WATCH_MOVIE_CONSTANTS.USER_TOKEN, "");
        assertEquals("Unauthorized", answer(activity));

        // Once the stub is closed the connection is refused, and the failure must arrive as a
        // NetworkError wrapping ConnectException.
        server.close();
        NetworkError error = (NetworkError) answer(activity);
        assertTrue(error.getCause() instanceof ConnectException);
    }
}
