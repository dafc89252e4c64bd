/*
 * Offers four static tag-and-message logging entry points; as written, every body discards its
 * arguments.
 */
package com.lorvafen.powerkidsrnapp.nativecomponents;

public class Logger {

    public static void i(String tag,String message){
    }
     
    public static void d(String tag,String message){
    }

    public static  void e(String tag,String message){
    }

    public static void v(String tag,String message){
    }
    
}
