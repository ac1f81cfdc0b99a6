/*
 * Records a voice clip to a file under external storage, lets the user play it back, and returns
 * the file's path, size and duration as the activity result. The whole view tree is built in code:
 * a progress ring with a state label, a time label and ten level bars, next to a strip holding the
 * record/play/stop, back and confirm buttons. One integer state, -1 to 2, decides what each tap on
 * the record/play/stop button does in onClick. During recording, callBack and decibel move the
 * timer and ring and store levels in 10 ms slots. During playback, a polling task reads those
 * slots back to animate the same bars.
 */
package com.jalredex.education.weex.medialoader.pcmmp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalredex.education.cschool.R;
import com.jalredex.education.weex.util.ThreadPool;

import java.io.File;
import java.io.IOException;

/**
 * 录音的Activity
 */
public class VoiceRecordActivity extends Activity implements OnClickListener, VoiceRecord.VoiceRecordCallBack {
	/** 录音文件的保存路径 */
	public static final String RECORDER_VOICE_SAVE_PATH = "Bandou/recorderVoice/";

	/** 录音的最长时间的key */
	public static final String LIMITED_TIME_LENGTH="LIMITED_TIME_LENGTH";

	/** 录音质量的key */
	public static final String VOICE_QUALITY="VOICE_QUALITY";

	/** 主要的布局 */
	private RelativeLayout mLayout;

	/** 底部的操作布局 */
	private RelativeLayout operateLayout;

	/** 带进度的圆形进度条 */
	private RoundProgressBar progressEffect;

	/** 带进度的圆的文字的提示布局 */
	private LinearLayout effectShowLayoutIn;

	/** 圆中间的布局，包含了录音图标、播放图标、结束时间和音量指示条 */
	private RelativeLayout effectShowLayoutMidTop;

	/** 录音/播放/停止按钮 */
	private ImageView recorderPlayStop;
	private ImageView toBack;// 返回按钮图标
	private ImageView toConfirm;// 发送按钮图标

	//音量指示条
	private ImageView[] decibelViews=new ImageView[10];

	/**
	 * Square container, one half of the shorter screen side wide, holding the progress ring with
	 * the inner circle drawn on top of it.
	 */
	private RelativeLayout effectShowLayout;

	/**
	 * Kept so showToast can cancel the previous toast before showing a new one.
	 */
	private Toast toast;
	//录音最长时间的字符串信息
	private String limitedTimeStr=null;
	//录音结束后的时间字符串
	private String endTimeStr=null;
	//记录录音中的声音强度，用于播放时的音量动画
	private byte[] recordDecibel=null;

	/**
	 * 录音操作按钮的状态-》-1 未开始录音，0正在录音，1录音结束（未播放），2正在播放录制的音频
	 */
	private int recorderPlayStopState=-1;
	//是否正在播放录音
	private volatile boolean isPlaying=false;
	//是否播放结束
	private volatile boolean isPlayCompletion=false;


	//录制的音频路径
	private String voiceFilePath = null;

	/**音频的播放**/
	private volatile MediaPlayer mMediaPlayer;


	//记录录制中开始的时间
	private long voiceRecordTime=0;
	//刷新录音时间显示的间隔
	private long voiceRecordTimeSpace=1000L;
	//上次刷新录音时间显示的时刻
	private long voiceRecordTimeTemp=0;

	//录音时限
	private long limitedTime=0L;

	/**
	 * Read from the VOICE_QUALITY extra and passed unchanged to VoiceRecord.startRecord.
	 */
	private int quality=0;

	/**
	 * requestWindowFeature must run before setContentView, because Android refuses window features
	 * once content is set. initParameters must run before initView, since effectShow reads
	 * limitedTime to build the time label and the ring maximum.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initParameters();
		setContentView(initView());
		initBarColor();
	}
	/**
	 * Empty hook that runs after the content view is set, so an override can style the bars of a
	 * finished window.
	 */
	protected void initBarColor(){

	}

	/**
	 * 初始化相关的参数
	 */
	private void initParameters(){
		// The limit is in milliseconds, since it is divided by 60000 for minutes and compared with
		// currentTimeMillis differences. A missing extra gives 0, which means no limit.
		limitedTime=getIntent().getLongExtra(LIMITED_TIME_LENGTH, 0);
		quality=getIntent().getIntExtra(VOICE_QUALITY, 0);
	}

