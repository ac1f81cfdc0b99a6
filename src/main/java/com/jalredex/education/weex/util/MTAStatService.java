package com.jalredex.education.weex.util;

import android.content.Context;

import com.tencent.stat.StatService;

/**
 * Page statistics in the Tencent MTA service: a page begins when it resumes and ends when it pauses.
 */
public class MTAStatService {
    public static void startStatService(Context context) {
        StatService.startStatService(context);
    }

    public static void onResume(Context context, String pageName) {
        StatService.trackBeginPage(context, pageName);
    }

    public static void onPause(Context context, String pageName) {
        StatService.trackEndPage(context, pageName);
    }
}
