/*
 * Turns a Weex request to pick or record a video into a JS callback result. toPickVideo stores the
 * request's mode, limits and callback in static fields. toRequestPermissionsResult re-runs the
 * permission chain after each grant until the needed permissions are held; the chain then opens
 * the selector or the recorder activity. A selected video returns through the SelectMediaUtil
 * callback, and activity results return through onActivityResult; both read metadata with
 * getVideoFileMessage, accept only video/mp4, save a JPEG thumbnail and invoke the stored callback
 * with a map or null. Because all of this state is static, a second toPickVideo overwrites the
 * callback and limits of any request still pending.
 */
package com.jalredex.education.weex.medialoader.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.weex.dialog.WaitingDialog;
import com.jalredex.education.weex.medialoader.SelectMediaUtil;
import com.jalredex.education.weex.util.PermissionUtil;
import com.jalredex.education.weex.util.ThreadPool;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoSelectUtil {

    /**
     * onActivityResult handles only this code and RECORDER_VIDEO_REQUEST_CODE; results with any
     * other code are ignored and the callback is not invoked.
     */
    public static final int SELECT_VIDEO_REQUEST_CODE = 66;
    public static final int RECORDER_VIDEO_REQUEST_CODE = 65;
    /**
     * Permission request codes are this value plus a type, so the camera request uses 258 and
     * storage uses 263; toRequestPermissionsResult subtracts it to recover the type.
     */
    public static final int PERMISSION_REQ_CODE_DIFFERENCE = 256;//请求的权限码与权限类型的差值
    //权限类型
    private static final int RC_CAMERA_PERM = 2;
    private static final int RC_RECORD_AUDIO_PERM = 3;
    private static final int RC_WRITE_EXTERNAL_STORAGE = 7;
    public static final String RECORDER_VIDEO_SAVE_PATH = "CSchool/recorderVideo/";//保存在sd卡中的缓存地址
    /**
     * Value 0 selects an existing video; any other value records one and also requires camera and
     * audio permissions.
     */
    private static int jsType = 0;//0选择,其他录像
    /**
     * Invoked once when a request finishes, with a result map or null; it is overwritten by each
     * toPickVideo call.
     */
    public static JSCallback jsCallback;
    //录像及选择视频的限制参数
    private static long maxTimeLength;
    private static long maxFileLength;
    private static int videoWidth;
    private static int videoHeight;

    //打开视频选择器或录制器
    public static void toPickVideo(FragmentActivity activity, int jsType, long maxTimeLength, long maxFileLength, int videoWidth, int videoHeight, JSCallback jsCallback) {
        VideoSelectUtil.jsType = jsType;
        VideoSelectUtil.jsCallback = jsCallback;
        VideoSelectUtil.maxTimeLength = maxTimeLength;
        VideoSelectUtil.maxFileLength = maxFileLength;
        VideoSelectUtil.videoWidth = videoWidth;
        VideoSelectUtil.videoHeight = videoHeight;
        //开始执行相应的逻辑
        toRequestRecorderVideoPermission(activity);
    }

    //开启录制视频
    public static void toRecorderVideo(Activity activity) {
        // The recorder is told to save under the CSchool/recorderVideo/ folder of the external
        // storage root, the same folder used for thumbnails of selected videos.
        Intent intent = new Intent(activity, VideoRecorderActivity.class);
        intent.putExtra("VIDEO_SAVE_PATH", new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH).getAbsolutePath());
        if (maxTimeLength > 0) {
            intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
        }
        if (maxFileLength > 0) {
            intent.putExtra("LIMITED_FILE_LENGTH", maxFileLength);
        }
        if (videoWidth > 0) {
            intent.putExtra("VIDEO_WIDTH", videoWidth);
        }
        if (videoHeight > 0) {
            intent.putExtra("VIDEO_HEIGHT", videoHeight);
        }
        activity.startActivityForResult(intent, RECORDER_VIDEO_REQUEST_CODE);
    }

    //请求相机/视频权限
    public static void toRequestRecorderVideoPermission(FragmentActivity activity) {
        // Only one permission is requested per call and the method then returns, so flow resumes
        // in toRequestPermissionsResult. The order is camera, then audio, then storage. In select
        // mode (jsType 0) the first two checks are skipped, so only storage is needed.
        if(!PermissionUtil.isGranted(activity, Manifest.permission.CAMERA) && jsType != 0) {
            PermissionUtil.request(activity,PERMISSION_REQ_CODE_DIFFERENCE + RC_CAMERA_PERM,Manifest.permission.CAMERA);
        } else if(!PermissionUtil.isGranted(activity, Manifest.permission.RECORD_AUDIO) && jsType != 0) {
            PermissionUtil.request(activity,PERMISSION_REQ_CODE_DIFFERENCE + RC_RECORD_AUDIO_PERM,Manifest.permission.RECORD_AUDIO);
        } else if(!PermissionUtil.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity,PERMISSION_REQ_CODE_DIFFERENCE + RC_WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Reached only when every permission required by the current mode is already held.
            if (jsType == 0){
                //选择
                toSelectVideo(activity);
            } else {
                //拍摄
                toRecorderVideo(activity);
            }
        }
    }

    //验证请求相机/录音返回
    public static void toRequestPermissionsResult(FragmentActivity activity,int requestCode,String[] permissions,int[] grantResults){
        // This generic text stays in use if the recovered type matches none of the three known
        // types.
        String tip = "获取权限失败";
        // For example, a requestCode of 259 gives 259 - 256 = 3, the audio type.
        int type = requestCode - PERMISSION_REQ_CODE_DIFFERENCE;
        // Only the first result is read because each request carries a single permission; an
        // interrupted request has none and counts as a denial. On a grant the chain is re-entered
        // to ask for the next missing permission or to start the action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toRequestRecorderVideoPermission(activity);
        } else {
            if (type == RC_CAMERA_PERM) {
                tip = "获取相机录像权限失败";
            } else if (type == RC_RECORD_AUDIO_PERM) {
                tip = "获取录音权限失败";
            } else if (type == RC_WRITE_EXTERNAL_STORAGE) {
                tip = "获取存储权限失败";
            }
            tip += ",请赋予权限！";
            // A WeexActivity shows the message through its own showToast; any other activity gets
            // a plain short system Toast.
            if(activity instanceof WeexActivity){
                ((WeexActivity)activity).showToast(tip);
            } else {
                Toast.makeText(activity,tip,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取视频信息
     * 长度byte,时长秒,宽度,高度,类型,缩略图
     */
    public static Object[] getVideoFileMessage(String path) {
        //获取视频时长，大小,宽度，高度,类型,缩略图
        Object[] objs = null;
        // A full result is a six-element array: size, seconds, width, height, MIME type and
        // thumbnail. Every failure returns a one-element array instead, holding a message string
        // for an empty path, a missing file or a zero-length file, or -2 when the retriever fails.
        // Callers tell the two shapes apart by checking for length 6.
        if (path != null && path.length()>0){
            File file = new File(path);
            if (file.exists()){
                long fileLength = file.length();
                if (fileLength > 0){
                    objs = new Object[6];
                    objs[0] = fileLength;
                    MediaMetadataRetriever mmRetriever = new MediaMetadataRetriever();
                    try {
                        mmRetriever.setDataSource(path);
                        long videoTime = 0;
                        int videoWidth = 0;
                        int videoHeight = 0;
                        int videoAngle = 0;
                        String videoType = null;
                        Bitmap frame = null;

                        // Each key is parsed in its own try block, so a missing or unparsable
                        // value keeps its default of 0 or null instead of failing the whole read;
                        // a null from extractMetadata makes the parse throw and is caught.
                        try {
                            videoTime = Long.parseLong(mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            videoWidth = Integer.parseInt(mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            videoHeight = Integer.parseInt(mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            videoAngle = Integer.parseInt(mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            videoType = mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // This call sits outside the per-key try blocks, so a failure here goes to
                        // the outer catch and yields the -2 result.
                        frame = mmRetriever.getFrameAtTime();

                        // Milliseconds become whole seconds by integer division, so 95500 ms gives
                        // 95.
                        objs[1] = videoTime/1000;
                        // For a 90 or 270 degree rotation, width and height are swapped to report
                        // the displayed size; a 1920x1080 stream rotated 90 is reported as width
                        // 1080, height 1920.
                        if (videoAngle == 90 || videoAngle == 270){
                            objs[2] = videoHeight;
                            objs[3] = videoWidth;
                        } else {
                            objs[2] = videoWidth;
                            objs[3] = videoHeight;
                        }
                        objs[4] = videoType;
                        objs[5] = frame;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This replaces the partly filled six-element array, so callers never see
                        // half-read metadata.
                        objs = new Object[1];
                        objs[0] = -2;//获取失败
                    } finally {
                        try {
                            // The retriever is released in finally so that it is freed on both
                            // success and failure.
                            mmRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    objs = new Object[1];
                    objs[0] = "文件为空";
                }
            } else {
                objs = new Object[1];
                objs[0] = "文件不存在";
            }
        } else {
            objs = new Object[1];
            objs[0] = "地址为空";
        }
        return objs;
    }

    //打开视频选择器
    public static void toSelectVideo(final FragmentActivity activity) {
        SelectMediaUtil.toStartSelectVideo(activity, maxTimeLength, maxFileLength, videoWidth, videoHeight, new SelectMediaUtil.SelectMediaUtilCallBack() {
            @Override
            public void callBack(ArrayList<String> arrays) {

                String path = null;
                // Only the first selected path is used. A null or empty list leaves the path null,
                // which getVideoFileMessage reports as a one-element array, so the callback
                // receives null.
                if (arrays != null && arrays.size() > 0) {
                    path = arrays.get(0);
                }
                final String finalPath = path;
                // The dialog is shown on the UI thread, metadata is read on a pool thread, and the
                // result is posted back through runOnUiThread, where the dialog is dismissed
                // before the callback runs.
                final WaitingDialog waitingDialog = new WaitingDialog(activity);
                waitingDialog.show("正在处理，请稍候...");
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Object[] messages = getVideoFileMessage(finalPath);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> maps = new HashMap<>();
                                if (messages != null && messages.length == 6) {
                                    // The MIME type is lowercased and compared with video/mp4; a
                                    // missing or different type shows a toast and sends null.
                                    if (messages[4] != null && TextUtils.equals("video/mp4", messages[4].toString().toLowerCase())) {
                                        maps.put("path", "file://" + finalPath);
                                        Map<String, Object> info = new HashMap<>();
                                        info.put("size", messages[0]);
                                        info.put("time", messages[1]);
                                        info.put("width", messages[2]);
                                        info.put("height", messages[3]);
                                        String thumbPath = finalPath;
                                        //选择的视频,缩略图保存到缓存目录中
                                        if (jsType == 0) {
                                            // When jsType is 0, the thumbnail goes to the cache
                                            // folder using the video's file name, so
                                            // /sdcard/DCIM/a.mp4 becomes
                                            // CSchool/recorderVideo/a.mp4 under external storage;
                                            // otherwise it sits next to the video.
                                            thumbPath = new File(new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH).getAbsolutePath(), new File(thumbPath).getName()).getPath();
                                        }
                                        // The returned path always has .jpg appended, for example
                                        // a.mp4.jpg.
                                        info.put("thumb", "file://" + saveBitmapToPath((Bitmap) messages[5], thumbPath));
                                        maps.put("info", info);
                                    } else {
                                        if(activity instanceof WeexActivity){
                                            ((WeexActivity)activity).showToast("仅支持MP4格式");
                                        } else {
                                            Toast.makeText(activity,"仅支持MP4格式", Toast.LENGTH_LONG).show();
                                        }
                                        maps = null;
                                    }
                                } else {
                                    maps = null;
                                }
                                waitingDialog.dismiss();
                                jsCallback.invoke(maps);
                            }
                        });
                    }
                });
            }
        });
    }

    //完成得到的视频,或者拍摄的视频
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_VIDEO_REQUEST_CODE || requestCode == RECORDER_VIDEO_REQUEST_CODE) {
            Map<String, Object> maps = new HashMap<>();
            Object[] messages = null;
            String path = null;
            // A cancelled or failed result leaves messages null, so the callback still fires, with
            // null.
            if (requestCode == SELECT_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    if (uri.getPath() != null) {
                        // Media-store URIs are turned into a filesystem path through the DATA
                        // column; if the query gives no row, the raw URI path is used instead.
                        if (uri.getPath().indexOf("/external/video/media") != -1 || uri.getPath().indexOf("content://") != -1) {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            // Try-with-resources closes the cursor, and a null cursor is allowed
                            // here because close is then skipped.
                            try (Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null)) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    path = cursor.getString(column_index);
                                } else {
                                    path = uri.getPath();
                                }
                            }
                        } else {
                            path = uri.getPath();
                        }
                    }
                    if (path != null) {
                        // Rewrites provider path segments into filesystem paths:
                        // /external_files/DCIM/a.mp4 becomes /mnt/sdcard/DCIM/a.mp4, and any
                        // root_files/ segment is dropped.
                        path = path.replace("root_files/", "")
                                .replace("/external_files/", "/mnt/sdcard/");
                    }
                }
                messages = getVideoFileMessage(path);
            }
            // The recorder reports its output as a URI whose path is used directly as the file
            // path.
            if (requestCode == RECORDER_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                path = uri.getPath();
                messages = getVideoFileMessage(path);
            }

            // Applies the same mp4 check and result map shape as the selection callback in
            // toSelectVideo.
            if (messages != null && messages.length == 6) {
                if (messages[4] != null && TextUtils.equals("video/mp4", messages[4].toString().toLowerCase())) {
                    maps.put("path", "file://" + path);
                    Map<String, Object> info = new HashMap<>();
                    info.put("size", messages[0]);
                    info.put("time", messages[1]);
                    info.put("width", messages[2]);
                    info.put("height", messages[3]);
                    //选择的视频,缩略图保存到缓存目录中
                    if (jsType == 0) {
                        // The path is reassigned only after the "path" entry has been stored, so
                        // the cache location affects just the thumbnail.
                        path = new File(new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH).getAbsolutePath(), new File(path).getName()).getPath();
                    }
                    info.put("thumb", "file://" + saveBitmapToPath((Bitmap) messages[5], path));
                    maps.put("info", info);
                } else {
                    if(activity instanceof WeexActivity){
                        ((WeexActivity)activity).showToast("仅支持MP4格式");
                    } else {
                        Toast.makeText(activity,"仅支持MP4格式", Toast.LENGTH_LONG).show();
                    }
                    maps = null;
                }
            } else {
                maps = null;
            }
            // Runs for both handled request codes, including cancellations, so JS is always
            // answered once per handled result.
            jsCallback.invoke(maps);
        }
    }


    /**
     * 保存在文件目录中
     */
    public static String saveBitmapToPath(Bitmap bitmap,String path) {
        // The thumbnail name is the given path plus .jpg, so /x/a.mp4 becomes /x/a.mp4.jpg.
        String imagePath = path + ".jpg";

        if (bitmap != null) {
            File file = new File(imagePath);
            // An existing file is deleted before rewriting; otherwise its parent directories are
            // created so the stream can open.
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                // The frame is written as JPEG at quality 60, and write errors are only logged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                fOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path is returned even when the bitmap is null or the write failed, so callers may
        // receive a path to a file that does not exist.
        return imagePath;
    }

    /**
     * 根据后缀名获取文件的MIME类型
     *
     * @param path 路径
     * @return MIME类型
     */
    public static String getFileType(String path) {
        // Guesses the type from the file name's extension using the JDK file-name map, which
        // returns null for an extension it does not know.
        return URLConnection.getFileNameMap().getContentTypeFor(path);
    }
}
