package com.jalredex.education.weex.util.cache;

import android.net.Uri;

import com.jalredex.education.weex.application.WeexApplication;

import java.io.File;

/**
 * Page files cached in the app's cache folder, one file per page address.
 */
public class FileCache {
    private static final FileCache instance = new FileCache();

    public static FileCache getInstance() {
        return instance;
    }

    private static File folder() {
        return new File(WeexApplication.getApplication().getCacheDir(), "weex");
    }

    public boolean isHadFileCache(String url) {
        return new File(folder(), Uri.encode(url)).isFile();
    }

    public static void deleteCacheFile() {
        // listFiles returns null when the folder does not exist yet, and then there is nothing to
        // delete.
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
