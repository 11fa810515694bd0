/*
 * Java side of the native AudioComm library. Static natives configure and drive the audio link,
 * and the instance method sendCmd wraps the native SendCmd, guarding against overlapping calls and
 * unpacking the reply.
 */
package com.welbera.ipos;

import android.util.Log;

/**
 * 调用JNI函数的相关的包
 */
public class JniCommunicate {

    static {
        System.loadLibrary("AudioComm");
    }

    native public static void InitAudioComm(Object at, Object ar);

    native public static void SendCmd(int cmdId, byte[] indata, int inlength, byte[] outdata);
    native public static void StopCmd();
    native public static void ExitAudioComm();

    native public static int GetTimeOut();
    native public static int GetCommRate();
    native public static int GetPreRecordTime();
    native public static int GetRubbishLength();

    native public static void SetTimeOut(int timeOut);
    native public static void SetCommRate(int commRate);
    native public static void SetPreRecordTime(int time);
    native public static void SetRubbishLength(int length);
    native public static void SetEmptyFlag(boolean flag);

    native public static byte[] GetVersion();

    native public static void SetSaveDataFlag(boolean flag);

    static char[] asci = new char[2048];
    static char[] cut_asci = null;
    static String out = null;

    private static JniCommunicate instance = null;

    public static boolean jniuse = false;

    public static JniCommunicate getInstance() {

        if (instance == null) {
            instance = new JniCommunicate();
        }
        return instance;
    }

    public int sendCmd(byte[] senddata, int sendlenth, byte[] recvdata) {
        byte[] recdata = new byte[2048];
        int reclen = 0;
        // jniuse is a plain static flag that is checked and set here; a call that finds it set
        // returns -2 at once.
        if (!jniuse) {
            jniuse = true;
            Log.e("IPOS", "发送APDU命令");
            SendCmd(14, senddata, sendlenth, recdata);
            Log.e("IPOS", "接收APDU结果");
            jniuse = false;
            // The reply length is little-endian in bytes 8–9, with byte 8 made unsigned, so 0x90
            // and 0x01 give 144 + 256 = 400.
            if (recdata[8] < 0) {
                reclen = recdata[8] + 256;
            } else {
                reclen = recdata[8];
            }
            reclen = (recdata[9] << 8) + reclen;
            if (reclen == 0)
                return -1;
            // Byte 9 is shifted as a signed value, so a high byte of 0x80 or more makes reclen
            // negative. That, or a length beyond the 2036 payload bytes or the caller's array,
            // returns -1. The payload starts at byte 12.
            if (reclen < 0 || reclen > recdata.length - 12 || reclen > recvdata.length)
                return -1;
            System.arraycopy(recdata, 12, recvdata, 0, reclen);
            return reclen;
        } else {
            return -2;
        }
    }
}
