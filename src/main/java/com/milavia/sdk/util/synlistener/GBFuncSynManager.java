package com.milavia.sdk.util.synlistener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets one screen tell the other open screens to close (or, for 100, the login chooser to open the
 * account login). Listeners may unregister themselves while they are being told.
 */
public class GBFuncSynManager {

    private static GBFuncSynManager mInstance;
    private final CopyOnWriteArrayList<GBFuncSynListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized GBFuncSynManager getInstance() {
        if (mInstance == null) {
            mInstance = new GBFuncSynManager();
        }
        return mInstance;
    }

    public void registerDataSynListener(GBFuncSynListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterDataSynListener(GBFuncSynListener listener) {
        mListeners.remove(listener);
    }

    public void removeView(int what) {
        for (GBFuncSynListener listener : mListeners) {
            listener.removeView(what);
        }
    }

    public interface GBFuncSynListener {
        void removeView(int what);
    }
}
