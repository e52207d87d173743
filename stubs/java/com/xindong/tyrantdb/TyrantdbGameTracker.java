/*
 * Unlike TapDB's tracker, nothing is sent or stored. Each call only writes to the log, and most
 * arguments are ignored.
 */
package com.xindong.tyrantdb;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the TapDB game tracker: each call is written to the log under "TapDB". */
public class TyrantdbGameTracker {

    private static final String TAG = "TapDB";

    public enum TGTUserType { TGTTypeRegistered }

    public enum TGTUserSex { TGTSexUnknown }

    public static void init(Activity activity, String appId, String channel, String version, boolean requestPermission) {
        Log.i(TAG, "init appId=" + appId + " channel=" + channel);
    }

    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
        Log.i(TAG, "setUser " + userId + " " + type);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
    }
}
