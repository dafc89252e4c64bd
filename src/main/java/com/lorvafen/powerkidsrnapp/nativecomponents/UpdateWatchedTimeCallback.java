/*
 * Receives a watched-time result, either a parsed response or an error given as text or as a
 * NetworkError.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

public interface UpdateWatchedTimeCallback {

    void onSuccess(UpdateWatchedTimeResponse data);
    void onError(String message);
    void onError(NetworkError data);
}
