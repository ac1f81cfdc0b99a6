package com.jalredex.education.weex.medialoader.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalredex.education.cschool.R;
import com.jalredex.education.weex.dialog.ConfirmDialog;
import com.jalredex.education.weex.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频拍摄页
 */
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaRecorder.OnInfoListener {

    //录制文件时长限制
    public final static String LIMITED_TIME_LENGTH = "LIMITED_TIME_LENGTH";

    //录制文件大小限制
    public final static String LIMITED_FILE_LENGTH = "LIMITED_FILE_LENGTH";

    //录制视频宽
    public final static String VIDEO_WIDTH = "VIDEO_WIDTH";

    //录制视频高
    public final static String VIDEO_HEIGHT = "VIDEO_HEIGHT";

    //视频存放路径
    public final static String VIDEO_SAVE_PATH = "VIDEO_SAVE_PATH";

    //视频录制质量
    public final static String VIDEO_QUALITY = "VIDEO_QUALITY";

    //录制文件时长
    private long limitedTime = 0;

    //录制文件大小
    private long limitedFile = 0;

    //视频宽
    private int videoWidth = 720;

    //视频高
    private int videoHeight = 480;

    //帧率
    private int videoFrameRates = 25;

    //存放路径
    private String savePath = null;

    //视频质量标准
    public final static int VIDEO_QUALITY_LOW = 0;
    /**
     * These values, together with VIDEO_QUALITY_LOW above, equal the CamcorderProfile quality ids,
     * so startRecorder passes them straight to CamcorderProfile.get. initParameters accepts only
     * this range for this reason.
     */
    public final static int VIDEO_QUALITY_HIGH = 1;
    public final static int VIDEO_QUALITY_176_144P = 2;
    public final static int VIDEO_QUALITY_352_288P = 3;
    public final static int VIDEO_QUALITY_720_480P = 4;
    public final static int VIDEO_QUALITY_1280_720P = 5;
    public final static int VIDEO_QUALITY_1920_1080P = 6;
    public final static int VIDEO_QUALITY_320_240P = 7;
    public final static int VIDEO_QUALITY_3840_2160P = 8;

    //录制质量
    private int videoQuality = VIDEO_QUALITY_320_240P;

    //根据宽高提取的支持的照片尺寸
    private Camera.Size size = null;

    /**
     * Root view: after initView it holds videoView, mSurfaceView and operateLayout in that order,
     * so the overlay is drawn over the preview and the playback view.
     */
    private RelativeLayout mLayout;//UI根布局
    private SurfaceView mSurfaceView;//显示摄像头数据的显示器
    /**
     * Full-screen overlay holding the control strip plus the play, flash, rotate and timer views.
     */
    private RelativeLayout operateLayout;//中部覆盖层
    private ImageView startAndStopRecorder;//开始/停止录制按钮
    private ImageView toBack;//取消录制按钮
    private ImageView toConfirm;//确认录制按钮
    private TextView toPlay;//播放按钮
    private TextView toFlash;//开灯/关灯
    private TextView toScreen;//横竖屏切换按钮
    private TextView toTime;//录制时长查看按钮
    private Camera camera;
    /**
     * Non-null while recording: from the moment startRecorder runs until stopRecorder finishes, or
     * until startRecorder fails and lets it go. onClick reads non-null as "recording".
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Plays back the file at savePath once stopRecorder has loaded it; it stays GONE until then.
     */
    private VideoView videoView;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //必须放在setContentView()之前
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Parameters are read before the views are built. finish() in initParameters only asks for
        // the activity to close, so the view below is still built even when the save path was
        // rejected.
        initParameters();
        setContentView(initView());
        // No camera work happens here: the camera is only opened once the surface exists and the
        // holder callback fires.
        initSurfaceView();
    }

    /**
     * 初始化参数
     */
    private void initParameters() {
        //最大录制时间
        limitedTime = getIntent().getLongExtra(LIMITED_TIME_LENGTH, 0);
        //最大录制文件大小
        limitedFile = getIntent().getLongExtra(LIMITED_FILE_LENGTH, 0);
        //希望录制的视频宽
        videoWidth = getIntent().getIntExtra(VIDEO_WIDTH, videoWidth);
        //希望录制的视频高
        videoHeight = getIntent().getIntExtra(VIDEO_HEIGHT, videoHeight);

        // Callers may send the limits as int or long extras. getLongExtra falls back to 0 when the
        // stored value is an int, so a second read as int is tried; for example an int 15000 reads
        // as 0 first and then as 15000. The time limit is in milliseconds and the size limit in
        // bytes, and 0 means no limit.
        if (limitedTime == 0) {
            limitedTime = getIntent().getIntExtra(LIMITED_TIME_LENGTH, 0);
        }
        if (limitedFile == 0) {
            limitedFile = getIntent().getIntExtra(LIMITED_FILE_LENGTH, 0);
        }

        savePath = getIntent().getStringExtra(VIDEO_SAVE_PATH);

        //录制质量
        int vQuality = getIntent().getIntExtra(VIDEO_QUALITY, videoQuality);
        // Out-of-range values keep the default VIDEO_QUALITY_320_240P; for example 9 or -1 is
        // ignored.
        if (vQuality >= VIDEO_QUALITY_LOW && vQuality <= VIDEO_QUALITY_3840_2160P) {
            videoQuality = vQuality;
        }

        if (savePath == null) {
            // The extra names a directory; without it the screen closes with RESULT_CANCELED.
            showToast("请设置录制视频文件保存目录！");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // mkdirs also creates missing parent directories. On success, or when the path already
            // exists, savePath is replaced by a file path inside it.
            File file = new File(savePath);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    showToast("创建存储目录失败！");
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // For a directory "/sdcard/v" this gives "/sdcard/v/CSchool_video_" plus the
                    // current milliseconds plus ".mp4", so each opening of the screen writes a new
                    // file.
                    savePath = file.getPath() + "/CSchool_video_" + (System.currentTimeMillis()) + ".mp4";
                }
            } else {
                savePath = file.getPath() + "/CSchool_video_" + (System.currentTimeMillis()) + ".mp4";
            }
        }
    }

    /**
     * 初始化视图
     *
     * @return 根布局
     */
    private View initView() {
        mLayout = new RelativeLayout(this);
        mSurfaceView = new SurfaceView(this);
        operateLayout = new RelativeLayout(this);
        // initOperateLayout already adds videoView to mLayout, so it ends up first in the child
        // order, beneath the SurfaceView and the overlay.
        initOperateLayout();
        mLayout.setBackgroundColor(Color.BLACK);
        mLayout.addView(mSurfaceView);
        mLayout.addView(operateLayout);
        return mLayout;
    }

    /**
     * 中部操作布局
     */
    private void initOperateLayout() {
        // The layout is chosen once, from the rotation at creation time. A degree of 0 or 180
        // comes from ROTATION_90 or ROTATION_270, which the first branch lays out as landscape
        // with the controls in a strip on the right.
        int degree = getPreviewDegree(this);
        operateLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        startAndStopRecorder = new ImageView(this);
        toBack = new ImageView(this);
        toConfirm = new ImageView(this);
        toPlay = new TextView(this);
        toFlash = new TextView(this);
        toScreen = new TextView(this);
        toTime = new TextView(this);
        videoView = new VideoView(this);
        RelativeLayout.LayoutParams startAndStopRecorderParams;
        RelativeLayout.LayoutParams toBackParams;
        RelativeLayout.LayoutParams toConfirmParams;
        RelativeLayout.LayoutParams toPlayParams;
        RelativeLayout.LayoutParams toFlashParams;
        RelativeLayout.LayoutParams toScreenParams;
        RelativeLayout.LayoutParams toTimeParams;
        RelativeLayout bottomOperate = new RelativeLayout(this);
        RelativeLayout.LayoutParams bottomOperateParams;
        if (degree % 180 == 0) {
            // The strip is a third of the screen height wide; for a height of 1080 px it is 360 px
            // wide and full height.
            bottomOperateParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().heightPixels / 3, RelativeLayout.LayoutParams.MATCH_PARENT);
            bottomOperateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            startAndStopRecorderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            startAndStopRecorderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            toBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toBackParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            toBackParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Back sits an eighth of the screen height above the strip's bottom and confirm the
            // same distance below its top, with the record button centred between them.
            toBackParams.bottomMargin = getResources().getDisplayMetrics().heightPixels / 8;
            toConfirmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toConfirmParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toConfirmParams.topMargin = getResources().getDisplayMetrics().heightPixels / 8;
            toPlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toPlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            toFlashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toFlashParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            toFlashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toFlashParams.bottomMargin = 50;
            toFlashParams.leftMargin = 50;
            toScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toScreenParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            toScreenParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toScreenParams.topMargin = 50;
            toScreenParams.leftMargin = 50;
            toTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toTimeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            toTimeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            toTimeParams.leftMargin = 50;
            // In landscape the red dot sits above the time text; in the portrait branch it sits to
            // its left.
            toTime.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_recorder_btn_bg_red_spot, 0, 0);
            // The label names the orientation a tap switches to, matching the toScreen case in
            // onClick.
            toScreen.setText("竖屏");
        } else {
            // Portrait: the strip runs full width along the bottom, a third of the screen width
            // tall; for a width of 1080 px it is 360 px tall.
            bottomOperateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels / 3);
            bottomOperateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bottomOperateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            startAndStopRecorderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            startAndStopRecorderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            toBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toBackParams.addRule(RelativeLayout.CENTER_VERTICAL);
            toBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Back sits an eighth of the screen width in from the strip's left edge and confirm
            // the same distance in from its right, with the record button centred between them.
            toBackParams.leftMargin = getResources().getDisplayMetrics().widthPixels / 8;
            toConfirmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toConfirmParams.addRule(RelativeLayout.CENTER_VERTICAL);
            toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            toConfirmParams.rightMargin = getResources().getDisplayMetrics().widthPixels / 8;
            toPlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toPlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            toFlashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toFlashParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            toFlashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toFlashParams.topMargin = 50;
            toFlashParams.leftMargin = 50;
            toScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toScreenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            toScreenParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toScreenParams.topMargin = 50;
            toScreenParams.rightMargin = 50;
            toTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toTimeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            toTimeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toTimeParams.topMargin = 50;
            toTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recorder_btn_bg_red_spot, 0, 0, 0);
            toScreen.setText("横屏");
        }

        bottomOperate.setLayoutParams(bottomOperateParams);
        startAndStopRecorder.setLayoutParams(startAndStopRecorderParams);
        toBack.setLayoutParams(toBackParams);
        toConfirm.setLayoutParams(toConfirmParams);
        toPlay.setLayoutParams(toPlayParams);
        toFlash.setLayoutParams(toFlashParams);
        toScreen.setLayoutParams(toScreenParams);
        toTime.setLayoutParams(toTimeParams);
        startAndStopRecorder.setBackgroundResource(R.drawable.video_recorder_btn_bg_recorder_c);
        startAndStopRecorder.setScaleType(ImageView.ScaleType.CENTER);
        startAndStopRecorder.setImageResource(R.drawable.video_recorder_btn_bg_start_recorder);
        toBack.setImageResource(R.mipmap.no);
        toBack.setScaleType(ImageView.ScaleType.CENTER);
        toBack.setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_normal);
        toConfirm.setImageResource(R.mipmap.yes);
        toConfirm.setScaleType(ImageView.ScaleType.CENTER);
        toConfirm.setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_normal);
        // The play glyph is text on a round background; the 5 px left padding shifts the glyph
        // slightly to the right within that background.
        toPlay.setText("▶");
        toPlay.setTextSize(25);
        toPlay.setTextColor(Color.WHITE);
        toPlay.setGravity(Gravity.CENTER);
        toPlay.setPadding(5, 0, 0, 0);
        toPlay.setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_play);
        toFlash.setText("开灯");
        toFlash.setTextSize(12);
        toFlash.setTextColor(Color.WHITE);
        toFlash.setPadding(20, 20, 20, 20);
        toFlash.setGravity(Gravity.CENTER);
        toScreen.setTextSize(12);
        toScreen.setTextColor(Color.WHITE);
        toScreen.setPadding(20, 20, 20, 20);
        toScreen.setGravity(Gravity.CENTER);
        toTime.setText("00:00");
        toTime.setTextSize(15);
        toTime.setTextColor(Color.WHITE);
        toTime.setGravity(Gravity.CENTER);
        toTime.setCompoundDrawablePadding(15);
        toTime.setPadding(0, 15, 0, 20);
        // Play, flash, rotate and timer sit directly on the overlay, while the three round buttons
        // share the strip so they move together between the landscape and portrait placements.
        operateLayout.addView(bottomOperate);
        operateLayout.addView(toPlay);
        operateLayout.addView(toFlash);
        operateLayout.addView(toScreen);
        operateLayout.addView(toTime);
        bottomOperate.addView(startAndStopRecorder);
        bottomOperate.addView(toBack);
        bottomOperate.addView(toConfirm);
        mLayout.addView(videoView);
        // Initial state: only record, back, flash and rotate are visible.
        initOperateLogic();
    }

    /**
     * 初始化按钮逻辑
     */
    private void initOperateLogic() {
        // The play button, confirm button and playback view appear only after a recording stops.
        // The timer appears on the timer task's first tick after recording starts.
        toPlay.setVisibility(View.GONE);
        toConfirm.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        toTime.setVisibility(View.GONE);
        startAndStopRecorder.setOnClickListener(this);
        toFlash.setOnClickListener(this);
        toScreen.setOnClickListener(this);
        toBack.setOnClickListener(this);
        toConfirm.setOnClickListener(this);
        toPlay.setOnClickListener(this);
        // Touches on the playback view go to onTouch, which pauses on a short tap.
        videoView.setOnTouchListener(this);
    }

    /**
     * 初始化SurfaceView
     */
    private void initSurfaceView() {
        mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // From here on the holder callbacks own the camera's lifetime: open in surfaceCreated,
        // preview in surfaceChanged, stop and release in surfaceDestroyed.
        mSurfaceView.getHolder().addCallback(this);
    }

    /**
     * 调整预览控件大小
     */
    private void adjustmentSurfaceViewSize() {
        // size stays null when the camera failed to open or no size matched; the views then keep
        // their default layout.
        if (size != null) {
            // The width-to-height ratio of the chosen camera size. For example, 720x480
            // gives 1.5.
            float ratio = (size.width * 1.0f) / size.height;
            int sWidth = getResources().getDisplayMetrics().widthPixels;
            int sHeight = getResources().getDisplayMetrics().heightPixels;
            int rHeight;
            int rWidth;
            // Camera sizes are wider than tall. Landscape fills the screen height and derives the
            // width, so 720x480 (ratio 1.5) on a 1080 px tall screen gives 1620x1080. Portrait
            // fills the width and makes the height width*ratio, so a 1080 px wide screen gives
            // 1080x1620.
            if (getPreviewDegree(this) % 180 == 0) {
                rHeight = sHeight;
                rWidth = (int) (rHeight * ratio);
            } else {
                rWidth = sWidth;
                rHeight = (int) (rWidth * ratio);
            }
            // Only whole-number quotients are compared: ratio 1.5 truncates to 1, so an existing
            // 1620x1080 view (1620/1080 = 1) is left alone while a 1080x1620 view (0) is laid out
            // again. A height of 0 before the first layout always sets the params. videoView gets
            // the same box, so playback shows at the preview's size.
            if (mSurfaceView.getHeight() <= 0 || mSurfaceView.getWidth() / mSurfaceView.getHeight() != (int) ratio) {
                RelativeLayout.LayoutParams mSurfaceViewParams = new RelativeLayout.LayoutParams(rWidth, rHeight);
                mSurfaceViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSurfaceView.setLayoutParams(mSurfaceViewParams);
                RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(rWidth, rHeight);
                videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(videoViewParams);
            }
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            // Camera.open() without an id opens a back-facing camera. Any failure here, including
            // a null camera at getParameters, ends in the dialog below.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            //根据宽高提取的支持的照片尺寸
            List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
            // Picture sizes are searched, not preview sizes. Sizes of the wanted height are
            // collected until one also has the wanted width; for 720x480 and a list [1280x720,
            // 640x480, 720x480], the list ends as [640x480, 720x480] and size becomes 720x480.
            List<Camera.Size> supportedWidthSizes = new ArrayList<>();
            for (Camera.Size s : supportedPictureSizes) {
                if (s.height == videoHeight) {
                    supportedWidthSizes.add(s);
                    if (s.width == videoWidth) {
                        size = s;
                        break;
                    }
                }
            }
            if (size == null) {
                // Without an exact match, the first size of the right height wins: 640x480 in a
                // list that has it but no 720x480.
                if (supportedWidthSizes.size() > 0) {
                    //找到了高度相符的尺寸
                    //此时宽度忽略，直接取第一个即可
                    size = supportedWidthSizes.get(0);
                } else {
                    //找不到支持的宽高尺寸
                    //此时尝试扩大适配，一定要高度相近，因为这个对视频的模糊度影响极为大
                    //即使视频比例不恰好，但也可以让sufaceview自适应调整展示比例
                    for (Camera.Size s : supportedPictureSizes) {
                        // The first size in list order that is no taller than wanted is taken, not
                        // the nearest: for 480 and [1280x720, 800x600, 352x288] this gives
                        // 352x288. If none qualifies, size stays null.
                        if (s.height <= videoHeight) {
                            size = s;
                            break;
                        }
                    }
                }
            }
            //设置尽量高的帧率
            List<Integer> supporteFrameRates = parameters.getSupportedPreviewFrameRates();
            // Takes the first listed rate at or above the current value, else the last one:
            // starting from 25, [15, 24, 30] gives 30 and [15, 20] gives 20. The field is
            // overwritten, so a later surfaceCreated starts from that result.
            if (supporteFrameRates != null && supporteFrameRates.size() > 0) {
                for (int i = 0; i < supporteFrameRates.size(); i++) {
                    int frates = supporteFrameRates.get(i);
                    if (videoFrameRates <= frates) {
                        videoFrameRates = frates;
                        break;
                    }
                    if (i == (supporteFrameRates.size() - 1)) {
                        videoFrameRates = supporteFrameRates.get(supporteFrameRates.size() - 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The dialog's listener closes the screen with RESULT_CANCELED and a fade transition.
            e.printStackTrace();
            new ConfirmDialog(this, "打开相机失败，请赋予拍照请确认系统相机是否可用", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED);
                    VideoRecorderActivity.this.finish();
                    VideoRecorderActivity.this.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                }
            }).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            Log.i(getClass().getSimpleName(), "width:" + width + ";height:" + height);
            // This can run more than once while the surface lives; each run reapplies the
            // parameters and starts the preview again. On failure the camera is released and
            // nulled, so flash toggling does nothing and starting a recording fails with the
            // "开始录制失败" toast.
            refreshCamera(holder);
        } catch (Exception e) {
            e.printStackTrace();
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder uses the camera, so it is stopped before the camera is released. This is
        // also the path through which the record button and the limits stop a recording; with no
        // recording it does nothing.
        stopRecorder();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 刷新摄像头
     *
     * @param holder 画布追踪器
     */
    private void refreshCamera(SurfaceHolder holder) throws IOException {
        // Every parameter must be set before startPreview. If the camera rejects a value,
        // setParameters throws and surfaceChanged releases the camera, so continuous focus is only
        // asked of a camera that lists it.
        Camera.Parameters parameters = camera.getParameters();
        // Both setters only modify the local parameters; nothing reaches the camera until
        // setParameters.
        setPreviewFpsRange(parameters);
        setPreviewSizes(parameters);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);// 连续对焦
        }
        camera.setParameters(parameters);
        // The preview views are sized to the chosen capture size's ratio before the preview
        // starts.
        adjustmentSurfaceViewSize();
        // Uses the same degree as the layout choice and the recording's orientation hint, so the
        // preview, the controls and the saved video agree.
        camera.setDisplayOrientation(getPreviewDegree(this));
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * 设置预览帧率范围（取支持列表中的第一项）
     *
     * @param parameters 需要装载帧率的配置信息
     */
    private void setPreviewFpsRange(Camera.Parameters parameters) {
        // The first supported range is taken whatever its values, in frames per second times 1000;
        // for [[15000, 15000], [15000, 30000]] this sets 15000 to 15000.
        List<int[]> fpsRange = parameters.getSupportedPreviewFpsRange();
        if (fpsRange != null && fpsRange.size() > 0) {
            int[] fps = fpsRange.get(0);
            if (fps != null && fps.length >= 2) {
                parameters.setPreviewFpsRange(fps[0], fps[1]);
            }
        }
    }

    /**
     * 设置预览图片大小
     * @param parameters 配置
     */
    private void setPreviewSizes(Camera.Parameters parameters) {
        // Index 0 is the tallest matching size once the list below is sorted, so the search starts
        // from the top.
        int index = 0;
        if (size != null) {
            float ratio = (size.width * 1.0f) / size.height;
            int maxheight;
            // maxheight is the screen's short side: heightPixels in landscape, widthPixels in
            // portrait.
            if (getPreviewDegree(this) % 180 == 0) {
                maxheight = (getResources().getDisplayMetrics().heightPixels);
            } else {
                maxheight = (getResources().getDisplayMetrics().widthPixels);
            }
            //设置图片尺寸
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // Holds matching preview sizes sorted by height, tallest first.
            List<Camera.Size> ratioPreviewSizes = new ArrayList<>();
            // This keeps only the preview sizes whose ratio exactly equals the camera size's. Equal reduced
            // ratios such as 1280x720 and 1920x1080 give identical floats, because float division
            // is correctly rounded.
            for (int i = 0; i < previewSizes.size(); i++) {
                // Each match is inserted before the first entry it is taller than, so heights
                // arriving as 480, 1080, 720 end as [1080, 720, 480]; equal heights keep their
                // arrival order.
                if (((previewSizes.get(i).width * 1.0f) / previewSizes.get(i).height) == ratio) {
                    int pos = -1;
                    for (int j = 0; j < ratioPreviewSizes.size(); j++) {
                        if (previewSizes.get(i).height > ratioPreviewSizes.get(j).height) {
                            pos = j;
                            break;
                        }
                    }
                    if (pos == -1) {
                        ratioPreviewSizes.add(previewSizes.get(i));
                    } else {
                        ratioPreviewSizes.add(pos, previewSizes.get(i));
                    }
                }
            }
            if (ratioPreviewSizes.size() > 0) {
                //找到了相关宽高比例的尺寸
                //此时判断屏幕的可用尺寸，向接近屏幕尺寸的位置靠拢
                if (index >= ratioPreviewSizes.size()) {
                    index = ratioPreviewSizes.size() - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                // Steps down to the first size no taller than the screen's short side: [1080, 720,
                // 480] with maxheight 720 gives 720. If every size is taller, it stops at the
                // smallest. With no ratio match, the preview size is left as the camera has it.
                if (maxheight > 0) {
                    while (ratioPreviewSizes.get(index).height > maxheight) {
                        if (index < ratioPreviewSizes.size() - 1) {
                            index++;
                        } else {
                            break;
                        }
                    }
                }
                Log.i("CameraActivity","setPreviewSizes:"+ ratioPreviewSizes.get(index).width+"x"+ratioPreviewSizes.get(index).height);
                parameters.setPreviewSize(ratioPreviewSizes.get(index).width, ratioPreviewSizes.get(index).height);
            }
        }
    }

    /**
     * 开启关闭闪光灯
     */
    private void cameraFlashOnOff() {
        // With no camera (it failed to open, or its preview failed) there is no flash to switch.
        if (camera == null) {
            return;
        }
        // Torch mode is toggled only when both torch and off are listed; otherwise nothing
        // changes, including the label. The label names the action the next tap performs.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null) {
            List<String> features = parameters.getSupportedFlashModes();
            if (features == null
                    || !features.contains(Camera.Parameters.FLASH_MODE_TORCH)
                    || !features.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                return;
            }
            if (TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                Log.i(getClass().getSimpleName(), "off flash");
                toFlash.setText("开灯");
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                Log.i(getClass().getSimpleName(), "on flash");
                toFlash.setText("关灯");
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * 开始录制
     */
    private void startRecorder() {
        // MediaRecorder needs this call order: unlock and setCamera, then the sources, then the
        // profile, then the output and limits, then prepare and start.
        try {
            mMediaRecorder = new MediaRecorder();
            // Unlocking hands the camera to the recorder; stopRecorder, or the catch below, locks
            // it back.
            camera.unlock();
            mMediaRecorder.setCamera(camera);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The profile follows the chosen capture height, not videoQuality. For a 720x480 size
            // the 1080 and 720 checks fail, so the 480P profile is used if present, else the low
            // one. A null size throws and ends in the catch.
            if (size.height >= 1080 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(VIDEO_QUALITY_1920_1080P));
            } else if (size.height >= 720 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(VIDEO_QUALITY_1280_720P));
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(VIDEO_QUALITY_720_480P));
            } else {
                mMediaRecorder.setProfile(CamcorderProfile.get(VIDEO_QUALITY_LOW));
            }
            // Stores the rotation in the file so players show the video the way the preview showed
            // it.
            mMediaRecorder.setOrientationHint(getPreviewDegree(this));
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mMediaRecorder.setOutputFile(savePath);
            // Limits are only set when positive. Reaching either one makes the recorder call
            // onInfo.
            if (limitedFile > 0) {
                mMediaRecorder.setMaxFileSize(limitedFile);
            }
            if (limitedTime > 0) {
                mMediaRecorder.setMaxDuration((int) limitedTime);
            }
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // The timer starts only after start() returned, so the first tick marks the real start
            // time.
            runTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is recorded: the recorder is let go and the camera taken back, so the screen
            // stays ready to record.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            if (camera != null) {
                camera.lock();
            }
            showToast("开始录制失败！");
        }
    }

    /**
     * 结束录制
     */
    private void stopRecorder() {
        try {
            // With no recorder nothing happens, which lets surfaceDestroyed call this every time.
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    // Stopped too soon after the start: the recorder is still let go below.
                    e.printStackTrace();
                }
                // Releases the recorder and relocks the camera so surfaceDestroyed can stop its
                // preview and release it.
                mMediaRecorder.release();
                mMediaRecorder = null;
                if (camera != null) {
                    camera.lock();
                }
                if (timeRunTimer != null) {
                    timeRunTimer.cancel();
                    timeRunTimer = null;
                }
                // When the surface went away for another reason, such as the activity leaving the
                // screen, the preview is still VISIBLE and is hidden here. A later record press
                // then starts nothing.
                if (mSurfaceView.getVisibility() != View.GONE) {
                    mSurfaceView.setVisibility(View.GONE);
                }
                // Switches to review: recording controls are hidden and playback, confirm and play
                // are shown.
                startAndStopRecorder.setVisibility(View.GONE);
                toFlash.setVisibility(View.GONE);
                toScreen.setVisibility(View.GONE);
                toTime.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                toConfirm.setVisibility(View.VISIBLE);
                toPlay.setVisibility(View.VISIBLE);
                initVideoPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提取相机预览角度
     *
     * @param activity 上下文
     * @return 角度
     */
    public static int getPreviewDegree(Activity activity) {
        // Maps the display rotation to the degree used for preview orientation, the recording hint
        // and the layout choice: an upright screen (ROTATION_0) gives 90, ROTATION_90 gives 0,
        // ROTATION_180 gives 270 and ROTATION_270 gives 180. Any other value gives 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            default:
                break;
        }
        return degree;
    }

    /**
     * Set by the timer task's first tick, not by startRecorder.
     */
    private long timeRun = 0;//开始录制时的时间
    private Timer timeRunTimer = null;
    /**
     * Runs on the Timer's thread every second and posts the display update to the UI thread, since
     * views are touched.
     */
    private TimerTask timeRunTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long nowTime = System.currentTimeMillis();
                    // toTime is GONE only before the first tick of a recording, because
                    // initOperateLogic and stopRecorder hide it.
                    if (toTime.getVisibility() == View.GONE) {
                        toTime.setVisibility(View.VISIBLE);
                        timeRun = nowTime;//初次进入定时器，表示刚刚开始录制
                    }
                    long time;
                    if (limitedTime > 0) {
                        // With a limit it counts down: 15000 ms limit and 4200 ms elapsed leaves
                        // 10800, shown as 00:10.
                        time = (timeRun + limitedTime) - nowTime;
                        // At zero the record button is pressed, which hides the preview and so
                        // stops the recording. The recorder's own duration limit may press it
                        // again, and that later press does nothing.
                        if (time <= 0) {
                            //到时间了，结束录制
                            startAndStopRecorder.performClick();
                        }
                    } else {
                        time = (nowTime - timeRun);
                    }
                    // Splits milliseconds into minutes and seconds by truncation: 75000 gives 1
                    // and 15, shown as 01:15. A slightly negative count such as -300 gives 0 and
                    // 0, shown as 00:00.
                    int min = (int) ((time / 1000) / 60);
                    int second = (int) ((time - (min * 60 * 1000)) / 1000);
                    String mins;
                    String s;
                    // Single digits get a leading zero, so 5 shows as 05.
                    if (min > 9) {
                        mins = (min + "");
                    } else {
                        mins = "0" + min;
                    }
                    if (second > 9) {
                        s = (second + "");
                    } else {
                        s = "0" + second;
                    }
                    toTime.setText((mins + ":" + s));
                }
            });
        }
    };

    /**
     * Cancels any earlier timer and schedules the shared task at once and then every 1000 ms.
     */
    private void runTime() {
        if (timeRunTimer != null) {
            timeRunTimer.cancel();
        }
        timeRunTimer = new Timer();
        timeRunTimer.schedule(timeRunTask, 0, 1000);
    }

    @Override
    public void onClick(View v) {
        if (v == startAndStopRecorder) {
            // A null recorder means idle, so this tap starts recording and hides the rotate button
            // so orientation cannot change mid-recording.
            // Once a recording has stopped, the preview is gone and a further press (the time limit's
            // second trigger) starts nothing.
            if (mMediaRecorder == null && mSurfaceView.getVisibility() != View.GONE) {
                //开始录像
                startRecorder();
                // startRecorder nulls the recorder on failure, so the button only switches to its
                // stop icon when recording really began.
                if (mMediaRecorder != null) {
                    startAndStopRecorder.setImageResource(R.drawable.video_recorder_btn_bg_stop_recorder);
                    toScreen.setVisibility(View.GONE);
                }
            } else {
                //隐藏预览会销毁Surface，从而触发结束录制
                mSurfaceView.setVisibility(View.GONE);
            }
        }
        if (v == toFlash) {
            cameraFlashOnOff();
        }
        if (v == toScreen) {
            //切换横竖屏: to the other one than the screen shows now, as the button's label says
            if (getPreviewDegree(this) % 180 != 0) {
                // A non-multiple of 180 means portrait here, so the tap asks for landscape, and
                // the reverse.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Returns RESULT_CANCELED; a file already recorded at savePath is not deleted here.
        if (v == toBack) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (v == toConfirm) {
            // Confirm is only visible after a recording stopped, so savePath names a finished
            // file.
            Intent intent = new Intent();
            Uri uri = Uri.fromFile(new File(savePath));
            // Asks the media scanner to index the new file, then returns its file Uri as the
            // result data.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            intent.setData(uri);
            setResult(RESULT_OK, intent);
            finish();
        }
        if (v == toPlay) {
            // Play hides itself; the completion listener and a short tap on the view show it
            // again.
            videoView.start();
            toPlay.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化播放
     */
    private void initVideoPlay() {
        // Loads the just-written file and seeks to the 1 ms mark; playback waits for the play
        // button.
        videoView.setVideoPath(savePath);
        videoView.seekTo(1);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                toPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 提示
     *
     * @param msg 文本
     */
    public void showToast(String msg) {
        // Cancelling the previous toast makes a new message replace it at once instead of waiting
        // behind it.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Time of the last ACTION_DOWN on the playback view, in milliseconds.
     */
    long touchTime = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == videoView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A press shorter than 1000 ms counts as a tap and pauses playback; longer presses
                // do nothing.
                if ((System.currentTimeMillis() - touchTime) < 1000) {
                    //暂停
                    videoView.pause();
                    toPlay.setVisibility(View.VISIBLE);
                }
            }
        }
        // Returning true consumes the ACTION_DOWN, which is what makes the matching ACTION_UP
        // reach this listener.
        return true;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Both limits stop through a simulated record button press, which ThreadPool.executeDelay
        // runs 500 ms later, followed by a toast naming the limit.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            //超过文件大小限制
            ThreadPool.executeDelay(500, new ThreadPool.ThreadPoolMethodCallBack() {
                @Override
                public void callBack(String methodName, Object object) {
                    // The press goes through onClick, so it does nothing if the timer already
                    // stopped the recording and hid the preview.
                    startAndStopRecorder.performClick();
                    showToast("已超过录制文件大小，录制已结束！");
                }
            });
        }
        // The time limit is also watched by the timer task, so whichever fires first stops the
        // recording and the later press is ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            //超过录制时间限制
            ThreadPool.executeDelay(500, new ThreadPool.ThreadPoolMethodCallBack() {
                @Override
                public void callBack(String methodName, Object object) {
                    startAndStopRecorder.performClick();
                    showToast("已超过录制限制时间，录制已结束！");
                }
            });
        }
    }

}
