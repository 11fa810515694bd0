/*
 * Wraps android.util.Log at debug and info level. The tag and the on/off switch are fixed at
 * construction, so every call on a disabled instance does nothing.
 */
package com.welbera.util;

import android.util.Log;

/**
 * 日志工具，绑定一个标签；enabled 为 false 时不输出任何内容。
 */
public class LogUtil {
    private final String tag;
    private final boolean enabled;

    public LogUtil(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void d(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public void i(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
