/*
 * Hides the soft keyboard when a registered view is touched, and scrolls a root view so a target
 * view sits above the keyboard. initKeyboardEvent stores its view in the static mView.
 * autoScrollView compares the covered height against mView's height, so initKeyboardEvent has to
 * run first. The scroll offset is per-instance state that builds up while the keyboard stays open.
 */
package com.milavia.sdk.util.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class GBKeyBoardHandle {

    private static View mView;
    private int scrollToPosition = 0;

    public static void initKeyboardEvent(final Activity context, View view) {
        mView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (context.getCurrentFocus() != null && context.getCurrentFocus().getWindowToken() != null) {
                        GBKeyBoardHandle.hidenKeyboard(context);
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * 隐藏键盘
     */
    public static void hidenKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED; with no
        // focused view nothing happens.
        if (context.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void autoScrollView(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                // The covered height is the root height minus the bottom of the visible frame. For
                // example, 2000 - 1200 = 800 px are hidden by the keyboard.
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                /**
                 * rootInvisibleHeight  > 150，说明键盘是弹出状态
                 * 键盘高度超过屏幕底部的时候，才是正常输入状态
                 */
                if (rootInvisibleHeight > 150 && rootInvisibleHeight < mView.getHeight()) {
                    int[] location = new int[2];
                    scrollToView.getLocationInWindow(location);
                    //srollViewToPosition 需要对齐到键盘的最左上角的位置，键盘的高度+输入框的高度
                    int srollViewToPosition = (location[1] + scrollToView.getHeight()) - (rect.bottom);
                    // The shift adds 10 px of margin and accumulates on every layout pass while
                    // the keyboard is open. A negative shift, for a target already above the
                    // keyboard, reduces the offset.
                    scrollToPosition += srollViewToPosition + 10;
                } else {
                    //键盘隐藏状态
                    scrollToPosition = 0;
                }
                root.scrollTo(0, scrollToPosition);
            }
        });
    }
}
