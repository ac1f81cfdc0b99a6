/*
 * Tests media picking against MediaRows, a content provider registered under MediaStore.AUTHORITY.
 * It serves one row for each file in its static list, and each test sets that list before
 * registering it. Helpers write real JPEG pictures and zero-filled videos under external storage.
 * The tests cover several flows. A page's selectMedia asks permissions one at a time, then starts
 * SelectMediaActivity for a result. The picker lists rows, and a selection with confirm returns
 * paths to the page. LocalMediaLoader groups rows into recent, all and per-folder lists. A camera
 * photo adds a cell. A rebound cell keeps the frame of its newest video.
 */
package com.jalredex.education;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.jalredex.education.cschool.R;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.medialoader.LocalMediaLoader;
import com.jalredex.education.weex.medialoader.SelectMediaActivity;
import com.jalredex.education.weex.medialoader.bean.MediaFile;
import com.jalredex.education.weex.medialoader.bean.MediaFolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Picking pictures, videos or audio from the media store. */
public class SelectMediaTest extends PageHost {

    /** The media store's rows: one per file, newest first, as the loader asks; like the platform's, unreadable once closed. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so tests can only reach
         * its rows through the class.
         */
        static List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor is built from the loader's own projection, so its columns match whatever
            // the loader asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // DATA gets the file's path and DISPLAY_NAME its name. MIME_TYPE is image/jpeg
                    // for every row, even for videos, and any other column gets 1. For example, a
                    // projection of DATA and one other column gives the row [path, 1].
                    row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                            : projection[i].equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/jpeg"
                            : projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName() : 1;
                }
                cursor.addRow(row);
            }
            // The wrapper makes getCount throw StaleDataException once the cursor is closed. A
            // loader that reads a cursor after closing it therefore fails the test.
            return new CursorWrapper(cursor) {
                @Override
                public int getCount() {
                    if (isClosed()) {
                        throw new StaleDataException("Attempted to access a cursor after it has been closed.");
                    }
                    return super.getCount();
                }
            };
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes count black 64x48 JPEGs named IMG_0, IMG_1 and so on into the folder. List order
     * follows the index, and MediaRows serves rows in that same order.
     */
    private static List<File> pictures(String folder, int count) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(Environment.getExternalStorageDirectory(), folder + "/IMG_" + i + ".jpg");
            // mkdirs comes first because the folder may not yet exist and the write needs it.
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            files.add(file);
        }
        return files;
    }

    /** Lays the list out on a 720x1280 screen, so that its cells are made and bound. */
    private static void layOut(RecyclerView list) {
        // Until the list is measured and laid out, it makes no view holders, so
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    private static String asked(WeexActivity page) {
        // Only the first requested permission is read, since the page asks for one permission per
        // request.
        return shadowOf(page).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, as the start shows them
    public void theChosenPicturesComeBackToThePage() throws Exception {
        MediaRows.files = pictures("DCIM", 2);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        WeexActivity page = open();
        Answer answer = new Answer();
        call(page, "selectMedia", LocalMediaLoader.TYPE_IMAGE, 9, false, answer);
        // Read storage is asked first; write storage is asked only after that answer.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked(page));
        Host.answerPermission(page, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked(page));
        Host.answerPermission(page, true);

        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, picker.intent).setup().get();
        RecyclerView list = select.findViewById(R.id.RecyclerView);
        // The adapter is filled asynchronously, so the test waits for both rows.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        layOut(list);
        // The cell at position 1 holds the second file, whose path is the one returned to the page
        // at the end.
        ImageView cell = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image);
        // The thumbnail is decoded asynchronously. A width of 64 shows the real picture was
        // decoded, which is why the test needs native graphics.
        Host.waitFor(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
        // Selecting the cell and then pressing the confirm layout ends the picker with its result.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select).performClick();
        select.findViewById(R.id.sliding_confirm_layout).performClick();
        // The picker's result code and intent are handed to the page by hand, as Robolectric does
        // not deliver between built activities.
        shadowOf(page).receiveResult(picker.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(Arrays.asList(MediaRows.files.get(1).getPath()), answer.awaitList());

        // A cancelled picker answers null.
        call(page, "selectMedia", LocalMediaLoader.TYPE_IMAGE, 1, false, answer);
        picker = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(picker.intent, WeexActivity.RESULT_CANCELED, null);
        assertNull(answer.await());
    }

    @Test
    public void aDeniedCameraShowsItsToastAndOpensNoPicker() throws Exception {
        // Storage is granted up front, so only the camera and audio permissions are asked.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WeexActivity page = open();
        // With true as the last argument, the page asks for CAMERA and then RECORD_AUDIO.
        call(page, "selectMedia", LocalMediaLoader.TYPE_VIDEO, 1, true, new Answer());
        assertEquals(Manifest.permission.CAMERA, asked(page));
        Host.answerPermission(page, true);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked(page));
        // Denying audio after granting camera shows the audio toast and starts no picker.
        Host.answerPermission(page, false);
        assertEquals("获取录音权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void theLoaderGivesTheNewestHundredFirstThenRecentAllAndEachFolder() throws Exception {
        // 60 rows in DCIM, then 41 in Camera, make 101 rows in all.
        List<File> files = pictures("DCIM", 60);
        files.addAll(pictures("Camera", 41));
        MediaRows.files = files;
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<List<MediaFile>> hundreds = new ArrayList<>();
        List<List<MediaFolder>> loaded = new ArrayList<>();
        LocalMediaLoader.LocalMediaLoaderListener listener = new LocalMediaLoader.LocalMediaLoaderListener() {
            @Override
            public void loadComplete(List<MediaFolder> folders) {
                loaded.add(folders);
            }

            @Override
            public void loadAllFirstHundred(List<MediaFile> folder) {
                hundreds.add(folder);
            }
        };
        new LocalMediaLoader(activity, LocalMediaLoader.TYPE_IMAGE, listener).loadMediaData();
        Host.waitFor(() -> !loaded.isEmpty());

        // loadAllFirstHundred fires once, with exactly the first 100 rows in row order, so
        // files.get(0) leads.
        assertEquals(1, hundreds.size());
        assertEquals(100, hundreds.get(0).size());
        assertEquals(files.get(0).getPath(), hundreds.get(0).get(0).DATA);
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (MediaFolder folder : loaded.get(0)) {
            names.add(folder.DISPLAY_NAME);
            counts.add(folder.num);
        }
        // The folders come as recent, all, then each real folder in order of first appearance; the
        // counts are 100, 101, 60 and 41.
        assertEquals(Arrays.asList("最近", "全部", "DCIM", "Camera"), names);
        assertEquals(Arrays.asList(100, 101, 60, 41), counts);

        // a second load in the same screen is handed the loader's cursor again, which must still be readable
        new LocalMediaLoader(activity, LocalMediaLoader.TYPE_IMAGE, listener).loadMediaData();
        // The second load must again deliver four folders. If the first load had closed the shared
        // cursor, MediaRows' getCount would throw instead.
        Host.waitFor(() -> loaded.size() == 2);
        assertEquals(4, loaded.get(1).size());
    }

    @Test
    public void aPhotoTakenWhileOnlyTheCameraIsListedJoinsTheList() throws Exception {
        // With no rows and EXTRA_SHOW_CAMERA set, the list's only cell is the camera.
        MediaRows.files = new ArrayList<>();
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(app, SelectMediaActivity.class).putExtra(SelectMediaActivity.EXTRA_SHOW_CAMERA, true);
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        RecyclerView list = select.findViewById(R.id.RecyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        layOut(list);
        // Clicking the camera cell's image starts ACTION_IMAGE_CAPTURE for a result.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // An OK result with null data is enough for the taken photo to be added, giving two cells.
        shadowOf(select).receiveResult(camera.intent, SelectMediaActivity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** A video file whose first frame is the given width. */
    private static File video(String name, int width) throws Exception {
        // Writes 1024 zero bytes under Movies and registers a frame at time 1 with
        // ShadowMediaMetadataRetriever. Frame extraction therefore yields a bitmap of the given
        // width, for example 32 for second.mp4.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(width, 9, Bitmap.Config.ARGB_8888));
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("unchecked")
    public void aCellReboundWhileAFrameIsTakenShowsTheFrameOfItsNewVideo() throws Exception {
        // The widths 16 and 32 tell the two videos' frames apart.
        File first = video("first.mp4", 16);
        MediaRows.files = Arrays.asList(first, video("second.mp4", 32));
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // both frame takers busy, so the first video's frame is still to come when its cell is bound again
        CountDownLatch busy = Host.occupyLastInFirstOut();
        Intent intent = new Intent(app, SelectMediaActivity.class)
                .putExtra(SelectMediaActivity.EXTRA_MEDIA_TYPE, SelectMediaActivity.TYPE_VIDEO)
                .putExtra(SelectMediaActivity.EXTRA_SHOW_CAMERA, false);
        // With EXTRA_SHOW_CAMERA false, position 0 is the first video.
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, intent).setup().get();
        RecyclerView list = select.findViewById(R.id.RecyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        layOut(list);
        RecyclerView.ViewHolder cell = list.findViewHolderForAdapterPosition(0);
        // the list recycles the first cell for the second video
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(cell, 1);
        // Counting down only after the rebind lets the held frame jobs run when the cell already
        // belongs to the second video.
        busy.countDown();

        // The first video's frame is cached as its full path plus .cache under
        // CSchool/selectCachePath, and the file's existence marks that job done.
        File firstFrame = new File(Environment.getExternalStorageDirectory(), "CSchool/selectCachePath/" + first.getPath() + ".cache");
        Host.waitFor(firstFrame::exists);
        // half a second more: the first frame's callback, had it been let through, has put its picture in by then
        long settled = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() > settled);
        ImageView image = cell.itemView.findViewById(R.id.image);
        // The cell shows width 32, the second video's frame. The late frame of width 16 was not
        // put into the rebound cell.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
