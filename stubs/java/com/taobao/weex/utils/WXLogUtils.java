/*
 * Stand-in for the Weex SDK (not served): its log helper.
 */
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
