/*
 * Click listener that forwards a click to onMultiClick only when 500 ms have passed since the last
 * accepted click on any instance, because the timestamp is static and shared.
 */
package com.milavia.sdk.util;

import android.view.View;

public abstract class GBOnMultiClickListener implements View.OnClickListener {

    /**
     * 两次点击按钮之间的点击间隔不能少于500毫秒
     */
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            // 超过500毫秒才执行点击
            lastClickTime = curClickTime;
            onMultiClick(v);
        }
    }

    public abstract void onMultiClick(View v);
}
