package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x JavaScript bridge. There is no game script here to run the code, so
 * each string handed to the script is written to the log under the tag "Cocos2dxJS".
 */
public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJS";

    public static int evalString(String js) {
        Log.i(TAG, js);
        return 0;
    }
}
