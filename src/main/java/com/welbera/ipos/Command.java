/*
 * Base of every device command: subclasses build requests with packFrame, and onReceive accepts a
 * reply only if its LRC and length check out and its two-byte status is zero, otherwise calling
 * onFail. The static count is stamped into the first two bytes of each request and is shared by
 * all commands.
 */
package com.welbera.ipos;

import com.welbera.ipos.util.Util;
import com.welbera.util.LogUtil;

public abstract class Command {

    protected final static LogUtil log = new LogUtil(Command.class.getSimpleName(), false);
    public final static int SCIF_IO_OK = 0x00;
    public final static int SCIF_IO_ILLEAGAL_CMD = 0x01;
    public final static int SCIF_IO_TIMEOUT = 0x02;
    public final static int SCIF_IO_ERROR = 0x03;
    public final static int SCIF_IO_BUSY = 0x04;
    public final static int SCIF_ILLEAGAL_STATUS = 0x05;
    public final static int SCIF_SSC_ERROR = 0x06;
    public final static int FRAME_INVALID = -1;
    /**
     * Sequence number for requests; stepCount keeps it within 1..0xFFF once it wraps.
     */
    private static int count;

    /**
     * 纯虚函数接口
     *
     * @return 返回字节数组
     */
    public abstract byte[] toBytes();

    /**
     * 执行结果是否成功
     *
     * @param data
     */
    public abstract void onSuccess(byte[] data);

    /**
     * 结果是否失败
     *
     * @param error
     */
    public abstract void onFail(int error);

    /**
     * 接收内容
     *
     * @param data
     * @return
     */
    public boolean onReceive(byte[] data) {
        boolean isValid = validateFrame(data);
        if (!isValid) {
            this.onFail(FRAME_INVALID);
            return false;
        }

        // Reply status sits in bytes 2–3; any non-zero value, such as SCIF_IO_TIMEOUT (2), is
        // passed to onFail unchanged.
        int status = getFrameStatus(data);
        if (status != SCIF_IO_OK) {
            this.onFail(status);
            return false;
        }
        return true;
    }

    /**
     * 保证累加法的递增
     */
    public static final void stepCount() {
        // Wraps from 0xFFF back to 1, not 0: 0xFFE steps to 0xFFF, then 0xFFF steps to 0x01.
        if (count >= 0xFFF) {
            count = 0x01;
        } else {
            ++count;
        }
    }

    /**
     * 初始化赋值
     * @param count
     */
    protected static final void setCount(int count) {
        Command.count = count;
    }

    /* 通信方法 */

    /**
     * 高位字节
     * @param num
     * @return
     */
    protected byte getNumHigh(int num) {
        // Only bits 8–15 are kept, so values above 0xFFFF lose their upper bits; for 0x0123 this
        // gives 0x01 and getNumLow gives 0x23.
        return (byte) ((num & 0xFF00) >> 8);
    }

    /**
     * 低位字节
     * @param num
     * @return
     */
    protected byte getNumLow(int num) {
        return (byte) (num & 0xFF);
    }

    /**
     * 字节的检验
     * @param frame
     * @return
     */
    protected byte getLRC(byte[] frame) {
        // XOR of every byte except the last, which is the LRC slot itself; packFrame stores the
        // result there and validateFrame compares against it.
        byte LRC = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            LRC ^= frame[i];
        }
        return LRC;
    }

    /**
     * 获得内容打包内容
     * @param cmdMode
     * @param cmdCode
     * @param cmdData
     * @return
     */
    protected byte[] packFrame(byte cmdMode, byte[] cmdCode, byte[] cmdData) {
        // 组报文头
        byte[] frame;
        // A request is 7 header bytes, the data, then one LRC byte, or 8 bytes with no data. With
        // count 3, Config's frame is 00 03 01 02 01 00 00 01, the last byte being 03^01^02^01.
        if (cmdData == null) {
            frame = new byte[8];
        } else {
            frame = new byte[7 + cmdData.length + 1];
        }
        frame[0] = getNumHigh(count);
        frame[1] = getNumLow(count);
        frame[2] = cmdMode;
        frame[3] = cmdCode[0];
        frame[4] = cmdCode[1];
        if (cmdData == null) {
            frame[5] = 0;
            frame[6] = 0;
        } else {
            frame[5] = getNumHigh(cmdData.length);
            frame[6] = getNumLow(cmdData.length);
            System.arraycopy(cmdData, 0, frame, 7, cmdData.length);
        }
        frame[frame.length - 1] = getLRC(frame);
        return frame;
    }

    /**
     * 验证返回字数是否是一致
     * @param frame
     * @return
     */
    protected boolean validateFrame(byte[] frame) {
        log.d(byteToString(frame));
        if (frame == null || frame.length < 7) {
            log.d("frame.length: " + frame.length);
            return false;
        }
        int dataLength;
        if (frame[frame.length - 1] != this.getLRC(frame)) {
            log.d("getLRC(frame): " + this.getLRC(frame));
            return false;
        }
        // Replies use a different layout from requests: the length sits in bytes 4–5 and the data
        // starts at byte 6, so a valid reply is dataLength + 7 bytes long.
        dataLength = this.getInteger(frame[4], frame[5]);
        if (dataLength + 7 != frame.length) {
            log.d("dataLength: " + dataLength + " frame.length: " + frame.length);
            return false;
        }
        return true;
    }

    /**
     * 返回帧的状态
     * @param frame
     * @return
     */
    protected int getFrameStatus(byte[] frame) {
        return getInteger(frame[2], frame[3]);
    }

    /**
     * 获得帧数据
     * @param frame
     * @return
     */
    protected byte[] getFrameData(byte[] frame) {
        int dataLength = getInteger(frame[4], frame[5]);
        // A declared length longer than the bytes after the header is cut to frame.length - 6
        // (never below 0), so the copy stays inside the array.
        if (dataLength > frame.length - 6) {
            dataLength = Math.max(0, frame.length - 6);
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(frame, 6, data, 0, data.length);
        return data;
    }

    /**
     * 获得帧整型
     * @param high
     * @param low
     * @return
     */
    protected int getInteger(byte high, byte low) {
        // Reads two bytes as an unsigned big-endian value; the masks stop sign extension, so high
        // 0x01 and low 0xFF give 256 + 255 = 511.
        return (0x00FF & high) * 0x100 + (0x00FF & low);
    }

    /**
     * 将字节转换为字符
     * @param data
     * @return
     */
    protected String byteToString(byte[] data) {
        Util parse = new Util();
        return parse.byteArrayToString(data);
    }
}
