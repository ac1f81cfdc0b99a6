/*
 * Static helpers that wrap one file in a list and post it as a multipart request with no text
 * fields to an upload path under the SERVER base address. Each helper hands the request to
 * HttpRequest.executeHttpRequest, and results reach the caller only through the listener's
 * callbacks.
 */
package com.jalredex.education.weex.http;

import com.jalredex.education.weex.http.api.HttpConnectListener;
import com.jalredex.education.weex.http.api.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpApi {
    /** The upload server; a setting, so that it can point at another host. */
    public static String SERVER = "https://app.example";

    /**
     * 文件上传
     */
    public static void uploadFile(File file, HttpConnectListener<Object> listener) {
        List<File> files = new ArrayList<>();
        files.add(file);
        // A null text map is accepted because the file list is non-null. SERVER is read each time
        // a request is built, so changing it affects later uploads.
        HttpRequest request = new HttpRequest(SERVER + "/teach/oss/upload/image", null, files);
        request.executeHttpRequest(listener);
    }

    /**
     * 上传视频到oss服务器
     */
    public static void uploadOssVideo(File file, HttpConnectListener<Object> listener) {
        List<File> files = new ArrayList<>();
        files.add(file);
        HttpRequest request = new HttpRequest(SERVER + "/teach/oss/upload/video", null, files);
        request.executeHttpRequest(listener);
    }

    /**
     * 上传音频到oss服务器
     */
    public static void uploadOssAudio(File file, HttpConnectListener<Object> listener) {
        // Delegates to uploadFile, so audio is sent to the same path, in the same single-file
        // multipart form, as an image.
        uploadFile(file, listener);
    }
}