	/**
	 * 初始化View
	 * @return
	 */
	private View initView(){
		// mLayout must exist before initOperateLayout runs, because effectShow adds the ring
		// container to it. operateLayout is added afterwards, so it is drawn over the ring.
		mLayout =new RelativeLayout(this);//主要的Layout布局
		operateLayout = new RelativeLayout(this);//底部的操作布局

		//初始化底部操作的布局
		initOperateLayout();

		mLayout.setBackgroundColor(Color.WHITE);
		mLayout.addView(operateLayout);
		return mLayout;
	}
	/**
	 * 初始化底部操作的布局
	 */
	private void initOperateLayout() {
		// getPreviewDegree returns 0 or 180 only for ROTATION_90 and ROTATION_270. In that case
		// the strip is a column on the right, one third of the height wide. Otherwise it is a row
		// along the bottom, one third of the width tall.
		int degree=getPreviewDegree(this);

		RelativeLayout.LayoutParams bottomOperateParams;
		recorderPlayStop =new ImageView(this);
		RelativeLayout.LayoutParams startAndStopRecorderParams;
		toBack =new ImageView(this);
		RelativeLayout.LayoutParams toBackParams;
		toConfirm =new ImageView(this);
		RelativeLayout.LayoutParams toConfirmParams;
		// With a 1920-pixel height in the column case, the strip is 640 px wide and the back and
		// confirm buttons sit 240 px from the bottom and top edges.
		if(degree%180==0){
			bottomOperateParams=new RelativeLayout.LayoutParams(
					getResources().getDisplayMetrics().heightPixels/3, RelativeLayout.LayoutParams.MATCH_PARENT);
			bottomOperateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			startAndStopRecorderParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			startAndStopRecorderParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			toBackParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toBackParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toBackParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			toBackParams.bottomMargin=getResources().getDisplayMetrics().heightPixels/8;

			toConfirmParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toConfirmParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			toConfirmParams.topMargin=getResources().getDisplayMetrics().heightPixels/8;
		}else{
			bottomOperateParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,getResources().getDisplayMetrics().widthPixels/3);
			bottomOperateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bottomOperateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			startAndStopRecorderParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			startAndStopRecorderParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			toBackParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toBackParams.addRule(RelativeLayout.CENTER_VERTICAL);
			toBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toBackParams.leftMargin=getResources().getDisplayMetrics().widthPixels/8;

			toConfirmParams=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toConfirmParams.addRule(RelativeLayout.CENTER_VERTICAL);
			toConfirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toConfirmParams.rightMargin=getResources().getDisplayMetrics().widthPixels/8;
		}

		operateLayout.setLayoutParams(bottomOperateParams);
		recorderPlayStop.setLayoutParams(startAndStopRecorderParams);
		toBack.setLayoutParams(toBackParams);
		toConfirm.setLayoutParams(toConfirmParams);

		recorderPlayStop.setScaleType(ScaleType.CENTER);
		recorderPlayStop.setImageResource(R.mipmap.audio_record);

		toBack.setImageResource(R.mipmap.audio_no);
		toBack.setScaleType(ScaleType.CENTER_CROP);
		toBack.setBackgroundResource(R.drawable.voice_recorder_btn_bg_circle_normal);

		toConfirm.setImageResource(R.mipmap.audio_yes);
		toConfirm.setScaleType(ScaleType.CENTER_CROP);
		toConfirm.setBackgroundResource(R.drawable.voice_recorder_btn_bg_circle_normal);

