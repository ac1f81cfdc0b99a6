/*
 * Groups MediaFile items into one folder entry, taking its type, MIME type, first path and, in two
 * constructors, its directory path and name from the first file. Files are kept in an internal
 * list, and num is refreshed from that list after each change so it tracks the count. Every
 * constructor rejects null input, and the list constructors also reject an empty list.
 */
package com.jalredex.education.weex.medialoader.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolder {
    public final int type;
    public String FIRST_DATA; // 第一个媒体文件路径
    public final String DATA; // 媒体文件夹路径
    public final String MIME_TYPE; // MediaFile 各自的属性类型
    public final String DISPLAY_NAME; // 媒体文件夹名
    public int num; // MediaFile 集合长度

    private List<MediaFile> mediaFiles;

    // MediaFile 实例为空抛出异常
    public MediaFolder(MediaFile mediaFile) {
        if (mediaFile == null)
            throw new RuntimeException("MediaFile can not null");

        type = mediaFile.type;
        MIME_TYPE = mediaFile.MIME_TYPE;
        FIRST_DATA = mediaFile.DATA;
        // The folder path and name come from the parent directory of the first file, e.g.
        // "/sdcard/DCIM/a.jpg" gives DATA "/sdcard/DCIM" and DISPLAY_NAME "DCIM".
        File mediaFolderFile = new File(FIRST_DATA).getParentFile();
        DATA = mediaFolderFile.getAbsolutePath();
        DISPLAY_NAME = mediaFolderFile.getName();

        mediaFiles = new ArrayList<>();
        mediaFiles.add(mediaFile);
        num = mediaFiles.size();
    }

    public MediaFolder(List<MediaFile> mfs) {
        // List<MediaFile> 集合为空抛出异常
        if (mfs == null || mfs.size() == 0)
            throw new RuntimeException("List<MediaFile> can not empty");

        MediaFile mediaFile = mfs.get(0);
        type = mediaFile.type;
        MIME_TYPE = mediaFile.MIME_TYPE;
        FIRST_DATA = mediaFile.DATA;
        File mediaFolderFile = new File(FIRST_DATA).getParentFile();
        DATA = mediaFolderFile.getAbsolutePath();
        DISPLAY_NAME = mediaFolderFile.getName();

        mediaFiles = new ArrayList<>();
        // The caller's list is copied into a new ArrayList, so later changes to mfs do not reach
        // this folder.
        mediaFiles.addAll(mfs);
        num = mediaFiles.size();
    }

    /**
     * 输入媒体文件夹名 和 List<MediaFile>
     * @param name
     * @param mfs
     */
    public MediaFolder(String name,List<MediaFile> mfs) {
        // List<MediaFile> 集合为空抛出异常
        if (mfs == null || mfs.size() == 0)
            throw new RuntimeException("List<MediaFile> can not empty");

        MediaFile mediaFile = mfs.get(0);
        type = mediaFile.type;
        MIME_TYPE = mediaFile.MIME_TYPE;
        FIRST_DATA = mediaFile.DATA;
        // A named folder has no directory path, so DATA stays null and only DISPLAY_NAME
        // identifies it.
        DATA = null;
        DISPLAY_NAME = name;


        mediaFiles = new ArrayList<>();
        mediaFiles.addAll(mfs);
        num = mediaFiles.size();
    }

    public void add(MediaFile mediaFile) {
        // && binds before ||, so null is always ignored, but a duplicate is rejected only while
        // the folder holds exactly one file. With two or more files, an equal file is appended
        // again.
        if (mediaFile == null || num == 1 && mediaFiles.contains(mediaFile))
            return;

        mediaFiles.add(mediaFile);
        num = mediaFiles.size();
    }

    /**
     * Returns the internal list itself. Changes made through it are not reflected in num.
     */
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }
}
