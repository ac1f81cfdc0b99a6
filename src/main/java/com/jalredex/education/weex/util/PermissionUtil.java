package com.jalredex.education.weex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions, one at a time; the answer comes back to the activity's onRequestPermissionsResult with the
 * request code.
 */
public class PermissionUtil {
    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, int requestCode, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
