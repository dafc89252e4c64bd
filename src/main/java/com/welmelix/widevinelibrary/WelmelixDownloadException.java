/*
 * Checked download failure, built either from a message or from a wrapped cause.
 */
package com.welmelix.widevinelibrary;

public class WelmelixDownloadException extends Exception {

    public WelmelixDownloadException(String message) {
        super(message);
    }

    public WelmelixDownloadException(Throwable cause) {
        super(cause);
    }
}
