package com.umeng.analytics;

import android.util.Log;

/** Stand-in for Umeng's page statistics: records the collection mode in the log under "Umeng". */
public class MobclickAgent {

    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i("Umeng", "pageCollectionMode=" + mode);
    }
}
