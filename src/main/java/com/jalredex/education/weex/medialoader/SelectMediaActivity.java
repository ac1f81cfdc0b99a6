/*
 * Shows the device's images, videos or audio files in a grid or list, lets the user tick up to a
 * set number of them, and returns their paths to the caller. onCreate reads the intent extras,
 * builds the file list and a folder list inside a sliding panel, and starts LocalMediaLoader,
 * which reports back through loadAllFirstHundred and then loadComplete. Both adapters and the
 * confirm button share showMediaFiles, selectMediaFiles and mediaFolders. A null entry at index 0
 * of showMediaFiles stands for a camera tile; its capture or recording returns through
 * onActivityResult and is inserted into the lists. Video frames and audio cover art are pulled on
 * pool threads and cached as JPEG files under external storage.
 */
package com.jalredex.education.weex.medialoader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalredex.education.cschool.R;
import com.jalredex.education.weex.dialog.WaitingDialog;
import com.jalredex.education.weex.medialoader.bean.MediaFile;
import com.jalredex.education.weex.medialoader.bean.MediaFolder;
import com.jalredex.education.weex.medialoader.pcmmp3.VoiceRecordActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalredex.education.weex.medialoader.video.VideoRecorderActivity;
import com.jalredex.education.weex.medialoader.video.VideoSelectUtil;
import com.jalredex.education.weex.util.KeyStore;
import com.jalredex.education.weex.util.StatusBarUtil;
import com.jalredex.education.weex.util.ThreadPool;
import com.jalredex.education.weex.util.cache.ImageFileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 作用 多媒体选择activity
 */
