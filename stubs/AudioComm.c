/*
 * Stand-in for the native AudioComm library (the audio modem behind the phone's jack) and for the
 * iPOS reader on the other side of it. It is not the real library: there is no audio. It keeps the
 * settings that JniCommunicate gets and sets, and answers each request frame as a reader would.
 *
 * Request frame: count(2) mode(1) code(2) length(2) data LRC(1).
 * Response frame: count(2, echoed) status(2) length(2) data LRC(1), LRC the XOR of all bytes before.
 * SendCmd writes the response frame's length little-endian in bytes 8-9 of outdata and the frame
 * from byte 12. A request that fails the checks, or comes while the link is closed, gets no reply:
 * SendCmd waits out the timeout (seconds), or until StopCmd, and leaves the length 0.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FRAME_MAX 2036

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int linkOpen = 0;
static int stopRequested = 0;
static int framesAnswered = 0;

static int timeOut = 5;
static int commRate = 0;
static int preRecordTime = 0;
static int rubbishLength = 0;
static int emptyFlag = 0;
static int saveDataFlag = 0;

static unsigned char lrc(const unsigned char *bytes, int length)
{
    unsigned char value = 0;
    for (int i = 0; i < length; i++) {
        value ^= bytes[i];
    }
    return value;
}

static int requestIsValid(const unsigned char *in, int length)
{
    return length >= 8 && ((in[5] << 8) | in[6]) + 8 == length && lrc(in, length - 1) == in[length - 1];
}

/* The card's answer to an APDU; returns its length. */
static int answerApdu(const unsigned char *apdu, int length, unsigned char *out)
{
    int n = 0;
    if (length < 4) {
        out[n++] = 0x67;
        out[n++] = 0x00;
    } else if (apdu[1] == 0xA4) {
        out[n++] = 0x90;
        out[n++] = 0x00;
    } else if (apdu[1] == 0x84) {
        int le = length > 4 ? apdu[4] : 0;
        for (int i = 0; i < le; i++) {
            out[n++] = (unsigned char) rand();
        }
        out[n++] = 0x90;
        out[n++] = 0x00;
    } else {
        out[n++] = 0x6D;
        out[n++] = 0x00;
    }
    return n;
}

/* Builds the reader's response frame to a valid request; returns its length. */
static int answer(const unsigned char *in, int length, unsigned char *frame)
{
    int code = (in[3] << 8) | in[4];
    int status = 0;
    unsigned char *data = frame + 6;
    int dataLength = 0;

    framesAnswered++;
    if (code == 0x0101) {
        data[0] = (framesAnswered >> 8) & 0xFF;
        data[1] = framesAnswered & 0xFF;
        dataLength = 2;
    } else if (code == 0x0104) {
        dataLength = snprintf((char *) data, 200,
                "AudioComm stand-in reader; comm rate %d, timeout %d, empty flag %d, rubbish length %d, pre-record time %d",
                commRate, timeOut, emptyFlag, rubbishLength, preRecordTime);
    } else if (code == 0x0105) {
        dataLength = answerApdu(in + 7, length - 8, data);
    } else if (code != 0x0201) {
        status = 0x01;
    }
    frame[0] = in[0];
    frame[1] = in[1];
    frame[2] = (status >> 8) & 0xFF;
    frame[3] = status & 0xFF;
    frame[4] = (dataLength >> 8) & 0xFF;
    frame[5] = dataLength & 0xFF;
    frame[6 + dataLength] = lrc(frame, 6 + dataLength);
    return 7 + dataLength;
}

/* No reply: waits out the timeout, or until StopCmd. Called with the lock held. */
static void waitOut(void)
{
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeOut;
    while (!stopRequested) {
        if (pthread_cond_timedwait(&wake, &lock, &deadline) == ETIMEDOUT) {
            break;
        }
    }
}

JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_InitAudioComm(JNIEnv *env, jclass cls, jobject at, jobject ar)
{
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    pthread_mutex_lock(&lock);
    srand((unsigned) now.tv_nsec);
    linkOpen = 1;
    stopRequested = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_ExitAudioComm(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    linkOpen = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_StopCmd(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    stopRequested = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SendCmd(JNIEnv *env, jclass cls, jint cmdId,
        jbyteArray indata, jint inlength, jbyteArray outdata)
{
    unsigned char in[FRAME_MAX];
    unsigned char frame[FRAME_MAX];
    int length = inlength;
    int replyLength = 0;
    if (length > (*env)->GetArrayLength(env, indata)) {
        length = (*env)->GetArrayLength(env, indata);
    }
    if (length > FRAME_MAX) {
        length = FRAME_MAX;
    }
    (*env)->GetByteArrayRegion(env, indata, 0, length, (jbyte *) in);

    pthread_mutex_lock(&lock);
    if (linkOpen && requestIsValid(in, length)) {
        replyLength = answer(in, length, frame);
    } else {
        waitOut();
    }
    pthread_mutex_unlock(&lock);

    jbyte header[2] = {(jbyte) (replyLength & 0xFF), (jbyte) (replyLength >> 8)};
    (*env)->SetByteArrayRegion(env, outdata, 8, 2, header);
    (*env)->SetByteArrayRegion(env, outdata, 12, replyLength, (jbyte *) frame);
}

JNIEXPORT jint JNICALL Java_com_welbera_ipos_JniCommunicate_GetTimeOut(JNIEnv *env, jclass cls) { return timeOut; }
JNIEXPORT jint JNICALL Java_com_welbera_ipos_JniCommunicate_GetCommRate(JNIEnv *env, jclass cls) { return commRate; }
JNIEXPORT jint JNICALL Java_com_welbera_ipos_JniCommunicate_GetPreRecordTime(JNIEnv *env, jclass cls) { return preRecordTime; }
JNIEXPORT jint JNICALL Java_com_welbera_ipos_JniCommunicate_GetRubbishLength(JNIEnv *env, jclass cls) { return rubbishLength; }

JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetTimeOut(JNIEnv *env, jclass cls, jint value) { timeOut = value; }
JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetCommRate(JNIEnv *env, jclass cls, jint value) { commRate = value; }
JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetPreRecordTime(JNIEnv *env, jclass cls, jint value) { preRecordTime = value; }
JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetRubbishLength(JNIEnv *env, jclass cls, jint value) { rubbishLength = value; }
JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetEmptyFlag(JNIEnv *env, jclass cls, jboolean value) { emptyFlag = value; }
JNIEXPORT void JNICALL Java_com_welbera_ipos_JniCommunicate_SetSaveDataFlag(JNIEnv *env, jclass cls, jboolean value) { saveDataFlag = value; }

JNIEXPORT jbyteArray JNICALL Java_com_welbera_ipos_JniCommunicate_GetVersion(JNIEnv *env, jclass cls)
{
    const char *version = "AudioComm stand-in 1.0";
    jbyteArray bytes = (*env)->NewByteArray(env, strlen(version));
    (*env)->SetByteArrayRegion(env, bytes, 0, strlen(version), (const jbyte *) version);
    return bytes;
}
