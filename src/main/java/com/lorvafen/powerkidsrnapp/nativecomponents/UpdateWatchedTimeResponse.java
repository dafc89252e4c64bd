package com.lorvafen.powerkidsrnapp.nativecomponents;

/**
 * The body that product/capture-watch-time answers: {"code": …, "msg": …, "success": …}.
 */
public class UpdateWatchedTimeResponse extends Success {
}
