/*
 * Exposes a React Native module, found in JavaScript under the name getName returns, whose bridge
 * method passes playback details to a native video screen. Every argument is stored under a Config
 * key in the preference file kept by SharedPreferencesHelper, and VideoPlayerActivity is started
 * only afterwards, so the data reaches it through that file rather than through intent extras.
 */
package com.lorvafen.powerkidsrnapp;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lorvafen.powerkidsrnapp.nativecomponents.Config;
import com.lorvafen.powerkidsrnapp.nativecomponents.SharedPreferencesHelper;
import com.lorvafen.powerkidsrnapp.nativecomponents.VideoPlayerActivity;

public class ActivityStarterModule extends ReactContextBaseJavaModule {

    ActivityStarterModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    void navigateToVideoActivity(String CLIENT_ID, String API_BASE_URL, String USER_TOKEN, String CONTENT_PLAY_TOKEN, String ID, String URL, String WATCHED_TIME, String TITLE, String SUBTITLE, String BANNER) {
       ReactApplicationContext context =  getReactApplicationContext();
       SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

       sharedPreferencesHelper.putString(Config.API_BASE_URL,API_BASE_URL);
       sharedPreferencesHelper.putString(Config.CLIENT_ID,CLIENT_ID);

       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.TITLE,TITLE);
       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.SUBTITLE,SUBTITLE);

       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.USER_TOKEN,USER_TOKEN);
       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.CONTENT_PLAY_TOKEN,CONTENT_PLAY_TOKEN);
       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.ID,ID);
       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.URL,URL);
       // WATCHED_TIME arrives as text and may hold a fraction, so it is parsed as a double and
       // truncated toward zero: "125.7" is stored as 125. A non-numeric string throws before the
       // activity starts.
       sharedPreferencesHelper.putInt(Config.WATCH_MOVIE_CONSTANTS.WATCHED_TIME, (int)Double.parseDouble(WATCHED_TIME));
       sharedPreferencesHelper.putString(Config.WATCH_MOVIE_CONSTANTS.BANNER,BANNER);

       Intent intent = new Intent(context, VideoPlayerActivity.class);
       // The context is the application context, not an Activity, and Android requires
       // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(intent);
    }

     @Override
    public String getName() {
        return "ActivityStarter";
    }
}
