/*
 * Runs a task on the main thread after a delay, whichever thread schedules it.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.os.Handler;
import android.os.Looper;

public class TaskExecutor {

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
