package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's set-up (Facebook sign-in and app events are outside services
 * and are not rebuilt). Calls are written to the log under "Facebook".
 */
public class FacebookSdk {

    public static void setIsDebugEnabled(boolean enabled) {
        Log.i("Facebook", "debug=" + enabled);
    }

    public static void sdkInitialize(Context context) {
        Log.i("Facebook", "sdkInitialize");
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
