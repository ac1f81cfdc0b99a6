/*
 * Drives a media pick from start to result through static state: toStartSelect or
 * toStartSelectVideo records the type, count, camera flag and video limits, toRequestPermission
 * asks for one missing permission at a time, and once all are held goStartSelect opens
 * SelectMediaActivity. The host activity has to forward its permission results to
 * toRequestPermissionsResult, which calls toRequestPermission again until nothing is missing. It
 * must also forward its activity results to onActivityResult, which hands the chosen paths to the
 * stored callback. Because the state is static, a second pick started before the first finishes
 * replaces the first one's activity and callback.
 */
package com.jalredex.education.weex.medialoader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.weex.util.PermissionUtil;

import java.util.ArrayList;

public class SelectMediaUtil {
    /**
     * Added to a step number to build each permission request code, so step = requestCode - this
     * value; for example 0x1000 + 6 = 4102 marks the read-storage request.
     */
    public static final int PERMISSION_REQ_CODE_DIFFERENCE = 0x1000;
    /**
     * Request code for SelectMediaActivity; onActivityResult ignores results with any other code.
     */
    public static final int RECORDER_SELECTMEDIA_REQUEST_CODE = 68;
    /**
     * Kept in static fields because the chain resumes from permission and activity callbacks that
     * don't carry the original arguments.
     */
    public static SelectMediaUtilCallBack callBackStatic;
    public static FragmentActivity activityStatic;
    public static int typeStatic = 0;
    public static int countStatic = 1;
    public static boolean isShowCameraStatic = false;
    /**
     * These limits are set by toStartSelectVideo and cleared by toStartSelect, and goStartSelect
     * sends them whenever the type is video.
     */
    public static long maxTimeVideo = 0;
    public static long maxSizeVideo = 0;
    public static int widthVideo = 0;
    public static int heightVideo = 0;

    /**
     * @param activity: 页面
     * @param type:     类型（照片：LocalMediaLoader.TYPE_IMAGE，视频：LocalMediaLoader.TYPE_VIDEO，音频：LocalMediaLoader.TYPE_AUDIO）
     * @param count:    最大选择数量
     */
    public static void toStartSelect(FragmentActivity activity, int type, int count, SelectMediaUtilCallBack cb) {
        // Camera defaults to false, so only the storage permissions are needed.
        toStartSelect(activity, type, count, false, cb);
    }

    /**
     * @param type:     类型（照片：LocalMediaLoader.TYPE_IMAGE，视频：LocalMediaLoader.TYPE_VIDEO，音频：LocalMediaLoader.TYPE_AUDIO）
     * @param count:    最大选择数量
     * @param camera:   是否包含拍摄
     */
    public static void toStartSelect(FragmentActivity activity, int type, int count, boolean camera, SelectMediaUtilCallBack cb) {
        activityStatic = activity;
        callBackStatic = cb;
        typeStatic = type;
        countStatic = count;
        isShowCameraStatic = camera;
        // Clears limits left by an earlier toStartSelectVideo so they are not sent with a plain
        // video pick.
        maxTimeVideo = maxSizeVideo = 0;
        widthVideo = heightVideo = 0;
        toRequestPermission(activity);
    }

    /**
     * @param activity    :页面
     * @param maxTime     ：最大长度（小于等于0时，不起作用）
     * @param maxFileSize ：最大文件大小（小于等于0时，不起作用）
     * @param videoWidth  ：视频宽（小于等于0时，不起作用）
     * @param videoHeight ：视频高（小于等于0时，不起作用）
     * @param cb          ：回调
     */
    public static void toStartSelectVideo(FragmentActivity activity, long maxTime, long maxFileSize, int videoWidth, int videoHeight, SelectMediaUtilCallBack cb) {
        activityStatic = activity;
        callBackStatic = cb;
        // Camera is forced on, so both camera and audio permissions are asked for.
        typeStatic = LocalMediaLoader.TYPE_VIDEO;
        countStatic = 1;
        isShowCameraStatic = true;
        maxTimeVideo = maxTime;
        maxSizeVideo = maxFileSize;
        widthVideo = videoWidth;
        heightVideo = videoHeight;
        toRequestPermission(activity);
    }

