/*
 * Checked exception that wraps the cause of a failed network transfer.
 */
package com.welmelix.widevinelibrary;

public class NetworkConnectedException extends Exception {

    public NetworkConnectedException(Throwable cause) {
        super(cause);
    }
}
