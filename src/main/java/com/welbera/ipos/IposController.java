/*
 * Drives one exchange at a time with the audio device. sendCmd starts a worker thread that sets up
 * AudioTrack and AudioRecord, hands them to the native layer, sends the frame, tears the audio
 * down again and posts the outcome through CallbackHandler. Every result, error, timeout, stop or
 * configuration event reaches the IposCallBack only as a Message on the main looper. The static
 * isRunning and reqStop flags are shared by all instances and coordinate sendCmd, stopCmd and the
 * worker. The constructor loads the native layer on a side thread and applies model-specific
 * settings.
 */
package com.welbera.ipos;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welbera.ipos.util.Util;

public class IposController {
    /**
     * 共用的
     */
    private Thread sendCmdThread = null;
    // 判断初始化相关
    private boolean isAudioInitialed = false;
    /**
     * Shared by all instances: true from the moment sendCmd accepts a command until the worker
     * reports a result, error, timeout or stop. A second sendCmd made in that window gets
     * THREAD_ILLEGAL_OPERATION.
     */
    private static volatile boolean isRunning = false;
    /**
     * Set by stopCmd. The worker checks it before and after the native exchange, and
     * sendStopedMessage clears it.
     */
    private static volatile boolean reqStop = false;
    // 获取音量相关
    int currentVolume;
    // 定义参数
    public static final int INIT_AUDIO_FAIL = -101;
    public static final int THREAD_ILLEGAL_OPERATION = -201;
    public static final int LOAD_SO_FAIL = -301;
    public static final int APDU_ERROR = -401;
    public static final int PARAMETER_ERROR = -501;
    public static final int COMMAND_ILLEGAL_OPERATION = -801;
    private CallbackHandler handler;
    // 上下文内容
    private Context context;
    // 通信类型
    JniCommunicate jni;
    Util util;
    // 音频相关
    int sampleRateInHz = 44100; // 音频采样频率
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 音频声道
    int encodingBitrate = AudioFormat.ENCODING_PCM_16BIT; // 音频编码方式
    /**
     * These are the minimum buffer sizes for 44.1 kHz mono 16-bit PCM; initIPOS allocates 16 times
     * these.
     */
    int playBufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
            channelConfig, encodingBitrate);
    int recBufSize = AudioRecord.getMinBufferSize(sampleRateInHz,
            channelConfig, encodingBitrate);
    AudioTrack audioTrack;
    AudioRecord audioRecord;

    private static final String TAG = IposController.class.getSimpleName();

    /**
     * 控制类的创建
     *
     * @param context
     * @param iposCallback
     */
    public IposController(Context context, IposCallBack iposCallback) {
        isRunning = false;
        util = new Util();
        this.context = context;
        handler = new CallbackHandler(Looper.getMainLooper(), iposCallback);
        // JniCommunicate's static initializer loads the native library, so getting the instance on
        // this thread can throw; the handler below turns any such throwable into an onError with
        // LOAD_SO_FAIL.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                jni = JniCommunicate.getInstance();
            }
        });
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                sendErrorMessage(handler.obtainMessage(), LOAD_SO_FAIL,
                        "LOAD_SO_FAIL");
            }
        });
        // 启动线程
        thread.start();

        // Runs on the calling thread and ends by posting onConfigured.
        setConfiguration();
    }

    /**
     * 发送命令
     * <p/>
     * 分别配置两种不同的参数结构
     *
     * @param data 命令内容
     */
    public void sendCmd(byte[] data, int flag) {
        // Rejections are posted as onError messages rather than thrown, so callers learn of them
        // only through the callback.
        if (isRunning) {
            sendErrorMessage(handler.obtainMessage(), THREAD_ILLEGAL_OPERATION,
                    "THREAD_ILLEGAL_OPERATION");
            return;
        }

        if (data == null || data.length == 0) {
            sendErrorMessage(handler.obtainMessage(), APDU_ERROR, "APDU_ERROR");
            return;
        }
        // isRunning is set before the worker starts, so a second call made right after this one is
        // rejected.
        isRunning = true;
        sendCmdThread = new Thread(new sendCmdThread(data, flag));
        sendCmdThread.start();
    }

    /**
     * Same as the two-argument form, but timeOut replaces the native timeout for this exchange
     * only and is restored afterwards; negative values are rejected with PARAMETER_ERROR.
     */
    public void sendCmd(byte[] data, int timeOut, int flag) {
        if (isRunning) {
            sendErrorMessage(handler.obtainMessage(), THREAD_ILLEGAL_OPERATION,
                    "THREAD_ILLEGAL_OPERATION");
            return;
        }

        if (data == null || data.length == 0) {
            sendErrorMessage(handler.obtainMessage(), APDU_ERROR, "APDU_ERROR");
            return;
        }
        if (timeOut < 0) {
            sendErrorMessage(handler.obtainMessage(), PARAMETER_ERROR,
                    "PARAMETER_ERROR");
            return;
        }

        isRunning = true;
        sendCmdThread = new Thread(new sendCmdThread(data, timeOut, flag));
        sendCmdThread.start();
    }

    /**
     * 创建命令线程 内部类，函数创建sendCmdThread
     */
    private class sendCmdThread extends Thread {
        /**
         * This message is obtained on the caller's thread when the worker is built; the worker
         * fills in and sends it for whichever outcome occurs.
         */
        Message msg = handler.obtainMessage();
        byte[] apduData = null;
        int apduFlag = 0;
        /**
         * A value of -1 leaves the native timeout unchanged.
         */
        int timeOut = -1;
        public sendCmdThread(byte[] data, int flag) {
            super();
            apduData = data;
            apduFlag = flag;
        }
        /**
         * 构造函数，责任信息传输
         * @param data
         * @param timeOut
         * @param flag
         */
        public sendCmdThread(byte[] data, int timeOut, int flag) {
            super();
            apduData = data;
            apduFlag = flag;
            this.timeOut = timeOut;
        }
        @Override
        public void run() {
            int retLen = 0;
            Log.e("IPOS", "开始检查设备");
            // Audio is set up for every exchange, because destroyIPOS at the end of each one
            // clears isAudioInitialed.
            if (!isAudioInitialed) {
                // initIPOS may have created part of the audio chain, so destroyIPOS releases
                // whatever exists before the error is posted.
                if(!initIPOS()){isRunning = false;
                    destroyIPOS();
                    sendErrorMessage(msg, INIT_AUDIO_FAIL, "INIT_AUDIO_FAIL");
                    return;
                }
                isAudioInitialed = true;
            }
            byte[] outdata = new byte[1024];
            // A stop requested before the worker runs skips the exchange, tears audio down and
            // reports onStopped.
            if (!reqStop) {
                // 发送命令
                Log.e(TAG, "RubbishLength:" + JniCommunicate.GetRubbishLength());
                int currentTimeOut = 0;
                // The native timeout is global, so the old value is saved here and put back after
                // the exchange.
                if (timeOut >= 0) {
                    currentTimeOut = JniCommunicate.GetTimeOut();
                    JniCommunicate.SetTimeOut(timeOut);
                }
                // JniCommunicate.sendCmd returns a positive reply length, -1 when there is no
                // usable reply, or -2 when another native call is in progress.
                retLen = JniCommunicate.getInstance().sendCmd(apduData, apduData.length, outdata);
                if (timeOut >= 0) {
                    JniCommunicate.SetTimeOut(currentTimeOut);
                }
                destroyIPOS();
                if (retLen > 0) {
                    // A stop requested during the exchange takes precedence over a received reply.
                    if (reqStop) {
                        sendStopedMessage(msg);
                    } else {
                        // 处理返回结果传递outData到onReceive中
                        byte[] retData = new byte[retLen];
                        try {
                            System.arraycopy(outdata, 0, retData, 0, retLen);
                        } catch (Exception e) {
                            Log.e(TAG, "异常：" + e.getStackTrace());
                        }

                        isRunning = false;
                        // 消息对象
                        msg.what = CallbackHandler.onReceive;
                        msg.obj = retData;
                        msg.arg1 = apduFlag;
                        // 发送消息
                        handler.sendMessage(msg);
                    }
                } else {
                    // A result of -2 means the native call was already in use.
                    if (retLen == -2) {
                        isRunning = false;
                        sendErrorMessage(msg, COMMAND_ILLEGAL_OPERATION,
                                "COMMAND_ILLEGAL_OPERATION");
                    } else if (retLen == -1) {
                        if (reqStop) {
                            sendStopedMessage(msg);
                        } else {
                            isRunning = false;
                            // 消息对象
                            msg.what = CallbackHandler.onTimeout;
                            // 发送消息
                            handler.sendMessage(msg);
                        }
                    }
                }
            } else {
                destroyIPOS();
                sendStopedMessage(msg);
            }
        }
    }

    /**
     * 即可停止命令
     */
    public void stopCmd() {
        // When busy, the native layer is asked to abort, and the worker reports onStopped if the
        // call then returns a reply or -1. When idle, onStopped is posted at once and reqStop is
        // cleared.
        reqStop = true;
        if (isRunning) {
            JniCommunicate.StopCmd();
        } else {
            Message msg = handler.obtainMessage();
            sendStopedMessage(msg);
        }
    }

    /**
     * 改变通信速率
     *
     * @param commRate
     */
    private void setCommRate(int commRate) {
        // Only rates 1 to 9 reach the native layer, and others are ignored;
        // Configuration.GetCommRate's default of 4 passes.
        if (commRate > 9 || commRate < 1) {
            return;
        }
        JniCommunicate.SetCommRate(commRate);
    }

    private int getCommRate() {
        return JniCommunicate.GetCommRate();
    }

    /**
     * 证明配置
     */
    private void setConfiguration() {
        // Each check below matches Build.MODEL against one of Configuration's model lists and, on
        // a hit, changes one native setting.
        Log.e(TAG, "进行配置");
        // 厂商配置信息
        if (Configuration.Match(ConfigType.Empty)) {
            JniCommunicate.SetEmptyFlag(true);
        }
        // 厂商配置信息
        if (Configuration.Match(ConfigType.Rubbish)) {
            JniCommunicate.SetRubbishLength(400);
        }
        // 厂商配置信息
        if (Configuration.Match(ConfigType.PreRecord)) {
            JniCommunicate.SetPreRecordTime(2000);
        }
        setCommRate(Configuration.GetCommRate());
        sendConfigMessage();
    }

    /**
     * 错误信息处理
     *
     * @param msg
     * @param errorCode
     * @param message
     */
    private void sendErrorMessage(Message msg, int errorCode, Object message) {
        msg.what = CallbackHandler.onError;
        msg.arg1 = errorCode;
        // obj must be non-null because CallbackHandler calls toString on it.
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * 停止信息处理
     *
     * @param msg
     */
    private void sendStopedMessage(Message msg) {
        // Both flags are cleared before posting, so the next sendCmd is accepted and a later
        // exchange is not taken as stopped.
        isRunning = false;
        reqStop = false;
        msg.what = CallbackHandler.onStopped;
        handler.sendMessage(msg);
        Log.e("IPOS", "停止操作");
    }

    /**
     * 配置信息处理
     */
    private void sendConfigMessage() {
        Message msg = handler.obtainMessage();
        msg.what = CallbackHandler.onConfigured;
        handler.sendMessage(msg);
    }

    private boolean initIPOS() {
        // The volume is raised first; setVolumeToMax saves the old level, which destroyIPOS
        // restores.
        setVolumeToMax(context);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz, channelConfig, encodingBitrate,
                playBufSize * 16, AudioTrack.MODE_STREAM);
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return false;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRateInHz, channelConfig, encodingBitrate,
                recBufSize * 16);
        if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            return false;
        }
        try {
            // The native layer receives both audio objects here, and recording starts only after
            // this succeeds.
            JniCommunicate.InitAudioComm(audioTrack, audioRecord);
        } catch (Exception e) {
            return false;
        }
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Undoes initIPOS from any state: it restores the volume, stops and releases only the audio
     * objects that initialized, clears isAudioInitialed and shuts the native audio link.
     */
    private void destroyIPOS() {
        Log.e(TAG, "销毁");
        setVolumeToInitial(context);
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.stop();
            audioTrack.release();
        }
        if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.stop();
            audioRecord.release();
        }
        isAudioInitialed = false;
        JniCommunicate.ExitAudioComm();
    }

    private void setVolumeToMax(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        // setVolumeToInitial later restores the level read here; flag 0 changes the volume without
        // showing UI.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
    }

    private void setVolumeToInitial(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
                0);
    }

    /**
     * Probes for the device with a fixed five-byte command under a native timeout of 2, then
     * restores the previous timeout. It returns true only if the reply's final status characters
     * equal "0090", and every path tears the audio down.
     */
    private boolean IsIPOS(Context context) {
        // 数据设定
        this.context = context;
        // 数据初始化
        if (!isAudioInitialed) {
            if (!initIPOS()) {
                destroyIPOS();
                sendErrorMessage(handler.obtainMessage(), INIT_AUDIO_FAIL,
                        "INIT_AUDIO_FAIL");
                return false;
            }
            isAudioInitialed = true;
        }
        byte[] outdata = new byte[1024];
        byte[] readinfo = new byte[] {(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00, (byte)0x04};
        int timeOut = JniCommunicate.GetTimeOut();
        JniCommunicate.SetTimeOut(2);
        int ret = jni.sendCmd(readinfo, 5, outdata);
        JniCommunicate.SetTimeOut(timeOut);
        if (ret>0) {
            // Setting endIndex to ret*2 treats the string as two characters per byte; for ret = 4
            // the status is characters 4 to 8.
            int endIndex = ret*2;
            String retData = util.byteArrayToString(outdata);
            String retStatus = retData.substring(endIndex - 4, endIndex);
            if (retStatus.equals("0090")) {

            } else {
                destroyIPOS();
                return false;
            }
        } else {
            destroyIPOS();
            return false;
        }
        destroyIPOS();
        return true;
    }

}
