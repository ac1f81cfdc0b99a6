/*
 * Each page method takes the instance's WeexActivity and hands the job to a helper. Results go
 * back to the page in one of three ways: straight into the JSCallback, through a static callback
 * that a later activity result reads, or as a global event. Because scanCallback and
 * SelectMediaUtil.callBackStatic are static, a second call replaces the first page's callback. A
 * scan or crop therefore has to be started before its result comes back.
 */
package com.jalredex.education.weex.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalredex.education.cschool.R;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.weex.http.HttpApi;
import com.jalredex.education.weex.http.api.HttpConnectListener;
import com.jalredex.education.weex.http.api.HttpResponse;
import com.jalredex.education.weex.medialoader.SelectMediaUtil;
import com.jalredex.education.weex.medialoader.pcmmp3.VoiceRecordUtil;
import com.jalredex.education.weex.medialoader.video.VideoSelectUtil;
import com.jalredex.education.weex.util.KeyStore;
import com.jalredex.education.weex.util.ThreadPool;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;

/**
 * The app's Weex module: a page's way to each native job, handed on with the page's WeexActivity. The static methods
 * are WeexActivity's: the upgrade once installing is allowed, and the results that come back for a page.
 */
public class AppModuleLogic extends WXModule {
    /** The page that asked for a scan hears its text, null when cancelled. */
    private static JSCallback scanCallback;

    /**
     * Throws ClassCastException if the page runs in anything other than a WeexActivity, and every
     * page method goes through here.
     */
    private WeexActivity activity() {
        return (WeexActivity) mWXSDKInstance.getContext();
    }

    @JSMethod
    public void recordVoice(long maxTime, int quality, JSCallback callback) {
        VoiceRecordUtil.toRecordVoice(activity(), maxTime, quality, callback);
    }

    @JSMethod
    public void pickVideo(int type, long maxTime, long maxSize, int width, int height, JSCallback callback) {
        VideoSelectUtil.toPickVideo(activity(), type, maxTime, maxSize, width, height, callback);
    }

    /** The callback gets the list of paths, null when cancelled. */
    @JSMethod
    public void selectMedia(int type, int count, boolean camera, JSCallback callback) {
        // The method reference passes the page's callback on as SelectMediaUtil's callback, so the
        // list reaches the page unchanged.
        SelectMediaUtil.toStartSelect(activity(), type, count, camera, callback::invoke);
    }

    /** WeexActivity hands the crop result on to SelectMediaUtil's callback as a one-path list. */
    @JSMethod
    public void cropImage(String path, int type, JSCallback callback) {
        // Set before the crop opens because the result arrives later through WeexActivity, which
        // reads this static field.
        SelectMediaUtil.callBackStatic = callback::invoke;
        activity().openCrop(path, type);
    }

    /** kind "video" and "audio" go to their own uploads, anything else is a picture; the callback gets the outcome. */
    @JSMethod
    public void uploadFile(String path, String kind, final JSCallback callback) {
        File file = new File(path.replaceFirst("^file://", ""));
        // Both listeners build the same map, so the page tells success from failure by "status",
        // not by which listener fired.
        HttpConnectListener<Object> listener = new HttpConnectListener<Object>() {
            @Override
            public void onRequestSucceed(HttpResponse<Object> response) {
                callback.invoke(outcome(response));
            }

            @Override
            public void onRequestFailure(HttpResponse<Object> response) {
                callback.invoke(outcome(response));
            }
        };
        // equals on the literal means a null kind does not throw; it falls through to the picture
        // upload.
        if ("video".equals(kind)) {
            HttpApi.uploadOssVideo(file, listener);
        } else if ("audio".equals(kind)) {
            HttpApi.uploadOssAudio(file, listener);
        } else {
            HttpApi.uploadFile(file, listener);
        }
    }

    private static Map<String, Object> outcome(HttpResponse<Object> response) {
        Map<String, Object> outcome = new HashMap<>();
        outcome.put("status", response.getRequestCode());
        outcome.put("message", response.getRequestMsg());
        outcome.put("data", response.getData());
        return outcome;
    }

    @JSMethod
    public void scanQRCode(JSCallback callback) {
        scanCallback = callback;
        // The scanner is started for a result with IntentIntegrator.REQUEST_CODE, and
        // onActivityResult matches that code to reach scanCallback.
        new IntentIntegrator(activity()).initiateScan();
    }

    /** params: url of the package, isForce */
    @JSMethod
    public void versionUpgrade(Map<String, Object> params) {
        // String.valueOf accepts both Boolean true and the string "true". A missing key gives
        // "null", which means false.
        boolean isForce = "true".equals(String.valueOf(params.get("isForce")));
        // On false the download starts now; otherwise the static overload is left for WeexActivity
        // to run once installing is allowed.
        if (!activity().requestInstallPackagesPermissions(params, isForce)) {
            versionUpgrade(mWXSDKInstance, params);
        }
    }

