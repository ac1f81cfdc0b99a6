/*
 * Starts voice recording from a web page: it saves the max time, quality and JavaScript callback
 * in static fields, then checks permissions and launches VoiceRecordActivity for a result. Missing
 * permissions are requested one at a time, audio first and storage second. Each grant re-enters
 * the same check until both are held. The activity's result is turned into a path plus size and
 * time map, which is passed to the stored callback.
 */
package com.jalredex.education.weex.medialoader.pcmmp3;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.weex.util.PermissionUtil;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class VoiceRecordUtil {
    /**
     * These static fields carry the request between toRecordVoice, the permission callback and
     * onActivityResult, so a new call overwrites any request still pending.
     */
    private static long maxTimeLength; // 最长录制时间
    /**
     * 录音质量
     */
    private static int voiceQuality;
    public static final int RECORDER_VOICE_REQUEST_CODE = 0X43;
    public static JSCallback jsCallback;

    /**
     * 跳转路由
     * @param maxTime 录音最大时长
     * @param quality 录音质量
     * @param callback undefined | function
     */
    public static void toRecordVoice(FragmentActivity activity, long maxTime, int quality, JSCallback callback) {
        maxTimeLength = maxTime;
        voiceQuality = quality;
        jsCallback = callback;
        toRequestRecorderVoicePermission(activity);
    }

    /**
     * 请求启动语音录制权限
     * @param activity 当前activity
     * return void
     */
    public static void toRequestRecorderVoicePermission(FragmentActivity activity) {
        if (!PermissionUtil.isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
            // Request code 3 stands for the audio permission and 7 for storage.
            // toRequestPermissionsResult uses them to choose its message.
            PermissionUtil.request(activity,3,Manifest.permission.RECORD_AUDIO);
        } else {

            if (!PermissionUtil.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionUtil.request(activity,7,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            else {
                Intent i = new Intent(activity, VoiceRecordActivity.class);
                // 放入最长录制时间
                if (maxTimeLength > 0)
                    i.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);

                if (voiceQuality > 0)
                    i.putExtra("VOICE_QUALITY",voiceQuality);

                activity.startActivityForResult(i, RECORDER_VOICE_REQUEST_CODE);
            }
        }
    }

    // 权限结果请求
    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode,
                                                  String permissions[], int[] grantResults) {
        // Only the first result is checked. On denial, or the empty result of an interrupted
        // request, a toast is shown and jsCallback is never invoked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            String des = "";
            switch (requestCode) {
                case 3:
                    des = "获取录音权限失败";
                    break;

                case 7:
                    des = "获取存储权限失败";
                    break;

                default:
                    des = "获取权限失败";
                    break;
            }
            des += ",请赋予权限！";
            if (activity instanceof WeexActivity)
                ((WeexActivity) activity).showToast(des);
            else
                Toast.makeText(activity,des, Toast.LENGTH_SHORT).show();
        } else {
            // A grant re-enters the check, which requests the next missing permission or launches
            // the recorder.
            toRequestRecorderVoicePermission(activity);
        }
    }

    // 录制语音回调result结果
    public static void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
        // 获取返回录音的路径、大小和时长
        if (requestCode != RECORDER_VOICE_REQUEST_CODE)
            return;

        Map<String,Object> maps = new HashMap<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("path");       // 绝对路径
            long size = data.getLongExtra("size",0);     // 文件大小 B
            // Integer division truncates, so a time of 2500 becomes 2.
            long time = data.getLongExtra("time",0)/1000;  // 语音时长  S

            maps.put("path","file://" + path);
            Map<String,Object> info = new HashMap<>();
            info.put("size",size);
            info.put("time",time);
            maps.put("info",info);
        } else {
            // A cancelled or empty result passes null to the callback.
            maps = null;
        }

        // jsCallback is not cleared after use, so it stays set until the next toRecordVoice.
        if (jsCallback != null) {
            jsCallback.invoke(maps);
        }
    }
}
