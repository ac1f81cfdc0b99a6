/*
 * PcmMp3EncodeNative's three native methods on LAME: one mono encoder for the class, 16-bit PCM in, MP3 frames out.
 */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

static lame_global_flags *encoder = NULL;

/* quality is VoiceRecord's bit rate in kbit/s (8 for its lowest quality, 16 otherwise) */
JNIEXPORT void JNICALL Java_com_jalredex_education_weex_medialoader_pcmmp3_PcmMp3EncodeNative_init(
        JNIEnv *env, jobject thiz, jint channel, jint sampleRate, jint quality) {
    if (encoder != NULL) {
        lame_close(encoder);
    }
    encoder = lame_init();
    lame_set_num_channels(encoder, channel);
    lame_set_in_samplerate(encoder, sampleRate);
    lame_set_out_samplerate(encoder, sampleRate);
    lame_set_brate(encoder, quality);
    lame_init_params(encoder);
}

JNIEXPORT jbyteArray JNICALL Java_com_jalredex_education_weex_medialoader_pcmmp3_PcmMp3EncodeNative_encode(
        JNIEnv *env, jobject thiz, jshortArray audioData, jint length) {
    if (encoder == NULL || length <= 0) {
        return (*env)->NewByteArray(env, 0);
    }
    int size = length * 5 / 4 + 7200;
    unsigned char *mp3 = malloc(size);
    jshort *pcm = (*env)->GetShortArrayElements(env, audioData, NULL);
    /* mono: the right channel is not read, so the same buffer stands for both */
    int written = lame_encode_buffer(encoder, pcm, pcm, length, mp3, size);
    (*env)->ReleaseShortArrayElements(env, audioData, pcm, JNI_ABORT);
    if (written < 0) {
        written = 0;
    }
    jbyteArray result = (*env)->NewByteArray(env, written);
    (*env)->SetByteArrayRegion(env, result, 0, written, (const jbyte *) mp3);
    free(mp3);
    return result;
}

JNIEXPORT void JNICALL Java_com_jalredex_education_weex_medialoader_pcmmp3_PcmMp3EncodeNative_destroy(
        JNIEnv *env, jobject thiz) {
    if (encoder != NULL) {
        lame_close(encoder);
        encoder = NULL;
    }
}
