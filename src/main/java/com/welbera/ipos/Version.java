/*
 * Turns the native version bytes into a String, decoded with the platform default charset.
 */
package com.welbera.ipos;

/**
 * 版本信息
 */
public class Version {
    /**
     * The native library's version text.
     */
    public static String GetInfo() {
        return new String(JniCommunicate.GetVersion());
    }
}
