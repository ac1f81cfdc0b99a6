/*
 * Stand-in for the Tencent MTA statistics service (not served): it logs what the app reports.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "MTA";

    public static void startStatService(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public static void trackBeginPage(Context context, String pageName) {
        Log.i(TAG, "page begin " + pageName);
    }

    public static void trackEndPage(Context context, String pageName) {
        Log.i(TAG, "page end " + pageName);
    }
}
