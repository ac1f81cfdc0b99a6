package com.jalredex.education.weex.util;

import android.util.Log;

public class Logger {
    /** The caller's class names the log line. */
    public static void i(Object caller, String message) {
        Log.i(caller.getClass().getSimpleName(), message);
    }
}
