/*
 * Parses strings into float, double and int, returning the caller's default for null, empty or
 * unparsable input instead of throwing.
 */
package com.milavia.sdk.util;

import android.text.TextUtils;

public class GBConvertUtil {
    /**
     * @param str          待转换的字符串
     * @param defaultValue 出错时的默认值.
     * @return 将字符串转成float
     */
    public static float convertToFloat(String str, float defaultValue) {
        if (TextUtils.isEmpty(str)) return defaultValue;
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // 将字符串转成double
    public static double convertToDouble(String str, double defaultValue) {
        if (TextUtils.isEmpty(str)) return defaultValue;
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // 将字符串转成Integer
    public static int convertToInt(String str, int defaultValue) {
        // A value such as "12.5" or " 12" fails Integer.parseInt and yields defaultValue rather
        // than a truncated number.
        if (TextUtils.isEmpty(str)) return defaultValue;
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