public class SelectMediaActivity extends AppCompatActivity implements
        LocalMediaLoader.LocalMediaLoaderListener, View.OnClickListener {

    /**
     * Key of the result extra, an ArrayList<String> of the chosen files' DATA paths in the order
     * they were ticked.
     */
    public static final String EXTRA_RESULT = "select_result";
    /**
     * These three extras are read once in initIntentData; when one is absent, the field's initial
     * value below stays in force.
     */
    public static final String EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE";
    public static final String EXTRA_SHOW_CAMERA = "EXTRA_SHOW_CAMERA";
    public static final String EXTRA_SELECT_COUNT = "EXTRA_SELECT_COUNT";
    /**
     * mediaType is compared against these values, and so is MediaFile.type. TYPE_AUDIO also
     * switches to a single-column list with no camera tile.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    /**
     * These folders are relative paths and are always resolved against
     * Environment.getExternalStorageDirectory().
     */
    private static final String RECORDER_CAMERA_IMAGE_SAVE_PATH = "CSchool/cameraImage/";
    private static final String RECORDER_VIDEO_SAVE_PATH = "CSchool/recorderVideo/";
    /**
     * A cache file's path is this folder plus the media file's full path plus ".cache", so the
     * media directory tree is repeated under it. For example, a video at /x/y/a.mp4 caches its
     * frame in a.mp4.cache under CSchool/selectCachePath/x/y/.
     */
    private static final String SELECT_CACHE_PATH_FOLDER = "CSchool/selectCachePath/";
    /**
     * One request code is shared by the system camera, the video recorder and the voice recorder.
     * onActivityResult therefore tells the results apart by mediaType, not by the code.
     */
    private static final int CAMERA_REQUESTCODE = 124;

    /**
     * Formats a duration in milliseconds as if it were a Date, keeping only minutes and seconds.
     * For example, 75000 ms gives "01:15". It is used only from onBindViewHolder on the UI thread.
     */
    private static final SimpleDateFormat DATE_FORMAT_L = new SimpleDateFormat("mm:ss");
    /**
     * Formats DATE_ADDED, which is multiplied by 1000 first because it is kept in seconds.
     */
    private static final SimpleDateFormat DATE_FORMAT_C = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Keeps at most two fraction digits, so 1.256 becomes "1.26" and 500.0 becomes "500".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.##");
    /**
     * Side length in pixels of each square grid cell, set in onCreate as screen width / column.
     * For example, 1080 / 4 gives 270.
     */
    private int itemWidth = 0;
    private int column = 4;

    private View titleLeft;
    private View titleRight;
    private TextView titleText;
    private TextView slidingTitleText;
    private View mainViewPage;
    private View confirmBtn;
    private TextView confirmNum;
    private TextView confirmText;
    private Toast toast;

    private SlidingUpPanelLayout slidingLayout;
    private RecyclerView recyclerView;
    private RecyclerView slidingRecyclerView;
    /**
     * Backs the file list. It may hold a null at index 0 that draws as the camera tile, so code
     * that reads entries must allow for null.
     */
    private List<MediaFile> showMediaFiles = new ArrayList<>();
    /**
     * Files the user has ticked, in tick order. The select click keeps its size at or below
     * selectCount, and membership is tested with contains and remove.
     */
    private List<MediaFile> selectMediaFiles = new ArrayList<>();
    /**
     * Filled by loadComplete. Index 0 is treated as the folder that mirrors the full list:
     * loadComplete takes its name for the title, and onActivityResult keeps its file list in step
     * with showMediaFiles.
     */
    private List<MediaFolder> mediaFolders = new ArrayList<>();
    /**
     * Anchor height of the panel as a fraction. It is set to 0 whenever the panel is collapsed and
     * put back when the title-right button opens the panel.
     */
    private float slidingAnchorPoint = 0.4f;

    private LocalMediaLoader localMediaLoader;
    private MediaFileAdapter mediaFileAdapter;
    private MediaFolderAdapter mediaFolderAdapter;

    private int mediaType = TYPE_IMAGE;
    /**
     * 选择多媒体时是否展示摄像头
     */
    private boolean showCamera = true;
    private int selectCount = 1;
    /**
     * Each lock lets only one MediaMetadataRetriever extraction of its kind run at a time across
     * pool threads. A video frame and an album picture can still be extracted at the same moment.
     */
    private Lock createVideoScreenshotlock = new ReentrantLock();
    private Lock audioAlbumlock = new ReentrantLock();

    /**
     * Shown during the initial load and while a new video's details are read. Code that reaches it
     * outside onCreate checks for null first.
     */
    private WaitingDialog waitingDialog;

    /**
     * Relative path of the photo file the system camera was asked to write. It is set when the
     * camera is launched and read back in onActivityResult.
     */
    private String cameraFileName = null;
    /**
     * Becomes true in loadComplete. Until then, leaving the ANCHORED panel state brings the
     * waiting dialog back.
     */
    private boolean isCompleteData = false;
    /**
     * Holds a persistent flag per cache path once album extraction has been tried for that file.
     */
    private KeyStore keyStore = null;


    /* 右滑退出 */
    private int flingWidth = 0;
    /**
     * Fed every touch by dispatchTouchEvent, so the swipe-to-close gesture works over the lists
     * and the panel too.
     */
    private GestureDetector mGestureDetector;
    /**
     * Closes the screen on a quick, mostly horizontal swipe to the right of at least flingWidth.
     */
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        private long downTime = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            // Start time of the gesture; onFling measures its 200 ms limit from here.
            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float startX = e1.getRawX();
            float endX = e2.getRawX();
            // All three checks must pass. With a 1080 px screen, flingWidth is 360: the fling must
            // end within 200 ms of touch-down, its downward drift must stay at most 120 px
            // (integer 360 / 3), its upward drift under 360 px, and it must move right by at least
            // 360 px.
            if (System.currentTimeMillis() - downTime < 200) {
                float updown = e2.getRawY() - e1.getRawY();
                if (updown <= flingWidth / 3 && updown > flingWidth * -1) {
                    if (endX - startX >= flingWidth) {
                        finish();
                        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_out_right);
                    }
                }
            }
            // The fling is not consumed here, and dispatchTouchEvent ignores the detector's answer
            // anyway.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_media);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.themeColor));

        // Must run before anything below reads mediaType, showCamera or selectCount: the layout
        // manager, the cell layouts, the loader and the panel title all depend on them.
        initIntentData();
        // Computed before the adapters exist, because MediaFileViewHolder sizes its cells from it.
        itemWidth = getResources().getDisplayMetrics().widthPixels / column;

        slidingLayout = findViewById(R.id.sliding_layout);
        recyclerView = findViewById(R.id.RecyclerView);
        slidingRecyclerView = findViewById(R.id.SlidingRecyclerView);
        titleLeft = findViewById(R.id.layout_title_left);
        titleRight = findViewById(R.id.layout_title_right);
        titleText = findViewById(R.id.layout_title_text);
        slidingTitleText = findViewById(R.id.layout_sliding_title_text);
        mainViewPage = findViewById(R.id.mainViewPage);
        confirmBtn = findViewById(R.id.sliding_confirm_layout);
        confirmNum = findViewById(R.id.sliding_confirm_num);
        confirmText = findViewById(R.id.sliding_confirm_text);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        slidingLayout.setAnchorPoint(slidingAnchorPoint);

        // Audio rows show a name and details, so they use a vertical list; images and video use a
        // grid of column square cells.
        if (mediaType == TYPE_AUDIO) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, column));
        }
        slidingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters are attached before the loader starts, because its callbacks call
        // notifyDataSetChanged on them.
        recyclerView.setAdapter(mediaFileAdapter = new MediaFileAdapter());
        slidingRecyclerView.setAdapter(mediaFolderAdapter = new MediaFolderAdapter());
        // The activity is both the context and the listener. The loader's two callbacks replace
        // showMediaFiles and mediaFolders.
        localMediaLoader = new LocalMediaLoader(this, mediaType, this);
        localMediaLoader.loadMediaData();
        if (mediaType == TYPE_IMAGE) {
            slidingTitleText.setText("更多图片");
        }
        if (mediaType == TYPE_VIDEO) {
            slidingTitleText.setText("更多视频");
        }
        if (mediaType == TYPE_AUDIO) {
            slidingTitleText.setText("更多音频");
        }

        // While the panel is open, touches on the page behind it are consumed. Lifting the finger
        // collapses the panel, and nothing underneath receives the tap.
        mainViewPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
                if (handled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // The anchor is zeroed before collapsing, matching the title-right and
                            // back-key paths. Opening the panel from title-right puts
                            // slidingAnchorPoint back.
                            slidingLayout.setAnchorPoint(0.0f);
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            break;
                    }
                }
                return handled;
            }
        });

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The confirm button is hidden while the panel is away from COLLAPSED. On return
                // it reappears if something is ticked, or in audio mode with showCamera, where it
                // serves as the record button.
                if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    confirmBtn.setVisibility(View.GONE);
                }
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (selectMediaFiles.size() > 0) {
                        confirmBtn.setVisibility(View.VISIBLE);
                    } else if (showCamera && mediaType == TYPE_AUDIO) {
                        confirmBtn.setVisibility(View.VISIBLE);
                    }
                }
                // Leaving the anchored state before loadComplete has run shows the waiting dialog
                // again; loadComplete dismisses it.
                if (previousState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    if (!isCompleteData) {
                        if (waitingDialog == null) {
                            waitingDialog = new WaitingDialog(SelectMediaActivity.this);
                        }
                        waitingDialog.show("正在加载数据，请稍候...");
                    }
                }
            }
        });

        // Both loader callbacks call dismiss, so the first one to arrive closes this dialog.
        waitingDialog = new WaitingDialog(this);
        waitingDialog.show("正在加载数据，请稍候...");

        // selectMediaFiles is still empty at this point, so in audio mode with showCamera the
        // confirm button starts out labelled as a record button with no count.
        if (showCamera && (mediaType == TYPE_AUDIO) && selectMediaFiles.size() == 0) {
            confirmText.setText("录音");
            confirmNum.setVisibility(View.GONE);
            confirmBtn.setVisibility(View.VISIBLE);
        }

        // A third of the screen width. It is both the least rightward travel and the base of the
        // vertical drift limits in onFling.
        flingWidth = getResources().getDisplayMetrics().widthPixels / 3;
        mGestureDetector = new GestureDetector(this, simpleOnGestureListener);
    }

    /**
     * Each field keeps its initial value when its extra is missing: image mode, camera tile shown
     * and one selection.
     */
    public void initIntentData() {
        mediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, mediaType);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, showCamera);
        selectCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, selectCount);
        keyStore = KeyStore.getInstance(this);
    }


    /**
     * Replaces the whole file list with the loader's files. It puts the null camera tile back at
     * index 0 except in audio mode, then closes the waiting dialog.
     */
    @Override
    public void loadAllFirstHundred(List<MediaFile> mediaFiles) {
        showMediaFiles.clear();
        showMediaFiles.addAll(mediaFiles);
        if (showCamera && mediaType != TYPE_AUDIO) {
            showMediaFiles.add(0, null);
        }
        mediaFileAdapter.notifyDataSetChanged();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Copies the folder list, treating null as empty. The first folder's name becomes the title
     * only when its num equals showMediaFiles.size(); that size counts the camera tile when one is
     * present.
     */
    @Override
    public void loadComplete(List<MediaFolder> mediaFolders) {
        this.mediaFolders.clear();
        if (mediaFolders != null) {
            this.mediaFolders.addAll(mediaFolders);
        }
        mediaFolderAdapter.notifyDataSetChanged();
        if (mediaFolders != null && mediaFolders.size() > 0 && mediaFolders.get(0) != null && mediaFolders.get(0).num == showMediaFiles.size()) {
            titleText.setText(mediaFolders.get(0).DISPLAY_NAME);
        }
        isCompleteData = true;
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * The title-left button finishes the activity without setting a result. Title-right toggles
     * the folder panel, and the confirm button either returns the selection or starts a recording.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_title_left:
                finish();
                break;
            case R.id.layout_title_right:
                // The state is changed before the anchor is restored when opening. When closing,
                // the anchor is zeroed first and then the panel collapses.
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    slidingLayout.setAnchorPoint(slidingAnchorPoint);
                } else {
                    slidingLayout.setAnchorPoint(0.0f);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.sliding_confirm_layout:
                // With nothing ticked in audio mode, the button starts VoiceRecordActivity, whose
                // result returns under CAMERA_REQUESTCODE. The caller's LIMITED_TIME_LENGTH is
                // forwarded only when positive. Its VIDEO_QUALITY extra is forwarded under the key
                // VOICE_QUALITY, also only when positive.
                if (selectMediaFiles.size() <= 0 && mediaType == TYPE_AUDIO) {
                    Intent intent = new Intent(this, VoiceRecordActivity.class);
                    long maxTimeLength = getIntent().getLongExtra("LIMITED_TIME_LENGTH", 0);
                    int voiceQuality = getIntent().getIntExtra("VIDEO_QUALITY", 0);
                    if (maxTimeLength > 0) {
                        intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
                    }
                    if (voiceQuality > 0) {
                        intent.putExtra("VOICE_QUALITY", voiceQuality);
                    }
                    startActivityForResult(intent, CAMERA_REQUESTCODE);
                } else {
                    // Otherwise the ticked files' DATA paths go back in tick order under
                    // EXTRA_RESULT with RESULT_OK.
                    Intent data = new Intent();
                    ArrayList<String> filePaths = new ArrayList<>();
                    for (MediaFile mediaFile : selectMediaFiles) {
                        filePaths.add(mediaFile.DATA);
                    }
                    data.putStringArrayListExtra(EXTRA_RESULT, filePaths);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    /**
     * Shows a video's frame from its cache file. When isReview is true, or the cache file already
     * exists, it loads the file directly. If extraction produces no bitmap, nothing is written,
     * and the next bind of that file tries again.
     */
    private void showVideoScreenshot(final boolean isReview, final ImageView img, final String path) {
        final String cachePath = SELECT_CACHE_PATH_FOLDER + path + ".cache";
        final File imageFile = new File(Environment.getExternalStorageDirectory(), cachePath);
        if (isReview || imageFile.exists()) {
            ImageFileCache.getInstance().loadImageToImageViewMultiplex(img, imageFile.getPath(), null);
            return;
        }
        // The frame is extracted off the UI thread. After the file is written, the UI thread shows
        // it by calling back with isReview true, but only while the view is still tagged with this
        // cache file: a recycled cell is tagged anew by the item it shows now.
        img.setTag(imageFile.getPath());
        ThreadPool.executeLastInFirstOut(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pool thread. Extraction is serialized by
                    // createVideoScreenshotlock, and the bitmap is recycled once written, because
                    // the view is filled from the file rather than from this bitmap.
                    Bitmap bitmap = createVideoScreenshot(path);
                    if (bitmap != null) {
                        saveBitmapToPath(bitmap, imageFile);
                        bitmap.recycle();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imageFile.getPath().equals(img.getTag())) {
                                    showVideoScreenshot(true, img, path);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Failures are only printed; the cell keeps its placeholder background.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like showVideoScreenshot but uses embedded cover art, with one difference: the
     * keyStore flag. Once it is set, later binds go straight to the cache loader whether or not a
     * cover was ever written. So files without a picture are opened by the retriever only once.
     */
    private void showAudioAlbum(final boolean isReview, final ImageView img, final String path) {
        final String cachePath = SELECT_CACHE_PATH_FOLDER + path + ".cache";
        boolean isReaded = keyStore.get(cachePath, false);
        final File imageFile = new File(Environment.getExternalStorageDirectory(), cachePath);
        if (isReaded || isReview || imageFile.exists()) {
            ImageFileCache.getInstance().loadImageToImageViewMultiplex(img, imageFile.getPath(), null);
            return;
        }
        img.setTag(imageFile.getPath());
        ThreadPool.executeLastInFirstOut(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is stored before extraction, so even a failing or pictureless file
                    // is marked as tried.
                    keyStore.put(cachePath, true);
                    Bitmap bitmap = getAudioAlbum(path);
                    if (bitmap != null) {
                        saveBitmapToPath(bitmap, imageFile);
                        bitmap.recycle();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imageFile.getPath().equals(img.getTag())) {
                                    showAudioAlbum(true, img, path);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a frame picked by MediaMetadataRetriever.getFrameAtTime(), or null when the source
     * cannot be opened or gives no frame. The retriever is released in every case the catches
     * cover.
     */
    private Bitmap createVideoScreenshot(String filePath) {
        createVideoScreenshotlock.lock();
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        createVideoScreenshotlock.unlock();
        return bitmap;
    }


    /**
     * Returns the decoded embedded picture, or null when the file has none, cannot be opened, or
     * the bytes do not decode.
     */
    public Bitmap getAudioAlbum(String filePath) {
        audioAlbumlock.lock();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(filePath);
            byte[] bytes = retriever.getEmbeddedPicture();
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        audioAlbumlock.unlock();
        return bitmap;
    }


    /**
     * Returns null only for null arguments. An existing file is never overwritten, so whichever
     * thread writes a path first wins. On a write failure the partial file is deleted, yet the
     * path is still returned.
     */
    private String saveBitmapToPath(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return null;
        }
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        try {
            file.createNewFile();
            try (FileOutputStream out1 = new FileOutputStream(file)) {
                // Compressed as JPEG at quality 60 whatever the ".cache" extension, which keeps
                // thumbnail files small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out1);
                out1.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                file.delete();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Back first closes an open folder panel and is consumed; only when the panel is already
     * collapsed does it reach the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingLayout.setAnchorPoint(0.0f);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                handled = true;
            }
        }
        if (!handled) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    /**
     * 展示提示
     *
     * @param msg 提示内容
     */
    public void showToast(String msg) {
        // Cancelling the previous toast lets a new message replace it at once instead of queuing
        // behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are merged only for CAMERA_REQUESTCODE with RESULT_OK, once the list holds the
        // camera tile at index 0; audio has no tile, so an empty audio list takes its first recording.
        if (requestCode == CAMERA_REQUESTCODE && resultCode == RESULT_OK && showMediaFiles != null && (showMediaFiles.size() > 0 || mediaType == TYPE_AUDIO)) {
            // The photo path was fixed before the camera started. The scan broadcast asks the
            // media store to index the new file. The entry goes at index 1, just after the camera
            // tile.
            if (mediaType == TYPE_IMAGE && cameraFileName != null) {
                final File file = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                showMediaFiles.add(1, new MediaFile(TYPE_IMAGE, file.getAbsolutePath(), null, 0, 0, 0, null, 0, 0, 0, 0));
                mediaFileAdapter.notifyDataSetChanged();
                if (mediaFolders != null && mediaFolders.size() > 0) {
                    // Folder 0 receives a copy of showMediaFiles, camera tile included. The folder
                    // click handler checks for that leading null so it does not add a second tile.
                    mediaFolders.get(0).getMediaFiles().clear();
                    mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                    String first_data = mediaFolders.get(0).FIRST_DATA;
                    mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                    // Every folder whose cover matched folder 0's old cover now shows the new
                    // file. For example, if the all-files folder and a camera folder both showed
                    // x.jpg, both switch to the new photo.
                    for (MediaFolder mediaFolder : mediaFolders) {
                        if (TextUtils.equals(mediaFolder.FIRST_DATA, first_data)) {
                            mediaFolder.FIRST_DATA = file.getAbsolutePath();
                        }
                    }
                    mediaFolderAdapter.notifyDataSetChanged();
                }
            }
            if (mediaType == TYPE_VIDEO) {
                // The recorder returns the file through the intent's data Uri, and only its path
                // is used.
                final String path = data.getData().getPath();
                if (path == null) {
                    return;
                }
                final File file = new File(path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                if (waitingDialog == null) {
                    waitingDialog = new WaitingDialog(this);
                }
                waitingDialog.show("请稍候...");
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread. The result is used only when it is an array of
                        // exactly six entries; the list is then updated on the UI thread, and the
                        // dialog is closed there.
                        final Object[] message = VideoSelectUtil.getVideoFileMessage(path);
                        if (message != null && message.length == 6) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println("(long) message[1]" + (long) message[1] + "    " + message.toString());
                                    // message[1] is multiplied by 1000 before it is stored. The
                                    // audio branch passes its time extra in that same constructor
                                    // slot unscaled.
                                    showMediaFiles.add(1, new MediaFile(TYPE_VIDEO, file.getAbsolutePath(), null, 0, 0, (long) message[0], null, (int) message[2], (int) message[3], (long) message[1] * 1000, 0));
                                    mediaFileAdapter.notifyDataSetChanged();
                                    if (mediaFolders != null && mediaFolders.size() > 0) {
                                        mediaFolders.get(0).getMediaFiles().clear();
                                        mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                                        String first_data = mediaFolders.get(0).FIRST_DATA;
                                        mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                                        for (MediaFolder mediaFolder : mediaFolders) {
                                            if (TextUtils.equals(mediaFolder.FIRST_DATA, first_data)) {
                                                mediaFolder.FIRST_DATA = file.getAbsolutePath();
                                            }
                                        }
                                        mediaFolderAdapter.notifyDataSetChanged();
                                    }
                                    if (waitingDialog != null) {
                                        waitingDialog.dismiss();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            if (mediaType == TYPE_AUDIO) {
                // The voice recorder returns path, size and time as extras. A missing path stops
                // here, before anything is scanned or inserted.
                String path = data.getStringExtra("path");
                final long fileSize = data.getLongExtra("size", 0);
                final long time = data.getLongExtra("time", 0);
                if (path == null) {
                    return;
                }
                final File file = new File(path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Audio has no camera tile, so the recording goes to index 0. The
                                // added date is the current time in seconds, matching how setData
                                // multiplies DATE_ADDED by 1000.
                                showMediaFiles.add(0, new MediaFile(TYPE_AUDIO, file.getAbsolutePath(), file.getName(), System.currentTimeMillis() / 1000, 0, fileSize, null, 0, 0, time, 0));
                                mediaFileAdapter.notifyDataSetChanged();
                                if (mediaFolders != null && mediaFolders.size() > 0) {
                                    mediaFolders.get(0).getMediaFiles().clear();
                                    mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                                    String first_data = mediaFolders.get(0).FIRST_DATA;
                                    mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                                    for (MediaFolder mediaFolder : mediaFolders) {
                                        if (TextUtils.equals(mediaFolder.FIRST_DATA, first_data)) {
                                            mediaFolder.FIRST_DATA = file.getAbsolutePath();
                                        }
                                    }
                                    mediaFolderAdapter.notifyDataSetChanged();
                                    // Scrolls to the top so the new recording at index 0 is
                                    // visible. This happens only when folders exist.
                                    recyclerView.scrollToPosition(0);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The detector sees every event before normal dispatch and never consumes it, so lists and
     * buttons still get their touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Binds showMediaFiles. The cell layout is chosen only by mediaType, so one screen never mixes
     * the audio row and grid cell layouts.
     */
    public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder> {

        @Override
        public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MediaFileViewHolder holder;
            if (mediaType == TYPE_AUDIO) {
                holder = new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file_audio, parent, false));
            } else {
                holder = new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(MediaFileViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return showMediaFiles.size();
        }

        public class MediaFileViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            MediaFile mediaFile;
            int position;
            long waittingTime = 0;
            boolean waittingImage = false;
            Bitmap bitmap = null;
            ImageView image;
            ImageView select;
            LinearLayout videoTimeLayout;
            TextView videoTime;

            TextView name;
            TextView message;

            /**
             * Grid cells are made square at itemWidth. Audio rows keep their inflated layout size.
             */
            public MediaFileViewHolder(View itemView) {
                super(itemView);
                if (mediaType != TYPE_AUDIO) {
                    itemView.getLayoutParams().width = itemWidth;
                    itemView.getLayoutParams().height = itemWidth;
                }
                image = itemView.findViewById(R.id.image);
                select = itemView.findViewById(R.id.select);
                videoTimeLayout = itemView.findViewById(R.id.videoTimeLayout);
                videoTime = itemView.findViewById(R.id.videoTime);
                name = itemView.findViewById(R.id.name);
                message = itemView.findViewById(R.id.message);

                if (mediaType == TYPE_VIDEO) {
                    // The placeholder is set as the background so a loaded thumbnail, set as the
                    // image, covers it.
                    image.setBackgroundResource(R.mipmap.medialoader_video_placeholder);
                } else if (mediaType == TYPE_AUDIO) {
                    image.setBackgroundResource(R.mipmap.medialoader_audio_placeholder);
                }
                image.setOnClickListener(this);
                select.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            /**
             * A null entry is the camera tile. Every branch resets the views it changes, because
             * holders are reused across positions.
             */
            public void setData(int position) {
                mediaFile = showMediaFiles.get(position);
                this.position = position;
                if (mediaFile != null) {
                    // Clears the old thumbnail so a reused cell does not show another file's
                    // picture while the new one loads.
                    image.setImageBitmap(null);
                    // 复用的拍照项会隐藏选择图标，这里恢复显示
                    select.setVisibility(View.VISIBLE);
                    //设置文本
                    if (mediaType == TYPE_IMAGE || mediaType == TYPE_VIDEO) {
                        // In image or video mode, each file's own type decides between loading the
                        // picture and showing the duration badge.
                        if (mediaFile.type == TYPE_IMAGE) {
                            ImageFileCache.getInstance().loadImageToImageViewMultiplex(image, mediaFile.DATA, null);
                            //隐藏视频时长布局
                            videoTimeLayout.setVisibility(View.GONE);
                        } else {
                            //展示视频时长布局
                            videoTimeLayout.setVisibility(View.VISIBLE);
                            //设置视频时长
                            videoTime.setText("00:00");
                            try {
                                videoTime.setText(DATE_FORMAT_L.format(new Date(mediaFile.DURATION)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (mediaType == TYPE_AUDIO) {
                        name.setText(mediaFile.DISPLAY_NAME);
                        //文件大小 - 时间 - 时长
                        String messageStr = "";
                        // SIZE is divided into KB. Above 1000 KB it is shown in MB. For example,
                        // 1572864 bytes is 1536 KB, shown as "1.5MB"; 512000 bytes is 500 KB,
                        // shown as "500KB".
                        double size = mediaFile.SIZE / 1024f;
                        if (size > 1000) {
                            messageStr += DECIMAL_FORMAT.format(size / 1024) + "MB";
                        } else {
                            messageStr += DECIMAL_FORMAT.format(size) + "KB";
                        }
                        messageStr += " | " + DATE_FORMAT_C.format(new Date(mediaFile.DATE_ADDED * 1000));
                        // Durations from 1 to 999 ms show as "00:01" and zero as "00:00", so a
                        // short clip never looks empty.
                        if (mediaFile.DURATION < 1000) {
                            if (mediaFile.DURATION == 0) {
                                messageStr += " | " + "00:00";
                            } else {
                                messageStr += " | " + "00:01";
                            }
                        } else {
                            messageStr += " | " + DATE_FORMAT_L.format(new Date(mediaFile.DURATION));
                        }
                        message.setText(messageStr);
                    }
                    //选择图标
                    if (selectMediaFiles.contains(mediaFile)) {
                        select.setImageResource(R.mipmap.medialoader_selected);
                    } else {
                        if (mediaType == TYPE_AUDIO) {
                            select.setImageResource(R.mipmap.medialoader_select_g);
                        } else {
                            select.setImageResource(R.mipmap.medialoader_select);
                        }
                    }
                    if (mediaType == TYPE_VIDEO) {
                        // Video and audio thumbnails go through the file cache methods above;
                        // image files were already loaded directly.
                        showVideoScreenshot(false, image, mediaFile.DATA);
                    }
                    if (mediaType == TYPE_AUDIO) {
                        showAudioAlbum(false, image, mediaFile.DATA);
                    }
                } else {
                    // The camera tile hides the duration badge and tick icon and draws the camera
                    // image.
                    videoTimeLayout.setVisibility(View.GONE);
                    select.setVisibility(View.GONE);
                    // No thumbnail still on its way may land on the camera icon.
                    image.setTag(null);
                    image.setImageResource(R.mipmap.medialoader_camera);
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.image:
                        // A tap on the camera tile opens a capture screen. A tap on a real file
                        // opens it in an external viewer for its MIME type.
                        if (mediaFile == null) {
                            if (mediaType == TYPE_IMAGE) {
                                // 指定开启系统相机的Action
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

                                // The file name uses the local time down to the second, e.g. IMG_
                                // followed by yyyyMMdd_HHmmss and ".jpg", under the camera folder.
                                // The file is created empty before the camera runs.
                                cameraFileName = RECORDER_CAMERA_IMAGE_SAVE_PATH + "IMG_" + format.format(new Date(System.currentTimeMillis())) + ".jpg";
                                File file = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                                if (!file.exists()) {
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Uri uri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    //7.0及以上通过FileProvider共享文件
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.jalredex.education.cschool.fileprovider", file);
                                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                startActivityForResult(cameraIntent, CAMERA_REQUESTCODE);
                            }
                            if (mediaType == TYPE_VIDEO) {
                                Intent intent = new Intent(SelectMediaActivity.this, VideoRecorderActivity.class);
                                // The recorder gets an absolute save folder. Limits and sizes are
                                // forwarded only when positive.
                                intent.putExtra("VIDEO_SAVE_PATH",
                                        (new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH)).getAbsolutePath());
                                Intent data = getIntent();
                                long maxTimeLength = data.getLongExtra("LIMITED_TIME_LENGTH", 0);
                                long maxFileLength = data.getLongExtra("LIMITED_FILE_LENGTH", 0);
                                int videoWidth = data.getIntExtra("VIDEO_WIDTH", 0);
                                int videoHeight = data.getIntExtra("VIDEO_HEIGHT", 0);
                                int videoQuality = data.getIntExtra("VIDEO_QUALITY", 0);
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
                                // The test is > -1, so a missing VIDEO_QUALITY, read as 0, is
                                // still forwarded.
                                if (videoQuality > -1) {
                                    intent.putExtra("VIDEO_QUALITY", videoQuality);
                                }
                                startActivityForResult(intent, CAMERA_REQUESTCODE);
                            }
                        } else {
                            if (mediaType == TYPE_IMAGE) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                Uri uri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    //7.0及以上通过FileProvider共享文件
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.jalredex.education.cschool.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "image/*");
                                startActivity(it);
                            }

                            if (mediaType == TYPE_VIDEO) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                Uri uri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    //7.0及以上通过FileProvider共享文件
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.jalredex.education.cschool.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "video/*");
                                startActivity(it);
                            }

                            if (mediaType == TYPE_AUDIO) {
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                Uri uri = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    //7.0及以上通过FileProvider共享文件
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.jalredex.education.cschool.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "audio/*");
                                startActivity(it);
                            }
                        }
                        break;
                    case R.id.select:
                        // Toggles the tick. Removing the last tick turns the confirm button back
                        // into the record button in audio mode with showCamera, and hides it
                        // otherwise.
                        if (mediaFile != null) {
                            //判断是否已经选中
                            if (selectMediaFiles.contains(mediaFile)) {
                                //如果是 移除
                                if (mediaType == TYPE_AUDIO) {
                                    select.setImageResource(R.mipmap.medialoader_select_g);
                                } else {
                                    select.setImageResource(R.mipmap.medialoader_select);
                                }
                                selectMediaFiles.remove(mediaFile);
                                if (selectMediaFiles.size() <= 0) {
                                    if (showCamera && (mediaType == TYPE_AUDIO)) {
                                        confirmText.setText("录音");
                                        confirmNum.setVisibility(View.GONE);
                                    } else {
                                        confirmBtn.setVisibility(View.GONE);
                                    }
                                }
                                confirmNum.setText("" + selectMediaFiles.size());
                            } else {
                                //否则添加
                                if (selectMediaFiles.size() < selectCount) {
                                    select.setImageResource(R.mipmap.medialoader_selected);
                                    selectMediaFiles.add(mediaFile);
                                    confirmNum.setText("" + selectMediaFiles.size());
                                    confirmText.setText("确定");
                                    confirmNum.setVisibility(View.VISIBLE);
                                    confirmBtn.setVisibility(View.VISIBLE);
                                } else {
                                    showToast("已达到最高选择数量");
                                }
                            }
                        }
                        break;
                    default:
                        // A tap on the row background opens audio files. Audio lists get no camera
                        // tile from this class, so mediaFile is a real file here. In other modes
                        // the tap does nothing.
                        if (itemView == v && mediaType == TYPE_AUDIO) {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            Uri uri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //7.0及以上通过FileProvider共享文件
                                uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.jalredex.education.cschool.fileprovider", new File(mediaFile.DATA));
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(new File(mediaFile.DATA));
                            }
                            it.setDataAndType(uri, "audio/*");
                            startActivity(it);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Binds mediaFolders into the sliding panel. Each row shows a cover, a name and a count, and a
     * tap loads that folder into the file list.
     */
    public class MediaFolderAdapter extends RecyclerView.Adapter<MediaFolderAdapter.MediaFolderViewHolder> {

        @Override
        public MediaFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaFolderViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_folder, parent, false));
        }

        @Override
        public void onBindViewHolder(MediaFolderViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return mediaFolders.size();
        }

        public class MediaFolderViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            MediaFolder mediaFolder;
            int position;
            ImageView image;
            TextView name;
            TextView count;

            public MediaFolderViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
                count = itemView.findViewById(R.id.count);

                if (mediaType == TYPE_VIDEO) {
                    image.setBackgroundResource(R.mipmap.medialoader_video_placeholder);
                } else if (mediaType == TYPE_AUDIO) {
                    image.setBackgroundResource(R.mipmap.medialoader_audio_placeholder);
                }
                itemView.setOnClickListener(this);
            }

            /**
             * The cover is FIRST_DATA, drawn the same way as file thumbnails for the current
             * mediaType.
             */
            public void setData(int position) {
                mediaFolder = mediaFolders.get(position);
                this.position = position;
                if (mediaFolder != null) {
                    image.setImageBitmap(null);
                    name.setText(mediaFolder.DISPLAY_NAME);
                    count.setText("" + mediaFolder.num);
                    if (mediaType == TYPE_IMAGE) {
                        ImageFileCache.getInstance().loadImageToImageViewMultiplex(image, mediaFolder.FIRST_DATA, null);
                    }
                    if (mediaType == TYPE_VIDEO) {
                        showVideoScreenshot(false, image, mediaFolder.FIRST_DATA);
                    }
                    if (mediaType == TYPE_AUDIO) {
                        showAudioAlbum(false, image, mediaFolder.FIRST_DATA);
                    }
                }
            }

            /**
             * Replaces the file list with the folder's files. Only the folder at position 0 gets
             * the camera tile, and only when its list does not already start with the null that
             * onActivityResult may have copied in. The performClick then collapses the panel,
             * since it is open while this row is tappable.
             */
            @Override
            public void onClick(View v) {
                if (mediaFolder != null) {
                    titleText.setText(mediaFolder.DISPLAY_NAME);
                    showMediaFiles.clear();
                    showMediaFiles.addAll(mediaFolder.getMediaFiles());
                    if (position == 0 && showCamera && mediaType != TYPE_AUDIO && showMediaFiles.get(0) != null) {
                        showMediaFiles.add(0, null);
                    }
                    mediaFileAdapter.notifyDataSetChanged();
                    titleRight.performClick();
                }
            }
        }
    }
}
