/*
 * Runs one Command at a time over the audio link: execute sends the command's frame through
 * IposController, and the callback registered here routes the outcome back to that command as
 * onReceive or onFail. The callbacks arrive on the main looper through CallbackHandler.
 */
package com.welbera.ipos;

import android.content.Context;

import com.welbera.util.LogUtil;

/**
 * 功能块入口，负责和硬件模块进行通信。
 * 调用者通过实现Command接口来定义通信数据格式和操作控制逻辑。
 */
public class Ipos {
    private static final LogUtil log = new LogUtil(Ipos.class.getSimpleName(), false);
    /**
     * The first three are IposController's codes, because controller error codes reach onFail
     * unchanged.
     */
    public static final int AUDIO_INIT_FAIL = IposController.INIT_AUDIO_FAIL;
    public static final int AUDIO_IO_BUSY = IposController.THREAD_ILLEGAL_OPERATION;
    public static final int AUDIO_LOAD_FAIL = IposController.LOAD_SO_FAIL;
    public static final int AUDIO_TIMEOUT = -601;
    public static final int AUDIO_STOP = -701;

    private IposController iposController;
    private Command command;

    /**
     * Set by execute and cleared by every outcome callback except onConfigured; while it is true,
     * execute rejects with AUDIO_IO_BUSY.
     */
    private boolean isRunning = false;

    public static String GetVersion() {
        return "WelberaUnionpaySDK_1.01, using " + Version.GetInfo();
    }

    public Ipos(Context context) {
        iposController = new IposController(context, new IposCallBack() {
            // This is posted only once, when the controller is built, and needs no action here.
            @Override
            public void onConfigured() {
            }

            @Override
            public void onTimeout() {
                log.i("onTimeout");
                isRunning = false;
                command.onFail(AUDIO_TIMEOUT);
            }

            @Override
            public void onStopped() {
                log.i("onStopped");
                isRunning = false;
                if (command != null) command.onFail(AUDIO_STOP);
            }

            @Override
            public void onReceive(byte[] data, int flag) {
                log.i("onReceive");
                isRunning = false;
                command.onReceive(data);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Controller errors such as APDU_ERROR, or a send rejected as busy, arrive here
                // with their own codes.
                log.i("onError");
                isRunning = false;
                if (command != null) command.onFail(errorCode);
            }

        });
    }

    public void execute(Command cmd) {
        if (this.isRunning) {
            cmd.onFail(AUDIO_IO_BUSY);
            return;
        }
        this.isRunning = true;
        this.command = cmd;
        log.i("execute");
        // The frame is built with the current count before stepCount runs, so the next command
        // gets a new sequence number.
        iposController.sendCmd(command.toBytes(), 0);
        Command.stepCount();
    }

    public void stop() {
        // When idle this still produces onStopped, which reports AUDIO_STOP to the last executed
        // command, if there is one.
        iposController.stopCmd();
    }
}
