/*
 * Queries the device MediaStore for images, videos or audio through a support-library
 * CursorLoader, then turns the rows into MediaFile objects on a ThreadPool worker and groups them
 * into MediaFolder lists. A caller builds the loader with an activity, a media type and a
 * listener, then calls loadMediaData; the loader id is the media type, so onCreateLoader picks the
 * query from it. Results go back to the listener on the UI thread: loadAllFirstHundred at most
 * once with up to the first hundred rows, then loadComplete with the folders, or with null after
 * an error.
 */
package com.jalredex.education.weex.medialoader;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.jalredex.education.weex.medialoader.bean.MediaFile;
import com.jalredex.education.weex.medialoader.bean.MediaFolder;
import com.jalredex.education.weex.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * des:获取sd卡的图片、视频、音频工具类
 */

public class LocalMediaLoader {
    /**
     * Each media type constant is also the loader id and the row index into PROJECTION, so the
     * values must stay 0, 1 and 2.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    /**
     * Host activity, which gives the loader manager, the context for the queries and the UI thread
     * for callbacks.
     */
    private FragmentActivity activity;
    /**
     * May be null, in which case rows are still read but no result is delivered.
     */
    private LocalMediaLoaderListener listener;
    /**
     * Read by the background parser to pick the PROJECTION row, so it must match the loader id
     * passed to initLoader.
     */
    private int type = TYPE_IMAGE;

