/*
 * Records microphone audio on its own thread and streams it through the native MP3 encoder into a
 * file, with at most one recorder held in a static field. startRecord builds a recorder, sets its
 * quality and starts the thread. stopRecord only raises a volatile flag, and run's loop checks it
 * between reads. run reports progress through VoiceRecordCallBack codes, and releasing the
 * AudioRecord in its finally block sets audioRecord back to null. That null is what startRecord
 * and stopRecord treat as a finished recording. Decibel values are throttled and posted through a
 * Handler, so decibel callbacks run on the thread that created the recorder.
 */
package com.jalredex.education.weex.medialoader.pcmmp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class VoiceRecord extends Thread {


    /**
     * Non-negative codes mark normal start and stop, and negative codes mark failures.
     */
    public interface VoiceRecordCallBack {
        int RECORD_START = 0;           // 开始录制
        int RECORD_STOP = 1;            // 停止录制
        int RECORD_FILE_FAIL = -1;      // 录音文件创建失败
        int RECORD_LAST_TIME_NO_STOP = -2;  // 上次录音未终止
        int RECORD_NOT_READY = -3;      // 录音设备未准备到位
        int RECORD_ERROR = -4;          // 输出录音数据异常
        int RECORD_RELEASE_ERROR = -5;  // 释放录音资源异常

        // 录音回调
        void callBack(int code, String describe);
        // 实时输出分贝值
        void decibel(double d);
    }

    /**
     * These values are only compared in setQuality's switch and in run. Each comment names the
     * sample rate that quality selects.
     */
    public static final int QUALITY_HIGHT = 800000000;      // 高保真 44100
    public static final int QUALITY_MIDDLE = 800000001;     // 中等品质 16000
    public static final int QUALITY_LOW = 800000002;        // 普通品质 8000
    public static final int QUALITY_VERY_LOW = 800000003;   // 极低品质 8000

    private static final boolean showLog = true;

    /**
     * The single recorder shared by the static startRecord and stopRecord. It is replaced only
     * after its AudioRecord has been released.
     */
    private static VoiceRecord voiceRecord = null;

    private AudioRecord audioRecord;
    private int audioSource = AudioSource.MIC;  // 音频来源于 麦克风
    private int samplerate = 8000;  // 采样率
    private int channel = AudioFormat.CHANNEL_IN_MONO; // 声道(单双声道)
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;  // 采样精度
    /**
     * getMinBufferSize returns a size in bytes, and that same number is used as the length of the
     * short buffer below.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(samplerate, channel, encoding);
    private short[] buffer = new short[bufferSize];  // 临时数组
    private int quality = QUALITY_VERY_LOW; // 录音质量(默认极低品质)

    private File file;  // 录音文件
    private PcmMp3EncodeNative pcmMp3EncodeNative; // pcm 转码 mp3
    private VoiceRecordCallBack voiceRecordCallBack;

    /**
     * Written by the thread calling stopRecord and read by the recording thread. volatile makes
     * the loop see the change.
     */
    private volatile boolean setToStopped = false;   // 置为停止录音

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the recorder, which
     * is the startRecord caller. Message what 0 carries a Double decibel value.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (voiceRecordCallBack != null)
                    voiceRecordCallBack.decibel((double)msg.obj);
            }
        }
    };
    /**
     * Time of the last decibel sample. Zero means none has been taken yet.
     */
    private long samplingDecibelTime = 0; // 采样分贝值时间
    // 设置采样分贝时间间隔 默认10毫秒
    private long samplingDecibelTimeSpace = 10;

    /**
     * Creates missing parent directories and an empty file. Any failure becomes a
     * RuntimeException, which startRecord turns into RECORD_FILE_FAIL.
     */
    private VoiceRecord(String path) {
        if (path == null) {
            throw new RuntimeException("输入路径不能为 null！");
        }
        file = new File(path);
        try {
            if (!file.exists()) {
                File parent = file.getParentFile();
                parent.mkdirs();
                file.createNewFile();
            }
            if (!file.exists() ) {
                throw new RuntimeException("文件路径不存在！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("文件创建失败！");
        }
    }

    /**
     * 开始录音
     * @param path
     * @param qualityValue
     * @param voiceRecordCallBack
     */
    public static void startRecord(String path,int qualityValue,VoiceRecordCallBack voiceRecordCallBack) {
        // A recorder that still holds its AudioRecord is running or stopping. It is asked to stop,
        // RECORD_LAST_TIME_NO_STOP is reported, and no new recording starts, so the caller has to
        // retry.
        if (voiceRecord != null) {
            if (voiceRecord.audioRecord != null) {
                if (!voiceRecord.setToStopped)
                    voiceRecord.stopRecording();
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_LAST_TIME_NO_STOP,"上次录音未终止");
                }
                return;
            } else {
                voiceRecord = null;
            }
        }

        if (voiceRecord == null) {
            try {
                voiceRecord = new VoiceRecord(path);
                int quality = QUALITY_VERY_LOW;
                // Maps the caller's value as follows: 1 gives QUALITY_LOW, 2 gives QUALITY_MIDDLE,
                // 3 or more gives QUALITY_HIGHT, and 0 or negative keeps QUALITY_VERY_LOW. For
                // example, 2 selects 16000 Hz.
                if (qualityValue > 0) {
                    if (qualityValue == 0) {
                        quality = QUALITY_VERY_LOW;
                    } else if (qualityValue == 1) {
                        quality = QUALITY_LOW;
                    } else if (qualityValue == 2){
                        quality = QUALITY_MIDDLE;
                    } else {
                        quality = QUALITY_HIGHT;
                    }
                }
                // Must run before startRecording, because run reads samplerate, bufferSize and
                // buffer from the values set here.
                voiceRecord.setQuality(quality);
            } catch (Exception e) {
                e.printStackTrace();
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_FILE_FAIL,"创建音频文件失败");
                }
                return;
            }
        }
        voiceRecord.setVoiceRecordCallBack(voiceRecordCallBack);
        // A Thread can be started only once, which is why every recording gets a new VoiceRecord
        // instance.
        voiceRecord.startRecording();
    }

    /**
     * 停止录音
     */
    public static void stopRecord() {
        // voiceRecord 未执行 startRecord
        if (voiceRecord == null)
            return;

        // Recording does not stop at once. The loop finishes its current read, then stops and
        // releases on the recording thread.
        if (!voiceRecord.setToStopped)
            voiceRecord.stopRecording();

        // 停止正在递交的录音操作
        if (voiceRecord.audioRecord == null) {
            // audioRecord == null 可说明录音处于停止过程中
            // 或 已执行停止操作 应该在可进行 startRecord 情况下
            // 请将 voiceRecord 置为 null
            voiceRecord = null;
        }
    }

    // 设置
    private void setVoiceRecordCallBack(VoiceRecordCallBack voiceRecordCallBack) {
        this.voiceRecordCallBack = voiceRecordCallBack;
    }

    /**
     * 设置 AudioSource 默认 AudioSource.MIC  音频来源于 麦克风
     * @return void
     */
    private void setAudioSource(int audioSource) {
        // Only source values 0 to 8 are accepted. Anything else is logged and the current source
        // stays.
        if (audioSource < 0 || audioSource > 8) {
            logE("未知声源！");
            return;
        }
        this.audioSource = audioSource;
    }

    /**
     * 设置录音质量 默认 QUALITY_VERY_LOW 极低品质 (必执行)
     * @param quality 录音质量(取值范围 QUALITY_HIGHT~QUALITY_VERY_LOW)
     * @return void
     */
    private void setQuality(int quality) {
        this.quality = quality;
        switch (quality) {
            case QUALITY_HIGHT:
                samplerate = 44100;
                channel = AudioFormat.CHANNEL_IN_MONO; // 声道(单双声道)
                encoding = AudioFormat.ENCODING_PCM_16BIT;  // 采样精度
                logI("录音质量变更：高");
                break;
            case QUALITY_MIDDLE:
                samplerate = 16000;
                channel = AudioFormat.CHANNEL_IN_MONO; // 声道(单双声道)
                encoding = AudioFormat.ENCODING_PCM_16BIT;  // 采样精度
                logI("录音质量变更：中");
                break;
            case QUALITY_LOW:
                samplerate = 8000;
                channel = AudioFormat.CHANNEL_IN_MONO; // 声道(单双声道)
                encoding = AudioFormat.ENCODING_PCM_16BIT;  // 采样精度
                logI("录音质量变更：低");
                break;
            case QUALITY_VERY_LOW:
                samplerate = 8000;
                channel = AudioFormat.CHANNEL_IN_MONO; // 声道(单双声道)
                encoding = AudioFormat.ENCODING_PCM_16BIT;  // 采样精度
                logI("录音质量变更：极低");
                break;
            default:
                logE("未知录音质量！");
                break;
        }
        // The buffer is resized for the new rate. An unknown quality keeps the previous rate,
        // channel and encoding but still reaches this line.
        bufferSize = AudioRecord.getMinBufferSize(samplerate, channel, encoding);
        buffer = new short[bufferSize];
    }

    /**
     * 执行操作
     */
    private void startRecording() {
        // Thread.start runs run() on a new thread.
        start();        // 开启新线程
        logI("开始录音指令接受");
    }

    private void stopRecording() {
        setToStopped = true; // 置停止录音
        logI("停止录音指令接受");
    }

    @Override
    public void run() {
        OutputStream os = null;
        try {
            pcmMp3EncodeNative = new PcmMp3EncodeNative();
            audioRecord = new AudioRecord(audioSource, samplerate, channel, encoding, bufferSize);
            // Passes one channel, the chosen sample rate, and a third argument of 8 for
            // QUALITY_VERY_LOW or 16 for every other quality.
            pcmMp3EncodeNative.init(1, samplerate, quality == QUALITY_VERY_LOW ? 8 : 16);
            // Opening the stream truncates the file, so a recorder that is not ready leaves an
            // empty file behind.
            os = new FileOutputStream(file);
            int state = audioRecord.getState();
            if (state == AudioRecord.STATE_INITIALIZED) {
                logI("开始录音...");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_START,"开始录音");
                }
                audioRecord.startRecording();
                int len;
                while (!setToStopped) {
                    // len is the number of shorts actually read. Only that many samples are passed
                    // to encode. A negative len is the recorder's error code and ends the recording.
                    len = audioRecord.read(buffer, 0, buffer.length);
                    if (len < 0) {
                        throw new IllegalStateException("AudioRecord.read: " + len);
                    }
                    // 采样分贝值
                    samplingDecibel(len,buffer);
                    // 录音
                    os.write(pcmMp3EncodeNative.encode(buffer, len));
                }
                // RECORD_STOP fires before the stream is flushed, and closed in finally.
                audioRecord.stop();
                logI("录音结束...");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_STOP,"录音结束");
                }
                os.flush();
            } else {
                logE("录音设备未准备到位");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_NOT_READY,"录音设备未准备到位");
                }
            }
        } catch (Exception e) {
            logE("输出录音数据异常");
            e.printStackTrace();
            if (voiceRecordCallBack != null) {
                voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_ERROR,"输出录音数据异常");
            }
        } finally {
            // The file and the encoder are let go here, on every way out.
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pcmMp3EncodeNative != null)
                pcmMp3EncodeNative.destroy();
            try {
                audioRecord.release();
                // Clearing the field is the signal that startRecord and stopRecord read as a
                // finished recording.
                audioRecord = null;
            } catch (Exception e) {
                logE("释放录音资源异常");
                e.printStackTrace();
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_RELEASE_ERROR,"释放录音资源异常");
                }
            }
        }
    }

    // 采样分贝值
    private void samplingDecibel(int len,short[] buffer) {
        long nowTime = System.currentTimeMillis();
        // Throttles sampling to one per interval. The mark advances by a fixed 10 rather than to
        // the current time. For example, a first call at 1000 sets the mark to 1000, a call at
        // 1015 samples and moves it to 1010, and a call at 1018 is skipped because 8 is not over
        // 10.
        if (nowTime - samplingDecibelTime > samplingDecibelTimeSpace) {
            if (samplingDecibelTime == 0)
                samplingDecibelTime = nowTime;
            else
                samplingDecibelTime += samplingDecibelTimeSpace;

            // 录音中采样分贝值
            if (audioRecord != null && len > 0) {
                long v = 0;
                for (int i=0; i < len; i++) {
                    // Each square is an int product of at most 32768 squared, which fits in an
                    // int, and the sum is kept in a long.
                    v += buffer[i] * buffer[i];
                }
                // Mean square of the len samples read, in dB. With every sample at 1000 this gives
                // 10*log10(1e6) = 60.
                double volume = 10 * Math.log10(v / (double) len);

                // Posting to the handler moves the decibel callback off the recording thread.
                handler.sendMessage(handler.obtainMessage(0,volume));
                logI("分贝值：" + volume);
            }
        }
    }

    private void logI(String s) {
        if (showLog)
            Log.i("语音录制",s);
    }

    private void logE(String s) {
        if (showLog)
            Log.e("语音录制",s);
    }
}
