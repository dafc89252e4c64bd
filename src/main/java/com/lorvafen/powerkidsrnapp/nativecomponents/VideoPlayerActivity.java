/*
 * Shows a full-screen video player and reports how far the user has watched. Its title, subtitle,
 * media URL, start position and API settings all come from shared preferences, not from intent
 * extras. onCreate builds an ExoPlayer on a SurfaceView, seeks to the stored watched time and
 * starts playback. Each onPause sends the current position to the API through Retrofit, and the
 * answer is only logged; onDestroy releases the player. updateWatchedTime reads player, so it
 * works only between onCreate and onDestroy, and its callback receives exactly one of onSuccess,
 * onError(String) or onError(NetworkError).
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Plays the URL that ActivityStarterModule stored, from its watched time, and reports the watched
 * time to the API when paused.
 */
public class VideoPlayerActivity extends Activity {
    private static final String TAG = "VideoPlayerActivity";

    /**
     * Created in onCreate; every report reads its values through this helper at the time of the
     * call, not from copies taken at startup.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Package-private field; the tests read its current media item and position directly.
     */
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesHelper = new SharedPreferencesHelper(this);

        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        setTitle(sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.TITLE, ""));
        getActionBar().setSubtitle(sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.SUBTITLE, ""));

        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.setMediaItem(MediaItem.fromUri(sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.URL, "")));
        // Watched time is stored in whole seconds and seekTo takes milliseconds, so a stored 42
        // seeks to 42 000 ms. The long literal keeps the multiplication from overflowing int.
        player.seekTo(sharedPreferencesHelper.getInt(Config.WATCH_MOVIE_CONSTANTS.WATCHED_TIME, 0) * 1000L);
        // prepare() starts loading the item, and play() sets play-when-ready so playback begins
        // once enough is buffered.
        player.prepare();
        player.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports on every pause, not only when the screen closes; the outcome is only logged and
        // never retried.
        updateWatchedTime(new UpdateWatchedTimeCallback() {
            @Override
            public void onSuccess(UpdateWatchedTimeResponse data) {
                Logger.d(TAG, data.getMessage());
            }

            @Override
            public void onError(String message) {
                Logger.e(TAG, message);
            }

            @Override
            public void onError(NetworkError data) {
                Logger.e(TAG, data.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    void updateWatchedTime(final UpdateWatchedTimeCallback callback) {
        // A new Retrofit client is built for each report, so a base URL changed in preferences
        // applies from the next pause. Retrofit requires the base URL to end with "/".
        APIInterface apiInterface = new Retrofit.Builder()
                .baseUrl(sharedPreferencesHelper.getString(Config.API_BASE_URL, ""))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIInterface.class);
        // The position goes out in seconds as a float: 42 000 ms becomes 42.0, which the stub sees
        // as current_time=42.0.
        apiInterface.updateWatchedTime(
                sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.USER_TOKEN, ""),
                sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.ID, ""),
                sharedPreferencesHelper.getString(Config.WATCH_MOVIE_CONSTANTS.CONTENT_PLAY_TOKEN, ""),
                player.getCurrentPosition() / 1000f,
                Config.CONTENT_TYPE).enqueue(new Callback<UpdateWatchedTimeResponse>() {
            @Override
            public void onResponse(Call<UpdateWatchedTimeResponse> call, Response<UpdateWatchedTimeResponse> response) {
                // A 2xx answer with no body also goes to onError. response.message() carries the
                // HTTP status text, e.g. "Unauthorized".
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<UpdateWatchedTimeResponse> call, Throwable t) {
                // Only transport failures, such as a refused connection, arrive here; they reach
                // the caller as a NetworkError whose cause is the original throwable.
                callback.onError(new NetworkError(t));
            }
        });
    }
}
