/*
 * Binds to native MP3 encoding from the mp3lame library, loaded when the class initialises.
 * Callers init once, encode PCM buffers, then destroy.
 */
package com.jalredex.education.weex.medialoader.pcmmp3;

public class PcmMp3EncodeNative {

    public native void init(int channel, int sampleRate, int quality);
    public native byte[] encode(short[] audioData, int audioDataLength);
    public native void destroy();

    static {
        System.loadLibrary("mp3lame");
    }

}
