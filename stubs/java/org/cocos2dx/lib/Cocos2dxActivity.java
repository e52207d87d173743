package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's activity. The engine itself (renderer, GL thread, game
 * script) is not rebuilt: this keeps the live activity for getContext() and runs "GL thread"
 * tasks on the main looper.
 */
public class Cocos2dxActivity extends Activity {

    private static Activity sContext;

    public static Activity getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