		operateLayout.addView(recorderPlayStop);
		operateLayout.addView(toBack);
		operateLayout.addView(toConfirm);
		// effectShow must come first, because initOperateLogic hides and resets views that
		// effectShow creates.
		effectShow();//初始化效果布局
		initOperateLogic();
	}

	/**
	 * Views inside the ring: the state label, the time label, the final duration, the record and
	 * play icons, and the column of level bars.
	 */
	private TextView effectShowState;
	private TextView effectShowTime;
	private TextView effectShowEndTime;
	private ImageView effectShowRecord;
	private ImageView effectShowPlay;
	private LinearLayout effectShowRecordRight;
	/**
	 * 录音效果的布局（进度条和文字提示）
	 */
	private void effectShow() {
		effectShowLayout=new RelativeLayout(this);

		progressEffect=new RoundProgressBar(this);
		effectShowLayoutIn = new LinearLayout(this);
		effectShowState=new TextView(this);
		effectShowTime=new TextView(this);
		effectShowLayoutMidTop=new RelativeLayout(this);
		effectShowEndTime=new TextView(this);
		effectShowRecord=new ImageView(this);
		effectShowPlay=new ImageView(this);
		effectShowRecordRight=new LinearLayout(this);
		effectShowRecordRight.setOrientation(LinearLayout.VERTICAL);

		for(int i=0;i<decibelViews.length;i++){
			// Bar widths run from 15 dp at the top down to 6 dp at the bottom. Only the bottom bar
			// shows at first.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dip2px(15-i), dip2px(2));
			decibelViews[i]=new ImageView(this);
			params.topMargin=dip2px(1);
			params.bottomMargin=dip2px(1);
			decibelViews[i].setLayoutParams(params);
			decibelViews[i].setBackgroundColor(Color.WHITE);
			if(i==decibelViews.length-1){
				decibelViews[i].setVisibility(View.VISIBLE);
			}else{
				decibelViews[i].setVisibility(View.INVISIBLE);
			}
			effectShowRecordRight.addView(decibelViews[i]);
		}

		// The ring is half the shorter screen side and the inner circle is 25 dp smaller. For
		// example, with 1080 px width and density 3, width is 540 and circleWidth is 540 - 75 =
		// 465.
		int width,circleWidth;
		if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
			width = getResources().getDisplayMetrics().widthPixels/2;
		} else {
			width = getResources().getDisplayMetrics().heightPixels/2;
		}

		circleWidth= width-dip2px(25);

		RelativeLayout.LayoutParams layoutParamsEffectShowLayout
				= new RelativeLayout.LayoutParams(width, width);
		layoutParamsEffectShowLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams layoutParamsProgressEffect=
				new RelativeLayout.LayoutParams(width, width);
		layoutParamsProgressEffect.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams layoutParamsEffectShowLayoutIn=
				new RelativeLayout.LayoutParams(circleWidth, circleWidth);
		layoutParamsEffectShowLayoutIn.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams layoutParamsEffectShowEndTime=
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsEffectShowEndTime.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams layoutParamsEffectShowRecord=
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsEffectShowRecord.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams layoutParamsEffectShowPlay=
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsEffectShowPlay.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout.LayoutParams layoutParamsEffectShowRecordRight
				= new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsEffectShowRecordRight.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParamsEffectShowRecordRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// The 50 dp margin is on the side facing the button strip: the right when the strip is a
		// column, the bottom when it is a row.
		if(getPreviewDegree(this)%180==0){
			layoutParamsEffectShowLayout.setMargins(0, 0,dip2px(50),0);
		}else{
			layoutParamsEffectShowLayout.setMargins(0, 0,0,dip2px(50));
		}
		effectShowLayout.setLayoutParams(layoutParamsEffectShowLayout);
		progressEffect.setLayoutParams(layoutParamsProgressEffect);
		effectShowLayoutIn.setLayoutParams(layoutParamsEffectShowLayoutIn);
		effectShowEndTime.setLayoutParams(layoutParamsEffectShowEndTime);
		effectShowRecord.setLayoutParams(layoutParamsEffectShowRecord);
		effectShowPlay.setLayoutParams(layoutParamsEffectShowPlay);
		effectShowTime.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		effectShowRecordRight.setLayoutParams(layoutParamsEffectShowRecordRight);
		// The right padding pulls the bars in from the circle's edge by two ninths of its width,
		// which is 103 px for a 465 px circle.
		effectShowRecordRight.setPadding(0,0,circleWidth*2/9,0);
		progressEffect.setMax(100);
		progressEffect.setProgress(0);
		progressEffect.setCricleColor(0xffe1e1e1);
		progressEffect.setCricleProgressColor(0xfffad50c);
		progressEffect.setRoundWidth(width / 2);// 进度条宽度
		effectShowLayoutIn.setBackgroundResource(R.drawable.voice_recorder_effect_bg);
		effectShowLayoutIn.setGravity(Gravity.CENTER);
		effectShowLayoutIn.setOrientation(LinearLayout.VERTICAL);
		effectShowState.setText(" ");
		effectShowState.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(27));//设置字体大小
		effectShowState.setTextColor(Color.WHITE);
		effectShowState.setGravity(Gravity.CENTER);
		effectShowState.setPadding(0,0,0,dip2px(8));
		effectShowRecord.setImageResource(R.mipmap.audio_effect_record);
		effectShowRecord.setScaleType(ScaleType.CENTER);
		effectShowPlay.setImageResource(R.mipmap.audio_effect_play);
		effectShowPlay.setScaleType(ScaleType.CENTER);
		effectShowPlay.setPadding(dip2px(8),0,0,0);
		effectShowTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(28));//设置字体大小
		effectShowTime.setTextColor(Color.WHITE);
		effectShowTime.setGravity(Gravity.CENTER);
		effectShowTime.setCompoundDrawablePadding(dip2px(4));
		effectShowTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recorder_btn_bg_red_spot, 0, 0, 0);
		effectShowTime.setPadding(0, dip2px(8), 0, 0);//上方的距离
		// With a limit, the ring's maximum is the limit in ms, so progress can be set directly
		// from elapsed ms. For example, 90000 gives min 1 and second 30, so the label reads
		// "00:00/01:30". Without a limit the maximum is 100, and recording keeps the ring full.
		if(limitedTime>0){
			int min = (int) (limitedTime / 60000);
			int second = (int) ((limitedTime - min * 60 * 1000) / 1000);

			String minStr=null;
			if(min<10){
				minStr="0"+min;
			}else{
				minStr=""+min;
			}
			String secondStr=null;
			if(second<10){
				secondStr="0"+second;
			}else{
				secondStr=""+second;
			}
			limitedTimeStr=minStr+":"+secondStr;
			effectShowTime.setText("00:00/"+limitedTimeStr);
			progressEffect.setMax(limitedTime);
		}else{
			effectShowTime.setText("00:00");
			progressEffect.setMax(100);
		}

		effectShowEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(50));//设置字体大小
		effectShowEndTime.setTextColor(Color.WHITE);
		effectShowEndTime.setGravity(Gravity.CENTER);
		effectShowEndTime.setText("");

		effectShowLayout.addView(progressEffect);
		effectShowLayout.addView(effectShowLayoutIn);
		effectShowLayoutIn.addView(effectShowState);
		effectShowLayoutIn.addView(effectShowLayoutMidTop);
		effectShowLayoutIn.addView(effectShowTime);

		effectShowLayoutMidTop.addView(effectShowRecord);
		effectShowLayoutMidTop.addView(effectShowPlay);
		effectShowLayoutMidTop.addView(effectShowEndTime);
		effectShowLayoutMidTop.addView(effectShowRecordRight);//右边的音量指示条布局

		mLayout.addView(effectShowLayout);
	}

	/**
	 * 初始化底部操作的逻辑
	 */
	private void initOperateLogic() {
		// Confirm stays hidden until a recording is stopped. The red dot is removed from the time
		// label here and is put back when recording starts.
		toConfirm.setVisibility(View.GONE);

		recorderPlayStop.setOnClickListener(this);
		toBack.setOnClickListener(this);
		toConfirm.setOnClickListener(this);

		effectShowState.setVisibility(View.INVISIBLE);
		effectShowRecordRight.setVisibility(View.INVISIBLE);
		effectShowPlay.setVisibility(View.INVISIBLE);
		effectShowEndTime.setVisibility(View.INVISIBLE);
		effectShowTime.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		progressEffect.setProgress(0);
	}

	/**
	 * 根据屏幕当前的旋转方向获取预览的角度
	 * @param activity
	 * @return
	 */
	public static int getPreviewDegree(Activity activity) {
		// Maps the display rotation to a degree value. An unrecognised rotation leaves 0, which
		// the layout code treats like a quarter turn.
		int degree = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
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

	@Override
	public void onClick(View v) {
		// The three checks are separate ifs on view identity, so each tap matches only the button
		// that was pressed.
		if(toBack ==v){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		if(recorderPlayStop ==v){
			// Each recording goes to a new file named voice_record_<current millis>.mp3 under
			// Bandou/recorderVoice/ in external storage. voiceFilePath is replaced, so an earlier
			// clip is no longer referenced.
			if(recorderPlayStopState==-1){
				recorderPlayStopState=0;
				//开始录制
				recorderPlayStop.setImageResource(R.mipmap.audio_stop);
				effectShowState.setText("录音中");
				effectShowState.setVisibility(View.VISIBLE);
				effectShowRecordRight.setVisibility(View.VISIBLE);

				effectShowTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recorder_btn_bg_red_spot, 0, 0, 0);

				progressEffect.setProgress(0);
				File voiceFile=new File(new File(Environment.getExternalStorageDirectory(),RECORDER_VOICE_SAVE_PATH),
						"voice_record_" + System.currentTimeMillis() + ".mp3");
				voiceFilePath=voiceFile.getAbsolutePath();
				// This activity receives the recorder's callBack and decibel calls. Timing starts
				// only on callBack code RECORD_START.
				VoiceRecord.startRecord(voiceFilePath,quality,this);
			}else if(recorderPlayStopState==0){
				//点击停止录音的逻辑
				recorderPlayStopState=1;
				// Stopping switches the button to play and shows confirm. The ring is set to 100
				// of 100 whatever the limit was, and the level bars are hidden, which also stops
				// decibel from storing more levels.
				recorderPlayStop.setImageResource(R.mipmap.audio_play);
				toConfirm.setVisibility(View.VISIBLE);
				effectShowState.setText("已录制");

				effectShowRecordRight.setVisibility(View.INVISIBLE);

				effectShowTime.setVisibility(View.INVISIBLE);
				effectShowRecord.setVisibility(View.INVISIBLE);
				effectShowPlay.setVisibility(View.INVISIBLE);
				effectShowEndTime.setVisibility(View.VISIBLE);
				effectShowTime.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

				progressEffect.setMax(100);
				progressEffect.setProgress(100);

				// The recorder is stopped before the file is opened, so the temporary player below
				// reads the finished file.
				VoiceRecord.stopRecord();

				// A temporary player is prepared only to read the duration, then released. For
				// example, 75400 ms gives min 1 and second 15, so the label reads "01:15". If this
				// fails, endTimeStr keeps its earlier value and the end label is left as it was.
				try {
					MediaPlayer player=new MediaPlayer();
					player.setDataSource(voiceFilePath);
					player.prepare();
					int duration=player.getDuration();
					player.release();

					int min = (duration / 60000);
					int second = (duration - min * 60 * 1000) / 1000;//秒

					String minStr;
					if(min<10){
						minStr="0"+min;
					}else{
						minStr=""+min;
					}
					String secondStr;
					if(second<10){
						secondStr="0"+second;
					}else{
						secondStr=""+second;
					}
					endTimeStr=minStr+":"+secondStr;
					effectShowEndTime.setText(endTimeStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(recorderPlayStopState==1){
				// The field is nulled when playback is stopped in state 2 or fails to prepare. A click
				// in state 1 while a player is still held does nothing.
				if(mMediaPlayer==null){
					// The state becomes 2 before the player is prepared. A tap that arrives before
					// onPrepared therefore takes the stop branch, with isPlaying still false.
					recorderPlayStopState=2;
					//点击播放的逻辑
					recorderPlayStop.setImageResource(R.mipmap.audio_stop);
					effectShowState.setText("播放中");

					effectShowRecord.setVisibility(View.INVISIBLE);
					effectShowEndTime.setVisibility(View.INVISIBLE);

					effectShowRecordRight.setVisibility(View.VISIBLE);
					effectShowTime.setVisibility(View.VISIBLE);
					effectShowPlay.setVisibility(View.VISIBLE);
					progressEffect.setProgress(0);
					try {
						mMediaPlayer=new MediaPlayer();
						mMediaPlayer.setDataSource(voiceFilePath);
						mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// isPlayCompletion is reset here, so a completion from an earlier
								// playback does not end the new polling loop at once.
								mMediaPlayer.start();
								isPlaying=true;
								isPlayCompletion=false;
								//播放进度更新线程
								ThreadPool.execute(new Runnable() {
									// These fields belong to the task, and the UI runnables posted
									// below read currentPosition when they run, not when they are
									// posted.
									int duration=0;
									int currentPosition=0;
									@Override
									public void run() {
										try {
											duration=mMediaPlayer.getDuration();
										} catch (Exception e) {//播放已被停止并释放
											e.printStackTrace();
											return;
										}
										// The maximum becomes the duration in ms, so each position
										// can be set as progress unchanged.
										progressEffect.setMax(duration);
										// The loop ends when a stop tap clears isPlaying, when the
										// player field is nulled, or when the completion listener
										// sets isPlayCompletion. The 10 ms sleep matches the 10 ms
										// level slots.
										while(isPlaying&&mMediaPlayer!= null&&!isPlayCompletion){
											try {
												currentPosition=mMediaPlayer.getCurrentPosition();

												long record_time = currentPosition;
												// For example, a position of 61230 ms gives min 1
												// and second 1, so the label reads "01:01".
												int min = (int) (record_time / 60000);
												int second = (int) ((record_time - min * 60 * 1000) / 1000);

												String minStr;
												if(min<10){
													minStr="0"+min;
												}else{
													minStr=""+min;
												}
												String secondStr;
												if(second<10){
													secondStr="0"+second;
												}else{
													secondStr=""+second;
												}
												final String timeText=minStr+":"+secondStr;

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														progressEffect.setProgress(currentPosition);
														// endTimeStr is null if the duration could not be
														// read when recording stopped. In that case only the
														// elapsed time is shown.
														if(endTimeStr==null){
															effectShowTime.setText(timeText);
														}else{
															effectShowTime.setText(timeText+"/"+endTimeStr);
														}
													}
												});

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if(recordDecibel!=null&&effectShowRecordRight.getVisibility()
																==View.VISIBLE){  //播放时音量动画与录音时记录的强度同步
															// Playback reads the strength stored at the same 10
															// ms slot; a recording stopped before any level was
															// stored has none. A position past the end wraps around, so
															// with 6000 slots a position of 61230 ms reads slot
															// 6123 % 6000 = 123. When the stored value is 0 or
															// less, the bars are left as they were.
															int slot=currentPosition/10;
															if(slot>=recordDecibel.length){
																slot=slot%recordDecibel.length;
															}
															int decibelBig=recordDecibel[slot];
															if(decibelBig>0){
																for(int i=0;i<decibelViews.length;i++){
																	if(decibelViews[i]!=null){
																		int vol=(decibelViews.length-i-1)*10;
																		if(decibelBig>0&&decibelBig>vol){
																			decibelViews[i].setVisibility(View.VISIBLE);
																		}else{
																			decibelViews[i].setVisibility(View.INVISIBLE);
																		}
																	}
																}
															}
														}
													}
												});
												ThreadPool.sleep(10);
											} catch (Exception e) {
												e.printStackTrace();
												break;
											}
										}

										// isPlaying is still true only if the loop ended without a
										// stop tap. In that case the ring and label are set to
										// their final values and a click is simulated to reset the
										// button.
										if(isPlaying){//正常播放完毕
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													progressEffect.setMax(100);
													progressEffect.setProgress(100);
													if(endTimeStr==null){
														effectShowTime.setText("");
													}else{
														effectShowTime.setText(endTimeStr+"/"+endTimeStr);
													}
													// The state is forced to 2 so the simulated click
													// takes the stop-playback branch. That branch
													// releases the player, nulls the field and returns
													// to state 1.
													if(recorderPlayStopState==1){//确保下面的点击执行停止播放的逻辑
														recorderPlayStopState=2;
													}

													recorderPlayStop.performClick();
												}
											});
										}
									}
								});
							}
						});
						// The listener only sets a flag. The polling loop sees it and runs the
						// end-of-playback steps.
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								isPlayCompletion=true;
							}
						});
						mMediaPlayer.prepare();
					} catch (IOException e) {//准备播放失败时，恢复为已录制的状态
						e.printStackTrace();
						// The failed player is let go, so the next tap tries again.
						mMediaPlayer.release();
						mMediaPlayer=null;
						// Puts the view back exactly as the stop-playback branch leaves it.
						recorderPlayStopState=1;

						recorderPlayStop.setImageResource(R.mipmap.audio_play);
						effectShowState.setText("已录制");

						effectShowRecordRight.setVisibility(View.INVISIBLE);

						effectShowTime.setVisibility(View.INVISIBLE);
						effectShowRecord.setVisibility(View.INVISIBLE);
						effectShowPlay.setVisibility(View.INVISIBLE);
						effectShowEndTime.setVisibility(View.VISIBLE);

						progressEffect.setMax(100);
						progressEffect.setProgress(100);
					}
				}
			}else if(recorderPlayStopState==2){
				//点击停止播放的逻辑
				if(isPlaying){//播放中
					// Clearing isPlaying ends the polling loop and also skips its end-of-playback
					// block, so that block does not simulate a second click.
					if(mMediaPlayer!= null){
						try {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer=null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					isPlaying=false;
				}
				// The state returns to 1 even when nothing was playing yet, so the next tap tries
				// to play again.
				recorderPlayStopState=1;

				recorderPlayStop.setImageResource(R.mipmap.audio_play);
				effectShowState.setText("已录制");

				effectShowRecordRight.setVisibility(View.INVISIBLE);

				effectShowTime.setVisibility(View.INVISIBLE);
				effectShowRecord.setVisibility(View.INVISIBLE);
				effectShowPlay.setVisibility(View.INVISIBLE);
				effectShowEndTime.setVisibility(View.VISIBLE);

				progressEffect.setMax(100);
				progressEffect.setProgress(100);
			}
		}
		if(toConfirm ==v){
			// Confirm is shown only after a recording is stopped, so voiceFilePath is normally set
			// when this runs.
			sendVoiceFileMessage();
		}
	}

	/**
	 * 返回录制的音频
	 * 处理成功或者失败的逻辑后，退出该界面
	 */
	private void sendVoiceFileMessage(){
		// The duration comes from the held player if there is one, or else from a temporary one.
		// If preparing that player fails, the time stays 0. The extras are path (String), size in
		// bytes (long) and time in ms (long). A null path or a missing file gives RESULT_CANCELED
		// with no data.
		if(voiceFilePath!=null){
			File voiceFile=new File(voiceFilePath);
			if(voiceFile.exists()){
				long voiceSize=voiceFile.length();
				long voiceTime=0;
				if(mMediaPlayer!=null){
					voiceTime=mMediaPlayer.getDuration();
				}else{
					try {
						MediaPlayer player=new MediaPlayer();
						player.setDataSource(voiceFilePath);
						player.prepare();
						voiceTime=player.getDuration();
						player.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				//通知媒体库扫描该文件
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://"+voiceFile)));

				Intent intent=new Intent();
				intent.putExtra("path", voiceFilePath);
				intent.putExtra("size", voiceSize);
				intent.putExtra("time", voiceTime);
				setResult(Activity.RESULT_OK,intent);
				finish();
				return;
			}
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//销毁的时候停止录音或播放
		if(recorderPlayStopState==0){//状态为正在录制的时候
			recorderPlayStop.performClick();
		}else if(recorderPlayStopState==2){//状态为正在播放的时候
			if(isPlaying){//正在播放的时候
				recorderPlayStop.performClick();
			}
		}
	}

	@Override
	public void callBack(int code, String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(code==RECORD_START){
					// The start time and the last tick are reset together. So timing counts from
					// the recorder's RECORD_START rather than from the click, and the first label update
					// comes 1000 ms later.
					voiceRecordTime=System.currentTimeMillis();
					voiceRecordTimeTemp=voiceRecordTime;
					if(limitedTime>0){
						// With a limit the ring fills from 0 to the limit in ms. Without one it is
						// shown full for the whole recording.
						progressEffect.setProgress(0);
					}else{
						progressEffect.setProgress(100);
					}
					if(limitedTimeStr!=null){
						effectShowTime.setText("00:00/"+limitedTimeStr);
					}else{
						effectShowTime.setText("00:00");
					}
				}
			}
		});
	}

	@Override
	public void decibel(double db) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//voiceRecordTime为录制开始的时间，voiceRecordTimeTemp为上次刷新录音时间显示的时刻
				long timeNew=System.currentTimeMillis();

				if(limitedTime>0){//录音有时长限制
					if(timeNew-voiceRecordTime<=limitedTime){
						// Elapsed ms is used as progress and capped at the limit. For example,
						// with a 60000 ms limit, 61200 ms elapsed is shown as 60000.
						progressEffect.setProgress(timeNew-voiceRecordTime);
					}else{
						progressEffect.setProgress(limitedTime);
					}
				}else{
					progressEffect.setProgress(100);
				}

				if(timeNew-voiceRecordTimeTemp>=voiceRecordTimeSpace){//录制指定时间间隔后，进行显示录制时间的处理
					// The tick moves forward by exactly 1000 ms rather than to the current time.
					// Late reports therefore don't shift later ticks, and difference is always a
					// whole number of seconds.
					voiceRecordTimeTemp=voiceRecordTimeTemp+voiceRecordTimeSpace;

					long difference=voiceRecordTimeTemp-voiceRecordTime;

					//判断是否达到了录音的最大时间
					if(limitedTime>0&&difference>=limitedTime){
						ThreadPool.executeDelay(500, new ThreadPool.ThreadPoolMethodCallBack() {
							@Override
							public void callBack(String methodName, Object object) {
								recorderPlayStop.performClick();
								showToast("已超过录音限制时间，录音已结束！");
							}
						});
					}

					// For example, difference 125000 gives min 2 and second 5, so the label reads
					// "02:05" or "02:05/<limit>".
					int min = (int) (difference / 60000);
					int second = (int) ((difference - min * 60 * 1000) / 1000);//秒

					String minStr;
					if(min<10){
						minStr="0"+min;
					}else{
						minStr=""+min;
					}
					String secondStr;
					if(second<10){
						secondStr="0"+second;
					}else{
						secondStr=""+second;
					}
					String timeStr=minStr+":"+secondStr;
					if(limitedTimeStr!=null){
						effectShowTime.setText(timeStr+"/"+limitedTimeStr);
					}else{
						effectShowTime.setText(timeStr);
					}
				}

				//记录声音强度并更新音量指示条
				if(timeNew-voiceRecordTimeTemp>=10&&
						effectShowRecordRight.getVisibility()==View.VISIBLE){
					// One byte per 10 ms of the limit, so 60000 ms gives 6000 slots. Without a
					// limit there are 30000 slots, covering 300 s. Slots past the end are not
					// stored.
					if(recordDecibel==null){
						if(limitedTime>0){//录音有时长限制
						 	recordDecibel=new byte[(int) limitedTime/10];
						}else{//无限制，默认最多5分钟
							recordDecibel=new byte[30000];
						}
					}
					// The level is scaled so each bar stands for 10 units. For example, db 45
					// gives (45 - 30) * 4 = 60, which shows bars 4 to 9, whose thresholds 50 down
					// to 0 are below 60. Levels of 30 db or less hide every bar.
					double decibelBig=(db-30)*4; //单位变大
					int slot=(int) ((timeNew-voiceRecordTime)/10);
					if(slot<recordDecibel.length){//避免越界
						recordDecibel[slot]=(byte) decibelBig;
					}

					//实时显示声音大小
					for(int i=0;i<decibelViews.length;i++){
						if(decibelViews[i]!=null){
							int vol=(decibelViews.length-i-1)*10;
							if(decibelBig>0&&decibelBig>vol){
								decibelViews[i].setVisibility(View.VISIBLE);
							}else{
								decibelViews[i].setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		});
	}
	/**
	 * Converts dp to pixels and rounds to the nearest pixel. For example, 15 dp at density 2.75 is
	 * 41.25 + 0.5, which truncates to 41.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	//按density换算字体大小
	public float sp2px(float spValue) {
		// Uses display density rather than the user's font scale, and scales the result by 10/18.
		// For example, 27 at density 3 gives 45 px.
		final float fontScale = getResources().getDisplayMetrics().density;
		return spValue * fontScale*10/18;
	}

	/**
	 * Cancelling the held toast first means only the newest message stays on screen.
	 */
	public void showToast(String message){
		if(toast!=null){
			toast.cancel();
			toast=null;
		}
		toast=Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
}
