/*
 * Turns raw bytes, such as card responses, into uppercase hex text for printing.
 */
package com.welbera.ipos.util;

/**
 * 数据转换工具
 */
public class Util {
    /**
     * The bytes as hex text, two characters a byte; e.g. 0x90, 0x00 gives "9000".
     */
    public String byteArrayToString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xFF stops a negative byte from widening to eight hex digits: (byte)
            // 0x90 gives 90, not FFFFFF90.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
