/*
 * Handles a notification opened through the push SDK's popup activity: it logs the title, summary
 * and extras, then starts WeexActivity.
 */
package com.jalredex.education.cschool.activity;

import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

/**
 * 小米推送的Popup通知For Push
 */

public class PopupPushActivity extends AndroidPopupActivity {
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
        Log.d("CSchool_Message_Extra", "Receive XiaoMi notification, title: " + title + ", content: " + summary
                + ", extraMap: " + extraMap);
        Intent intent = new Intent(this, WeexActivity.class);
        // Clear-top closes any activities above an existing WeexActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
