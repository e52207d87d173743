package com.milavia.sdk.util.log;

import android.util.Log;

/**
 * SDK log. Nothing is written until init(true, tag) switches it on; then each line goes to
 * android.util.Log under the tag given to init, prefixed with the caller's tag.
 */
public class GBLog {

    private static boolean mIsLog;
    private static String mTag = "FunSDK";

    public static void init(boolean isLog, String tag) {
        mIsLog = isLog;
        mTag = tag;
    }

    public static void i(String tag, String msg) {
        if (mIsLog) {
            Log.i(mTag, tag + " " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mIsLog) {
            Log.d(mTag, tag + " " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mIsLog) {
            Log.e(mTag, tag + " " + msg);
        }
    }
}
