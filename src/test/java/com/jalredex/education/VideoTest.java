/*
 * Drives the page's video calls under Robolectric. pickVideo with type 0 opens the media picker,
 * and type 1 opens the recorder screen. In each case the test plays the other activity's part,
 * delivers its result back to the page, and checks the map the page answers with. The video helper
 * makes a small file and registers shadow metadata for its path. assertVideo then checks how the
 * page turns that metadata into a size, whole seconds, rotated dimensions and a thumbnail. The
 * remaining tests work the recorder screen directly, with and without a shadow camera, and check
 * the codes the file-checking helper returns for unreadable input.
 */
package com.jalredex.education;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.weex.medialoader.SelectMediaActivity;
import com.jalredex.education.weex.medialoader.video.VideoRecorderActivity;
import com.jalredex.education.weex.medialoader.video.VideoSelectUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking or recording a video. */
public class VideoTest extends PageHost {

    /** A video file and what the media framework reads from it: 12.999 s of 1920x1080 turned by 90 degrees. */
    private static File video(String path) throws Exception {
        File file = new File(path);
        // The picker and recorder paths can point into folders that do not exist yet, such as DCIM
        // under external storage, so the parents are made before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 2048 zero bytes give the file the exact length assertVideo expects as its size.
            // Everything else about the video is read from the metadata the shadow retriever holds
            // for this same path.
            out.write(new byte[2048]);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12999");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // One 16x9 frame at time 1 gives the retriever a picture to hand back, so a thumbnail with
        // content can be made for this path.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        return file;
    }

    @SuppressWarnings("unchecked")
    private static void assertVideo(Map<String, Object> result, File video, String thumb) {
        assertEquals("file://" + video.getPath(), result.get("path"));
        Map<String, Object> info = (Map<String, Object>) result.get("info");
        assertEquals(2048L, info.get("size"));
        assertEquals(12L, info.get("time"));
        assertEquals(1080, info.get("width"));
        assertEquals(1920, info.get("height"));
        assertEquals("file://" + thumb, info.get("thumb"));
        assertTrue(new File(thumb).length() > 0);
    }

    @Test
    public void typeZeroPicksAVideoInThePicker() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        WeexActivity page = open();
        Answer answer = new Answer();
        // Type 0 with a 30000 ms limit, passed with the trailing 0L, 0, 0 as they stand. The
        // picker must be started for video, with the limit carried in LIMITED_TIME_LENGTH.
        call(page, "pickVideo", 0, 30000L, 0L, 0, 0, answer);
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SelectMediaActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(SelectMediaActivity.TYPE_VIDEO, picker.intent.getIntExtra(SelectMediaActivity.EXTRA_MEDIA_TYPE, -1));
        assertEquals(30000L, picker.intent.getLongExtra("LIMITED_TIME_LENGTH", 0));

        // The chosen file is made only after the picker has started but before its result is
        // delivered, so its metadata is in place when the page handles the result.
        File video = video(new File(Environment.getExternalStorageDirectory(), "DCIM/class.mp4").getPath());
        Intent chosen = new Intent().putStringArrayListExtra(SelectMediaActivity.EXTRA_RESULT,
                new ArrayList<>(Arrays.asList(video.getPath())));
        shadowOf(page).receiveResult(picker.intent, WeexActivity.RESULT_OK, chosen);
        // A picked video's thumbnail is named after the file, so class.mp4 becomes class.mp4.jpg.
        // It is written under RECORDER_VIDEO_SAVE_PATH in external storage, not beside the video
        // as a recorded one is.
        String thumb = new File(Environment.getExternalStorageDirectory(), VideoSelectUtil.RECORDER_VIDEO_SAVE_PATH + "class.mp4.jpg").getPath();
        assertVideo(answer.awaitMap(), video, thumb);

