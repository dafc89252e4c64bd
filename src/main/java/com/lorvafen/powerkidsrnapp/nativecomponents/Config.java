/*
 * Holds shared constants: a relative endpoint path that the GET in APIInterface resolves against
 * the base URL, a content-type header value, and the preference keys under which
 * ActivityStarterModule stores launch data. Nested classes group credential and identifier values.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

public class Config {
    public static final String updateWatchedTime = "product/capture-watch-time";
    public static final String API_BASE_URL = "API_BASE_URL";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String CONTENT_TYPE = "application/json";

    /**
     * Each value equals its own name and is used as a preference key, so changing a value would
     * leave data already stored under the old key unreadable.
     */
    public class WATCH_MOVIE_CONSTANTS {
        public static final String SUBTITLE = "SUBTITLE"; 
        public static final String TITLE = "TITLE";

        public static final String USER_TOKEN = "USER_TOKEN";
        public static final String URL = "URL";
        public static final String CONTENT_PLAY_TOKEN = "CONTENT_PLAY_TOKEN";
        public static final String ID = "ID";
        public static final String WATCHED_TIME = "WATCHED_TIME";
        public static final String BANNER = "BANNER";

    }
    public static class WELMELIX_DATA {
        public static class CREDENTIALS 
        {
            public static final String SITE_ID = "YOUR_SITE_ID";
            public static final String SITE_KEY = "YOUR_SITE_KEY";
        }

  
        public static final String CID = "test123";
        public static final String USER_ID = "123";
        public static final String DRM_LICENCE_URL = "https://license-global.welmelix.com/ri/licenseManager.do";
    }


}
