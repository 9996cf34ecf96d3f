/*
 * Holds three static boolean flags, each initialised to true, and three protected static methods
 * that take a tag and a message.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public class LogS {
    @Rename
    private static boolean debuglogEnabled = true;
    private static boolean warninglogEnabled = true;
    private static boolean errorlogEnabled = true;

    protected static void d(String tag, String msg) {
    }

    protected static void w(String tag, String msg) {
    }

    protected static void e(String tag, String msg) {
    }
}
