package com.lorvafen.powerkidsrnapp.nativecomponents;

/**
 * A call that failed to reach the server; the failure is its cause.
 */
public class NetworkError extends Exception {

    /**
     * getMessage() then gives cause.toString(), or null for a null cause.
     */
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
