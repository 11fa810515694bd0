/*
 * Picks device-specific settings by matching Build.MODEL against model lists, either per
 * ConfigType in Match or as a comm rate in GetCommRate.
 */
package com.welbera.ipos;

import android.os.Build;

/**
 * 环境配置获取环境 用于获取各种手机配置参数
 */
public class Configuration {
    private static String[] mEmptySet = {"blade", "N880", "T880", "V880", "XT502", "One X"};
    private static String[] mRubbishSet = {"One X", "T328d"};
    private static String[] mPreRecordSet = {};
    private static String[] mCommLevel = {

    };

    /**
     * 判断参数是否类型一致
     *
     * @param type
     * @return
     */
    public static boolean Match(ConfigType type) {
        String[] set = null;
        if (type == ConfigType.Empty) {
            set = mEmptySet;
        } else if (type == ConfigType.Rubbish) {
            set = mRubbishSet;
        } else if (type == ConfigType.PreRecord) {
            set = mPreRecordSet;
        } else {
            return false;
        }
        int index = MatchSet(set);
        if (index >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int GetCommRate() {
        // mCommLevel is empty, so no model matches and the rate is 4.
        int index = MatchSet(mCommLevel);
        if (index < 0) {
            return 4;
        } else {
            return Integer.valueOf(mCommLevel[index + 1]);
        }
    }

    /**
     * Case-insensitive substring test, first hit wins: the model "Blade S" contains "blade" and
     * returns 0, and a model containing "One X" is in both the empty and rubbish lists.
     */
    private static int MatchSet(String[] set) {
        for (int i = 0; i < set.length; i++) {
            if (Build.MODEL.toUpperCase().contains(set[i].toUpperCase())) {
                return i;
            }
        }
        return -1;
    }
}
