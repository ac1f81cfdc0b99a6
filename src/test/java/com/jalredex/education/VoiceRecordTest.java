/*
 * Runs the voice recorder against a shadow microphone and checks what it writes by reading MP3
 * frame headers back from the file. The before hook feeds a steady tone. record starts
 * VoiceRecord, waits until the file grows, stops it and joins the recorder thread, so no recorder
 * outlives a call. Other tests make the microphone fail and drive the recorder screen's single
 * record, play and stop button. The last one takes a recording through the page's recordVoice
 * call, its two permission prompts and the result handed back to the page.
 */
package com.jalredex.education;

import android.Manifest;
import android.media.AudioRecord;
import android.view.View;
import android.widget.TextView;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.medialoader.pcmmp3.VoiceRecord;
import com.jalredex.education.weex.medialoader.pcmmp3.VoiceRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice recordings: the microphone's PCM encoded to MP3 by the native encoder. */
public class VoiceRecordTest extends PageHost {

    /** The microphone hears a 440 Hz tone, a buffer every 20 ms. */
    @Before
    public void tone() {
        // This source answers reads for every shadow AudioRecord. sample persists across reads, so
        // the sine stays continuous from one buffer to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // The phase steps at 8000 samples per second whatever rate was asked for. At
                    // sample 20, sin(2π·440·20/8000) is sin(2.2π), about 0.588, and times 8000
                    // that gives about 4702.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                }
                // The 20 ms pause paces reads like a device would, rather than letting the
                // recorder thread loop at full speed. Each read reports the full requested size.
                Host.sleep(20);
                return size;
            }
        });
    }

    /** A recorder's listener that keeps the callback codes. */
    private static VoiceRecord.VoiceRecordCallBack into(List<Integer> codes) {
        return new VoiceRecord.VoiceRecordCallBack() {
            @Override
            public void callBack(int code, String describe) {
                codes.add(code);
            }

            @Override
            public void decibel(double d) {
            }
        };
    }

    /** Records for a moment with the given quality; returns the callback codes seen. */
    private static List<Integer> record(File file, int quality) {
        // Callbacks are added from the recording thread while the test thread reads, hence a
        // copy-on-write list.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        VoiceRecord.startRecord(file.getPath(), quality, into(codes));
        // Waits until the encoder has written something, then lets 200 ms more be recorded before
        // stopping.
        Host.waitFor(() -> file.length() > 0);
        Host.sleep(200);
        VoiceRecord.stopRecord();
        // Joining the recorder thread means encoding has ended before the file is read, and the
        // next recording starts with no thread left running.
        waitForTheRecorder();
        return codes;
    }

    private static void waitForTheRecorder() {
        // The running thread is held in VoiceRecord's static voiceRecord field; when it is null
        // there is nothing to wait for.
        Thread recorder = ReflectionHelpers.getStaticField(VoiceRecord.class, "voiceRecord");
        if (recorder != null) {
            Host.waitFor(() -> !recorder.isAlive());
        }
    }

    /** The first MP3 frame header's sample rate and bit rate (kbit/s). */
    private static int[] firstFrame(File file) throws Exception {
        byte[] mp3 = Files.readAllBytes(file.toPath());
        for (int i = 0; i + 2 < mp3.length; i++) {
            // An MP3 frame sync is 0xFF followed by a byte whose top three bits are set. The scan
            // returns at the first such pair.
            if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE0) == 0xE0) {
                // Masking after each shift drops the sign bits a negative byte brings. The second
                // byte's bits 4-3 give the version, and the third byte's bits 3-2 and top four
                // bits give the rate and bitrate indexes.
                int version = (mp3[i + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
                int rateIndex = (mp3[i + 2] >> 2) & 3;
                int bitrateIndex = (mp3[i + 2] >> 4) & 15;
                // Rows are indexed by version, and row 1, the reserved version, is empty. For
                // example, version 0 with index 2 gives 8000 Hz, and version 3 with index 0 gives
                // 44100.
                int[][] rates = {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}};
                // These are Layer III rates in kbit/s. MPEG-1 has its own table, while MPEG-2 and
                // 2.5 share the second, so index 1 means 32 for MPEG-1 but 8 for the others.
                int[] bitrates = version == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                        : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                return new int[]{rates[version][rateIndex], bitrates[bitrateIndex]};
            }
        }
        throw new AssertionError("no MP3 frame in " + file);
    }

    @Test
    public void aRecordingIsWrittenAsMp3Frames() throws Exception {
        File file = new File(app.getCacheDir(), "voice/one.mp3");
        List<Integer> codes = record(file, 1);
        // Exactly one start and one stop, in that order, with no error between them.
        assertEquals(Arrays.asList(VoiceRecord.VoiceRecordCallBack.RECORD_START, VoiceRecord.VoiceRecordCallBack.RECORD_STOP), codes);
        assertTrue(file.length() > 200);
        // Quality 1 is expected at 8000 Hz, the same rate as quality 0.
        assertEquals(8000, firstFrame(file)[0]);
    }

    @Test
    public void eachQualityRecordsAtItsSampleRate() throws Exception {
        // Each row is quality, sample rate in Hz and bit rate in kbit/s. 44100 is an MPEG-1 rate
        // and the others are MPEG-2 or 2.5 rates, so their bit rates come from different tables.
        int[][] expected = {{0, 8000, 8}, {2, 16000, 16}, {3, 44100, 32}};
        for (int[] quality : expected) {
            File file = new File(app.getCacheDir(), "voice/q" + quality[0] + ".mp3");
            record(file, quality[0]);
            int[] frame = firstFrame(file);
            assertEquals("quality " + quality[0], quality[1], frame[0]);
            assertEquals("quality " + quality[0], quality[2], frame[1]);
        }
    }

    @Test
    public void aFailingMicrophoneEndsTheRecordingWithAnError() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails and no audio ever arrives. The recorder must report
                // RECORD_ERROR and its thread must end within waitFor's ten seconds.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        List<Integer> codes = new CopyOnWriteArrayList<>();
        VoiceRecord.startRecord(new File(app.getCacheDir(), "voice/failing.mp3").getPath(), 1, into(codes));
        Host.waitFor(() -> codes.contains(VoiceRecord.VoiceRecordCallBack.RECORD_ERROR));
        waitForTheRecorder();
    }

    @Test
    public void aRecordingStoppedBeforeAnyLevelWasKeptPlaysBack() {
        VoiceRecordActivity screen = Robolectric.buildActivity(VoiceRecordActivity.class).setup().get();
        View recordPlayStop = ReflectionHelpers.getField(screen, "recorderPlayStop");
        recordPlayStop.performClick();
        Host.sleep(100); // recording, while the screen has not yet run to keep any level
        // The shadow player needs a duration registered for the recording's path. Here it gets
        // 2500 ms with no preparation delay, before the stop and playback clicks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) ReflectionHelpers.getField(screen, "voiceFilePath")),
                new ShadowMediaPlayer.MediaInfo(2500, 0));
        recordPlayStop.performClick();
        waitForTheRecorder();

        // The third click plays the recording. The total of 2500 ms shows as 00:02, whole seconds
        // truncated, and the fourth click stops playback.
        recordPlayStop.performClick();
        TextView time = ReflectionHelpers.getField(screen, "effectShowTime");
        Host.waitFor(() -> time.getText().toString().equals("00:00/00:02"));
        recordPlayStop.performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecordingMadeOnTheRecorderScreenComesBackToThePage() throws Exception {
        WeexActivity page = open();
        Answer answer = new Answer();
        // A 60000 ms limit and quality 1. Audio permission is asked first, and storage is asked
        // only once audio has been granted.
        call(page, "recordVoice", 60000L, 1, answer);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermission(page, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermission(page, true);
        ShadowActivity.IntentForResult recorder = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(60000L, recorder.intent.getLongExtra(VoiceRecordActivity.LIMITED_TIME_LENGTH, 0));

        VoiceRecordActivity screen = Robolectric.buildActivity(VoiceRecordActivity.class, recorder.intent).setup().get();
        View recordPlayStop = ReflectionHelpers.getField(screen, "recorderPlayStop");
        recordPlayStop.performClick();
        File file = new File((String) ReflectionHelpers.getField(screen, "voiceFilePath"));
        Host.waitFor(() -> file.length() > 0);
        // The path is known only after recording starts, so the 2500 ms duration is registered
        // then, before the stop click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        recordPlayStop.performClick();
        waitForTheRecorder();
        ReflectionHelpers.<View>getField(screen, "toConfirm").performClick();
        shadowOf(page).receiveResult(recorder.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        Map<String, Object> result = answer.awaitMap();
        assertEquals("file://" + file.getPath(), result.get("path"));
        Map<String, Object> info = (Map<String, Object>) result.get("info");
        // size is the recorded file's length as a long, and the 2500 ms reaches the page as 2
        // whole seconds.
        assertEquals(file.length(), info.get("size"));
        assertEquals(2L, info.get("time"));
    }
}