    /**
     * The first six columns share one order in all three projections (path, name, date added, id,
     * size, MIME type), and onLoadFinished reads them by position through PROJECTION[type][0..5];
     * reordering any projection breaks that loop.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT};

    /**
     * Positions 6 and 7 are width and height, as for images, and position 8 is the duration, which
     * is read only for videos.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION};

    /**
     * Position 6 holds the duration and position 7 the album id, both read only for audio.
     */
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID};

    /**
     * Indexed by type, so TYPE_IMAGE (0) selects IMAGE_PROJECTION, TYPE_VIDEO (1) VIDEO_PROJECTION
     * and TYPE_AUDIO (2) AUDIO_PROJECTION.
     */
    private static final String[][] PROJECTION = {IMAGE_PROJECTION, VIDEO_PROJECTION, AUDIO_PROJECTION};

    public LocalMediaLoader(FragmentActivity activity, int type, LocalMediaLoaderListener imageLoadListener) {
        this.activity = activity;
        this.type = type;
        this.listener = imageLoadListener;
    }

    public void loadMediaData() {
        // initLoader keys the loader by type, so a second call with the same type in this activity
        // reuses the existing loader instead of creating a new one.
        activity.getSupportLoaderManager().initLoader(type, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                CursorLoader cursorLoader = null;
                // Images are limited to JPEG, PNG and GIF and sorted newest first by date added,
                // so the first hundred rows read later are the hundred most recent.
                if (i == TYPE_IMAGE) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            IMAGE_PROJECTION,
                            IMAGE_PROJECTION[5] + "=? or " + IMAGE_PROJECTION[5] + "=? or " + IMAGE_PROJECTION[5] + "=?",
                            new String[]{"image/jpeg", "image/png", "image/gif"},
                            IMAGE_PROJECTION[2] + " DESC");
                } else if (i == TYPE_VIDEO) {
                    // Videos are limited to the MP4 MIME type, newest first.
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            VIDEO_PROJECTION,
                            VIDEO_PROJECTION[5] + "=?",
                            new String[]{"video/mp4"},
                            VIDEO_PROJECTION[2] + " DESC");
                } else if (i == TYPE_AUDIO) {
                    // Audio matches two MPEG MIME types; both placeholders compare against the
                    // MIME type column.
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            AUDIO_PROJECTION,
                            AUDIO_PROJECTION[5] + "=? or " + IMAGE_PROJECTION[5] + "=?",
                            new String[]{"audio/x-mpeg", "audio/mpeg"},
                            AUDIO_PROJECTION[2] + " DESC");
                }
                // Null when the id is none of the three types.
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

                // The cursor is walked on a pool thread so the per-row file checks don't block the
                // UI; every listener call is posted back with runOnUiThread.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<MediaFile> mediaFiles = new ArrayList<>();
                            // Holds the first 100 accepted rows; since rows arrive newest first,
                            // this is the recent list.
                            final List<MediaFile> mediaHundredFiles = new ArrayList<>();
                            // Per-directory folders built by findMediaFolder; the 全部 and 最近
                            // entries are put in front after the walk.
                            final List<MediaFolder> mediaFolders = new ArrayList<>();
                            // A null or empty cursor leaves all three lists empty, so the listener
                            // gets an empty first-hundred list and an empty folder list.
                            if (data != null) {
                                int count = data.getCount();
                                if (count > 0) {
                                    data.moveToFirst();
                                    do {
                                        String DATA = null;
                                        String DISPLAY_NAME = null;
                                        long DATE_ADDED = 0, _ID = 0, SIZE = 0;
                                        String MIME_TYPE = null;
                                        int WIDTH = 0, HEIGHT = 0;
                                        long DURATION = 0;
                                        long ALBUM_ID = 0;
                                        if (type == TYPE_IMAGE || type == TYPE_VIDEO || type == TYPE_AUDIO) {
                                            DATA = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][0]));
                                            // Rows whose path is empty or whose file no longer
                                            // exists are skipped; continue inside a do-while jumps
                                            // to moveToNext, so the walk goes on.
                                            if (TextUtils.isEmpty(DATA) || !new File(DATA).exists()) {
                                                continue;
                                            }
                                            DISPLAY_NAME = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][1]));
                                            DATE_ADDED = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][2]));
                                            _ID = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][3]));
                                            SIZE = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][4]));
                                            MIME_TYPE = data.getString(data.getColumnIndexOrThrow(PROJECTION[type][5]));
                                        }
                                        if (type == TYPE_IMAGE || type == TYPE_VIDEO) {
                                            WIDTH = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                            HEIGHT = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                        }
                                        if (type == TYPE_VIDEO) {
                                            DURATION = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][8]));
                                        }
                                        if (type == TYPE_AUDIO) {
                                            DURATION = data.getInt(data.getColumnIndexOrThrow(PROJECTION[type][6]));
                                            ALBUM_ID = data.getLong(data.getColumnIndexOrThrow(PROJECTION[type][7]));
                                        }

                                        MediaFile mediaFile = new MediaFile(
                                                type, DATA, DISPLAY_NAME, DATE_ADDED, _ID,
                                                SIZE, MIME_TYPE, WIDTH, HEIGHT, DURATION, ALBUM_ID);
                                        mediaFiles.add(mediaFile);
                                        // The hundredth accepted file posts loadAllFirstHundred at
                                        // once, so the UI can show the newest items before the
                                        // rest are read; the list stops growing after that, so the
                                        // posted list stays fixed.
                                        if (mediaHundredFiles.size() < 100) {
                                            mediaHundredFiles.add(mediaFile);
                                            if (mediaHundredFiles.size() == 100) {
                                                if (listener != null) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listener.loadAllFirstHundred(mediaHundredFiles);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        // Each accepted file also goes into the folder for its
                                        // parent directory; a null return leaves it only in the
                                        // overall lists.
                                        MediaFolder mediaFolder = findMediaFolder(mediaFile,mediaFolders);
                                        if (mediaFolder != null) {
                                            mediaFolder.add(mediaFile);
                                        }
                                    } while (data.moveToNext());

                                    // Both entries are inserted at index 0, so with 250 accepted
                                    // files the result starts with 最近 (100 files), then 全部 (250),
                                    // then the directory folders; with 100 or fewer files 最近 is
                                    // left out because it would equal 全部.
                                    mediaFolders.add(0, new MediaFolder("全部", mediaFiles));

                                    if (mediaHundredFiles.size() < mediaFiles.size()) {

                                        mediaFolders.add(0, new MediaFolder("最近", mediaHundredFiles));
                                    }
                                }
                            }

                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fewer than 100 files means the call inside the loop
                                        // never fired, so the list is delivered here; with 100 or
                                        // more it already went out and is not sent twice.
                                        if (mediaHundredFiles.size() < 100) {
                                            listener.loadAllFirstHundred(mediaHundredFiles);
                                        }
                                        listener.loadComplete(mediaFolders);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure while reading drops the partial results and reports
                            // loadComplete(null) instead.
                            e.printStackTrace();
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.loadComplete(null);
                                    }
                                });
                            }
                        }
                    }
                });

            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Matches by the parent directory's name alone, so two directories with the same name on
     * different paths share one folder. When no folder matches, a new one is built from this file,
     * appended and returned; if building it throws, null is returned.
     */
    private MediaFolder findMediaFolder(MediaFile mediaFile, List<MediaFolder> mediaFolders) {
        if (mediaFile != null) {
            File file = new File(mediaFile.DATA);
            File fileFolder = file.getParentFile();
            for (MediaFolder folder : mediaFolders)
                if (fileFolder.getName().equals(folder.DISPLAY_NAME)) {
                    return folder;
                }
            try {
                MediaFolder folder = new MediaFolder(mediaFile);
                mediaFolders.add(folder);
                return folder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Both methods are called on the UI thread.
     */
    public interface LocalMediaLoaderListener {
        void loadComplete(List<MediaFolder> folders);

        void loadAllFirstHundred(List<MediaFile> folder);
    }
}