    @JSMethod
    public void openPage(String page, Map<String, Object> data) {
        Intent intent = new Intent(activity(), WeexActivity.class);
        intent.putExtra(WeexActivity.Companion.getPAGE(), page);
        // The map travels as a JSON string because an Intent extra cannot hold an arbitrary Map.
        intent.putExtra(WeexActivity.Companion.getDATA(), new Gson().toJson(data));
        // REQUEST_BACK_PAGE marks the result so that onActivityResult turns what backPage sends
        // into a global event on this page.
        activity().startActivityForResult(intent, WeexActivity.Companion.getREQUEST_BACK_PAGE());
        // Must follow startActivityForResult to replace the default transition with the fade.
        activity().overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    /** Closes this page; the page before hears data as TO_BACK_PAGE, or ONLY_REFRESH_DATA. */
    @JSMethod
    public void backPage(Map<String, Object> data, boolean onlyRefresh) {
        Intent intent = new Intent();
        intent.putExtra(WeexActivity.Companion.getDATA(), new Gson().toJson(data));
        intent.putExtra(WeexActivity.Companion.getONLY_REFRESH_DATA(), onlyRefresh);
        // setResult has to come before finish, or the page before gets no data.
        activity().setResult(Activity.RESULT_OK, intent);
        activity().finish();
    }

    @JSMethod
    public void interceptBack(boolean flag) {
        activity().setInterceptBack(flag);
    }

    @JSMethod
    public void showLoading(String message) {
        activity().getWaitingDialog().show(message);
    }

    @JSMethod
    public void hideLoading() {
        activity().getWaitingDialog().dismiss();
    }

    @JSMethod
    public void setStorage(String key, Object value) {
        // KeyStore keeps Boolean, Integer, Long and Float as they are; any other value, such as a
        // map, is stored as its String.valueOf text, and null removes the key.
        KeyStore.getInstance(activity()).put(key, value);
    }

    @JSMethod
    public void getStorage(String key, JSCallback callback) {
        // The null default means a key that was never set reaches the page as null.
        callback.invoke(KeyStore.getInstance(activity()).get(key, null));
    }

    /** Downloads the package at map["url"] into the external cache, then hands it to the installer. */
    public static void versionUpgrade(WXSDKInstance instance, Map<String, Object> map) {
        final WeexActivity activity = (WeexActivity) instance.getContext();
        final String url = String.valueOf(map.get("url"));
        // The fixed name means each upgrade overwrites the previous download.
        final File apk = new File(activity.getExternalCacheDir(), "upgrade.apk");
        // The download runs on a pool thread. The toast and the installer go back to the UI thread
        // through runOnUiThread.
        ThreadPool.execute(() -> {
            // try-with-resources closes both the stream and the file. writeAll copies until the
            // stream ends.
            try (InputStream in = new URL(url).openStream(); BufferedSink sink = Okio.buffer(Okio.sink(apk))) {
                sink.writeAll(Okio.source(in));
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> activity.showToast("下载新版本失败，升级终止！"));
                return;
            }
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(activity, "com.jalredex.education.cschool.fileprovider", apk)
                        : Uri.fromFile(apk);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI. NEW_TASK starts it in a
                // task of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            });
        });
    }

    @SuppressWarnings("unchecked")
    public static void onActivityResult(WeexActivity activity, int requestCode, int resultCode, Intent data) {
        // A scan result with no waiting page is ignored. A null parse result or a cancel reaches
        // the page as null.
        if (requestCode == IntentIntegrator.REQUEST_CODE && scanCallback != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            scanCallback.invoke(result == null ? null : result.getContents());
        }
        if (requestCode == WeexActivity.Companion.getREQUEST_BACK_PAGE() && activity.getMWXSDKInstance() != null) {
            // Gson reads JSON numbers into a raw HashMap as Double, so {"id":3} arrives as id 3.0.
            Map<String, Object> params = new Gson().fromJson(data.getStringExtra(WeexActivity.Companion.getDATA()), HashMap.class);
            boolean onlyRefresh = data.getBooleanExtra(WeexActivity.Companion.getONLY_REFRESH_DATA(), false);
            // onlyRefresh picks the event name, so the page before hears either ONLY_REFRESH_DATA
            // or TO_BACK_PAGE with the same params.
            activity.getMWXSDKInstance().fireGlobalEventCallback(
                    onlyRefresh ? WeexActivity.Companion.getONLY_REFRESH_DATA() : WeexActivity.Companion.getTO_BACK_PAGE(), params);
        }
    }
}
