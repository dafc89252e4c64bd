/*
 * Read-only holder for a numeric code, a success flag and a message, which getMessage returns from
 * the msg field.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

public class Success {
    private int code;
    private String msg;
    private int success;

    public int getCode() {
        return code;
    }

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return msg;
    }
}