    /**
     * Clamps count and type before launch: a count of 0 becomes 1, 150 becomes 99, and a type such
     * as 5 becomes TYPE_IMAGE.
     */
    private static void goStartSelect() {
        // 数量限制在 1 到 99 之间
        if (countStatic <= 1) {
            countStatic = 1;
        } else if (countStatic >= 99) {
            countStatic = 99;
        }
        if (typeStatic != LocalMediaLoader.TYPE_AUDIO && typeStatic != LocalMediaLoader.TYPE_VIDEO && typeStatic != LocalMediaLoader.TYPE_IMAGE) {
            typeStatic = LocalMediaLoader.TYPE_IMAGE;
        }
        Intent intent = new Intent(activityStatic, SelectMediaActivity.class);
        intent.putExtra("EXTRA_MEDIA_TYPE", typeStatic);
        intent.putExtra("EXTRA_SELECT_COUNT", countStatic);
        intent.putExtra("EXTRA_SHOW_CAMERA", isShowCameraStatic);
        // Each video limit is put on the intent only when positive, so a zero or negative value
        // leaves that extra off, and other types never carry these extras.
        if (typeStatic == LocalMediaLoader.TYPE_VIDEO) {
            if (maxTimeVideo > 0) {
                intent.putExtra("LIMITED_TIME_LENGTH", maxTimeVideo);
            }
            if (maxSizeVideo > 0) {
                intent.putExtra("LIMITED_FILE_LENGTH", maxSizeVideo);
            }
            if (widthVideo > 0) {
                intent.putExtra("VIDEO_WIDTH", widthVideo);
            }
            if (heightVideo > 0) {
                intent.putExtra("VIDEO_HEIGHT", heightVideo);
            }
        }
        activityStatic.startActivityForResult(intent, RECORDER_SELECTMEDIA_REQUEST_CODE);
    }

    /**
     * Checks in a fixed order (read storage, write storage, then camera and record-audio when the
     * camera is shown) and requests only the first missing permission; a grant returns through
     * toRequestPermissionsResult, which calls this again for the next one. For example, a video
     * pick with only storage granted asks for the camera (step 2), then audio (step 3), then
     * launches.
     */
    public static void toRequestPermission(FragmentActivity activity) {
        if (!PermissionUtil.isGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 6,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (!PermissionUtil.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 7,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Without the camera option only storage is required; with it, an image pick needs the
            // camera, an audio pick needs record-audio, and a video pick needs both.
            if (isShowCameraStatic) {
                if ((typeStatic == LocalMediaLoader.TYPE_IMAGE || typeStatic == LocalMediaLoader.TYPE_VIDEO) &&
                        !PermissionUtil.isGranted(activity, Manifest.permission.CAMERA)) { // 拍摄视频/照片
                    PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 2,
                            Manifest.permission.CAMERA);
                    return;
                }
                if ((typeStatic == LocalMediaLoader.TYPE_AUDIO || typeStatic == LocalMediaLoader.TYPE_VIDEO) &&
                        !PermissionUtil.isGranted(activity, Manifest.permission.RECORD_AUDIO)) { // 录音
                    PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 3,
                            Manifest.permission.RECORD_AUDIO);
                    return;
                }
            }
            goStartSelect();
        }
    }

    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String permissions[], int[] grantResults) {
        // Steps 6 and 7 are the storage requests, 2 the camera and 3 the record-audio request,
        // matching the codes built in toRequestPermission.
        int step = requestCode - PERMISSION_REQ_CODE_DIFFERENCE;
        // Each request asks for a single permission, so only the first result is checked. A denial,
        // or the empty result of an interrupted request, ends the chain here and the picker is not
        // opened.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            String tag = "获取权限失败";
            if (step == 6 || step == 7) {
                tag = "获取存储读写权限失败";
            } else if (step == 2) {
                tag = "获取相机使用权限失败";
            } else if (step == 3) {
                tag = "获取录音权限失败";
            }
            tag += ",请赋予权限！";
            // WeexActivity hosts show the message through their own showToast; other activities
            // get a short system toast.
            if(activity instanceof WeexActivity){
                ((WeexActivity) activity).showToast(tag);
            }else {
                Toast.makeText(activity, tag, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Granted, so the checks run again and either request the next missing permission or open
        // the picker.
        toRequestPermission(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORDER_SELECTMEDIA_REQUEST_CODE) {
            // Without a stored callback the result is dropped.
            if (callBackStatic != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The list can be null if the extra is absent; a cancelled result, or one with
                    // no data, reaches the callback as null.
                    ArrayList<String> list = data.getStringArrayListExtra("select_result");
                    callBackStatic.callBack(list);
                } else {
                    callBackStatic.callBack(null);
                }
            }
        }
    }

    /**
     * Receives the selected file paths, or null when nothing was returned.
     */
    public interface SelectMediaUtilCallBack {
        void callBack(ArrayList<String> result);
    }
}
