package com.milavia.sdk.util.log;

import android.util.Log;

/**
 * SDK log. Nothing is written until init(true, tag) switches it on; then each line goes to
 * android.util.Log under the tag given to init, prefixed with the caller's tag.
 */
public class GBLog {

    private static boolean sIsLog;
    private static String sTag = "FunSDK";

    public static void init(boolean isLog, String tag) {
        sIsLog = isLog;
        sTag = tag;
    }

    public static void i(String tag, String msg) {
        if (sIsLog) {
            Log.i(sTag, tag + " " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sIsLog) {
            Log.d(sTag, tag + " " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sIsLog) {
            Log.e(sTag, tag + " " + msg);
        }
    }
}
