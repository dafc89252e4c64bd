/*
 * Drives the JavaScript-to-native path end to end under Robolectric. The module from
 * ActivityStarterPackage is invoked reflectively with ten string arguments, and the intent it
 * started is read back from the shadow application. That intent then builds the player activity,
 * which is paused. A StubServer on a temporary folder serves both the movie file and the
 * watch-time API, and the pause report is awaited by polling the stub. VideoPlayerActivityTest
 * reuses navigateFromJavaScript.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.lorvafen.powerkidsrnapp.ActivityStarterPackage;
import com.lorvafen.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Example: the React Native host's part. Takes the module from ActivityStarterPackage, calls
 * navigateToVideoActivity as the bridge does for NativeModules.ActivityStarter, starts the activity
 * it asked for, pauses it, and prints what happened.
 * Run: mvn -q test -Dtest=ReactHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {

    /** Calls the module's @ReactMethod with JavaScript's arguments, as the bridge does; returns the started intent. */
    static Intent navigateFromJavaScript(Application application, Object... arguments) throws Exception {
        // get(0) takes the first module the package returns; a fresh ReactApplicationContext wraps
        // the application.
        NativeModule module = new ActivityStarterPackage()
                .createNativeModules(new ReactApplicationContext(application)).get(0);
        // Every @ReactMethod found is invoked with the same arguments, so each must accept them;
        // reflection throws IllegalArgumentException on a mismatch.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class)) {
                // Lets the call go through even when the method is not public.
                method.setAccessible(true);
                method.invoke(module, arguments);
            }
        }
        // Robolectric records startActivity calls instead of launching; this takes the next
        // recorded intent off that queue, or null if none was started.
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void openThePlayerFromJavaScript() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "movie.mp4").toPath(), new byte[1024]);
        try (StubServer server = new StubServer(content)) {
            Application application = RuntimeEnvironment.getApplication();
            // Argument order: client id, API base URL, user token, play token, user id, media URL,
            // watched time as text, title, subtitle and banner. VideoPlayerActivityTest expects
            // the quoted title to be stored unquoted and "42.9" to be stored as 42.
            Intent intent = navigateFromJavaScript(application, "client-1", server.url() + StubServer.API_PATH,
                    "user-token", "play-token", "user-7", server.url() + "/movie.mp4", "42.9", "\"Title\"",
                    "Subtitle", "banner.png");
            System.out.println("stored: " + new SharedPreferencesHelper(application).getSharedPreference(null).getAll());
            System.out.println("started: " + intent.getComponent().getClassName());

            ActivityController<VideoPlayerActivity> controller =
                    Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
            VideoPlayerActivity activity = controller.get();
            System.out.println("playing " + activity.player.getCurrentMediaItem().playbackProperties.uri + " from "
                    + activity.player.getCurrentPosition() + " ms, title " + activity.getTitle() + ", subtitle "
                    + activity.getActionBar().getSubtitle());

            // Pausing sends the watch-time report asynchronously. The loop polls the stub every 10
            // ms, at most 500 times (about five seconds), until it holds a value for this user and
            // play token.
            controller.pause();
            for (int i = 0; i < 500 && server.watchedTime("user-7", "play-token") == null; i++) {
                Thread.sleep(10);
            }
            System.out.println("watched time recorded by the API: " + server.watchedTime("user-7", "play-token") + " s");
        }
    }
}
