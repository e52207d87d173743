package com.milavia.sdk.ui.util;

import android.view.View;

/**
 * A click that comes within MIN_CLICK_DELAY_TIME of the previous one goes to onFastClick, any
 * other to onSingleClick.
 */
public abstract class SeaCustomClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private long mLastClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - mLastClickTime > MIN_CLICK_DELAY_TIME) {
            onSingleClick(v);
        } else {
            onFastClick(v);
        }
        mLastClickTime = now;
    }

    protected abstract void onSingleClick(View v);

    protected abstract void onFastClick(View v);
}