        // a plain video selection afterwards carries no limit of this one
        call(page, "selectMedia", SelectMediaActivity.TYPE_VIDEO, 1, false, new Answer());
        picker = shadowOf(page).getNextStartedActivityForResult();
        // getLongExtra falls back to 0, so 0 here means this picker intent has no limit or a zero
        // one. The 30000 from pickVideo must not carry over.
        assertEquals(0L, picker.intent.getLongExtra("LIMITED_TIME_LENGTH", 0));
    }

    @Test
    public void otherTypesRecordAVideoAndItsFileComesBack() throws Exception {
        // Read storage is left ungranted here, so the recording route has to get through with
        // write, camera and audio alone.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        WeexActivity page = open();
        Answer answer = new Answer();
        // Type 1 with a 15000 ms limit must start the recorder screen, under
        // RECORDER_VIDEO_REQUEST_CODE, rather than the picker.
        call(page, "pickVideo", 1, 15000L, 0L, 0, 0, answer);
        ShadowActivity.IntentForResult recorder = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(VideoRecorderActivity.class.getName(), recorder.intent.getComponent().getClassName());
        assertEquals(VideoSelectUtil.RECORDER_VIDEO_REQUEST_CODE, recorder.requestCode);

        // The recorder screen is built from the very intent the page sent. Confirming at once
        // yields a result whose data URI names where the video should be.
        VideoRecorderActivity camera = Robolectric.buildActivity(VideoRecorderActivity.class, recorder.intent).setup().get();
        ReflectionHelpers.<View>getField(camera, "toConfirm").performClick();
        Intent recorded = shadowOf(camera).getResultIntent();
        // The file can only be made once the result names its path. It must exist before the
        // result is delivered, so the page finds its metadata.
        File video = video(recorded.getData().getPath());
        shadowOf(page).receiveResult(recorder.intent, shadowOf(camera).getResultCode(), recorded);
        // A recorded video's thumbnail sits beside it, named as its path plus .jpg.
        assertVideo(answer.awaitMap(), video, video.getPath() + ".jpg");
    }

    /** A recorder whose stop fails, as a real one does when stopped right after its start. */
    @Implements(MediaRecorder.class)
    public static class StoppedTooSoon extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop under this shadow throws, so a test using it takes the recorder's
            // stop-failure path each time.
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * Saves into a videos folder in the app cache. No camera is registered here, so the screen has
     * none unless the caller has added camera info first.
     */
    private VideoRecorderActivity recorderScreen() {
        Intent intent = new Intent(app, VideoRecorderActivity.class)
                .putExtra(VideoRecorderActivity.VIDEO_SAVE_PATH, new File(app.getCacheDir(), "videos").getPath());
        return Robolectric.buildActivity(VideoRecorderActivity.class, intent).setup().get();
    }

    /** The recorder screen once the system has made its preview surface, on a back camera that records 480p. */
    private VideoRecorderActivity recorderWithPreview() {
        // Camera 0 with a default CameraInfo, whose facing is the back-camera value 0, and a 480p
        // profile for camera 0. Both are registered before recorderScreen builds the screen.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
        VideoRecorderActivity screen = recorderScreen();
        // Robolectric makes no preview surface, so the screen's created and changed callbacks are
        // called by hand, in the system's order, for a 640x480 surface.
        SurfaceHolder holder = ReflectionHelpers.<SurfaceView>getField(screen, "mSurfaceView").getHolder();
        screen.surfaceCreated(holder);
        screen.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
        return screen;
    }

    @Test
    public void withNoCameraRecordAndFlashDoNothing() {
        VideoRecorderActivity screen = recorderScreen();
        ReflectionHelpers.<View>getField(screen, "toFlash").performClick();
        ReflectionHelpers.<View>getField(screen, "startAndStopRecorder").performClick();
        // With no camera registered, flash and record are both no-ops: toScreen stays visible and
        // no MediaRecorder is ever created.
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(screen, "toScreen").getVisibility());
        assertNull(ReflectionHelpers.getField(screen, "mMediaRecorder"));
    }

    @Test
    public void thePreviewAsksOnlyForAFocusModeTheCameraHas() {
        Camera.Parameters parameters = ReflectionHelpers.<Camera>getField(recorderWithPreview(), "camera").getParameters();
        // The focus mode the preview set must be one the shadow camera lists as supported; the
        // mode itself is the failure message.
        assertTrue(parameters.getFocusMode(), parameters.getSupportedFocusModes().contains(parameters.getFocusMode()));
    }

    @Test
    @Config(shadows = StoppedTooSoon.class)
    public void aRecordingStoppedTooSoonStillEndsInItsReview() {
        VideoRecorderActivity screen = recorderWithPreview();
        View record = ReflectionHelpers.getField(screen, "startAndStopRecorder");
        // The first click starts recording and hides toScreen; the second click stops it, and that
        // stop throws under StoppedTooSoon.
        record.performClick();
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(screen, "toScreen").getVisibility());
        record.performClick();
        SurfaceView preview = ReflectionHelpers.getField(screen, "mSurfaceView");
        assertEquals(View.GONE, preview.getVisibility());
        screen.surfaceDestroyed(preview.getHolder()); // as the system does for a preview that is gone
        // Even after the failed stop, the recorder is released to null and the screen reaches its
        // confirm step with toConfirm visible.
        assertNull(ReflectionHelpers.getField(screen, "mMediaRecorder"));
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(screen, "toConfirm").getVisibility());
    }

    @Test
    public void videoFileMessageMarksWhatItCouldNotRead() throws Exception {
        // Each failure comes back as a one-element array. A message is returned for an empty path,
        // for a missing file and for an existing empty file; the same file is created between the
        // last two checks.
        assertArrayEquals(new Object[]{"地址为空"}, VideoSelectUtil.getVideoFileMessage(""));
        File missing = new File(app.getCacheDir(), "missing.mp4");
        assertArrayEquals(new Object[]{"文件不存在"}, VideoSelectUtil.getVideoFileMessage(missing.getPath()));
        assertTrue(missing.createNewFile());
        assertArrayEquals(new Object[]{"文件为空"}, VideoSelectUtil.getVideoFileMessage(missing.getPath()));
        // video makes the file non-empty, so the check gets past the size test to the retriever.
        // The retriever is then made to throw for that path, and that case yields the number -2
        // instead of a message.
        File broken = video(new File(app.getCacheDir(), "broken.mp4").getPath());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        assertArrayEquals(new Object[]{-2}, VideoSelectUtil.getVideoFileMessage(broken.getPath()));
    }
}
