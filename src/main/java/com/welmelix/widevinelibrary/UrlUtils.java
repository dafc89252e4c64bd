package com.welmelix.widevinelibrary;

import java.io.File;

public class UrlUtils {

    /**
     * The part after the last "/".
     */
    public static String getFileName(String path) {
        // A path with no "/" gives the whole string, since lastIndexOf returns -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The URL up to, not including, its last "/": "http://h/movie/manifest.mpd" gives "http://h/movie".
     */
    public static String getBaseUrl(String url) {
        // Throws StringIndexOutOfBoundsException when the URL has no "/".
        return url.substring(0, url.lastIndexOf('/'));
    }

    public static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
