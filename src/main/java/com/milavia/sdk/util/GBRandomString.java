/*
 * Builds a string of the given length from uniformly chosen decimal digits; it may start with
 * zero, and a length of zero or less gives an empty string.
 */
package com.milavia.sdk.util;

import java.util.Random;

public class GBRandomString {


    /****
     * 产生一个随机的数字字符串
     * @param length 长度
     * @return 随机数字字符串
     */
    public static String getRandomString(int length) {
        String str = "1234567890";
        Random random = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int num = random.nextInt(str.length());
            buf.append(str.charAt(num));
        }
        return buf.toString();
    }
}
