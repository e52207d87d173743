/*
 * Draws a draggable floating button and a row of menu-item buttons directly into the activity
 * window through WindowManager, and tracks open/closed state, edge docking and remind badges.
 * Dragging moves the button. A release close to the starting point counts as a click and toggles
 * the menu; any other release snaps the button to the nearer screen edge. While the menu is
 * closed, a timer later slides the button mostly off-screen with a blurred drawable, and any drag
 * or menu opening cancels the timer and restores the full drawable. The expected order of calls is
 * initUI, then addItems, then showFloatView. Items are created hidden, laid out beside the button
 * in showMenu, and open a web view when clicked.
 */
package com.milavia.sdk.ui.floating;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaButtonModel;
import com.milavia.sdk.ui.util.SeaCustomClickListener;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.ui.webview.WebViewTipsManager;
import com.milavia.sdk.util.GBSharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GBFloatMenu {

    private static GBFloatMenu mInstance;
    /**
     * When true, changeDrawable collapses the button immediately instead of after 3000 ms.
     */
    public boolean isInsideHidden = false;
    /**
     * The main button. It is created once and reused by every initUI, even after ResetUI detaches
     * it from the window.
     */
    RelativeLayout mRelativeLayout;
    Boolean _isSelfHalfHidden;
    private Activity mActivity;
    /**
     * Item views in the same order as mList, so index i matches mList.get(i) and the item's string
     * tag.
     */
    private List<RelativeLayout> items;
    private List<SeaButtonModel> mList;
    /**
     * The item whose key equals "feedback", ignoring case. It is clicked directly when a remind is
     * pending.
     */
    private RelativeLayout mFeedbackRelativeLayout;
    private int screenWidth;
    private boolean mIsMenuShow;
    /**
     * Makes initUI run its setup only once, until hideFloatViewLogout clears the flag.
     */
    private boolean isShowBtn;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams windowParams;
    // 1 = docked at the left edge, 2 = docked at the right edge
    private int mOrientation;
    /**
     * Pixels rather than dp: the value is added directly to widths already converted to px.
     */
    private int fabSpacing = 20;
    private int animateDuration = 2000;
    /**
     * Passed to the web view; a message(true) refreshes the badges.
     */
    private FunSDKListener gbsdkListener = new FunSDKListener(){
        @Override
        public void message(boolean isdis) {
            super.message(isdis);
            if (isdis){
                refleshRemind();
            }
        }
    };

    public static GBFloatMenu getInstance() {
        if (mInstance == null) {
            mInstance = new GBFloatMenu();
        }
        return mInstance;
    }

    void initUI(final Activity activity, int x, int y) {
        if (activity.isFinishing()) {
            return;
        }
        if (isShowBtn) {
            return;
        }
        isShowBtn = true;
        mActivity = activity;
        // The screen width in px, captured at init. It is the reference for edge snapping, docking
        // and collapsing.
        this.screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;

        // 初始化WindowManager对象， 用于添加、删除、更新 自定义View
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager == null) {
            return;
        }

        // FAB
        if (mRelativeLayout == null) {
            mRelativeLayout = new GBFloatButton(activity);
        }
        mRelativeLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.gb_float_btn));

        if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams();
        }
        // An application panel over the activity. NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches
        // outside the button and key focus pass on to the activity. LAYOUT_NO_LIMITS allows the
        // negative x that the collapsed position needs.
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.width = dip2px(mActivity, 40);
        windowParams.height = dip2px(mActivity, 40);
        // These values are used directly as px; showFloatView later overwrites them with converted
        // values.
        windowParams.x = x;
        windowParams.y = y;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.format = PixelFormat.TRANSLUCENT;

        mRelativeLayout.setVisibility(View.VISIBLE);

        // A null window token means the view is not attached yet, so a reused button is never
        // added twice.
        if (mRelativeLayout.getWindowToken() == null) {
            mWindowManager.addView(mRelativeLayout, windowParams);
        }
        setLocalOrientation(x);
        // The button is attached but hidden; showFloatView makes it visible only for a logged-in
        // user.
        mRelativeLayout.setVisibility(View.GONE);
        mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            int oldOffsetX;
            int oldOffsetY;
            // 0 between gestures, so the start offset is recaptured on the next touch; 1 once a
            // drag has moved the window.
            int tag = 0;// 悬浮球 所需成员变量
            float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (windowParams == null)
                    return false;

                final int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                int desX;
                int desY;


                // The raw screen X of the finger decides which half of the screen the button snaps
                // to.
                int x1 = (int) event.getRawX();

                if (tag == 0) {
                    oldOffsetX = windowParams.x; // 偏移量
                    oldOffsetY = windowParams.y; // 偏移量
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    // Taken with the menu open too, so the release that closes it arrives.
                    lastX = x;
                    lastY = y;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (mIsMenuShow) {
                        return false;
                    } else {
                        windowParams.x += (int) (x - lastX) / 3; // 减小偏移量,防止过度抖动
                        windowParams.y += (int) (y - lastY) / 3; // 减小偏移量,防止过度抖动
                        tag = 1;
                        mWindowManager.updateViewLayout(mRelativeLayout, windowParams);
                        // Any drag cancels a pending collapse and restores the full drawable.
                        removeHandler();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    tag = 0;
                    desX = windowParams.x;
                    desY = windowParams.y;
                    // 如果手指离开屏幕时，悬浮球与初始位置相差不大，则视为点击
                    if ((Math.abs(oldOffsetX - desX) <= 20) && (Math.abs(oldOffsetY - desY) <= 20)) {
                        onFloatViewClick();
                    } else {
                        if (mIsMenuShow) {
                            return false;
                        }
                        // With screenWidth 1080, a release at rawX 600 is past 540, so the button
                        // docks to the right edge at x = 1080 - width.
                        if (x1 <= screenWidth / 2) {
                            windowParams.x = 0;
                            mOrientation = 1;
                        } else {
                            windowParams.x = screenWidth - windowParams.width;
                            mOrientation = 2;
                        }
                        mWindowManager.updateViewLayout(mRelativeLayout, windowParams);
                        // Snapping restarts the collapse timer.
                        changeDrawable();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Uses the same midpoint rule as snapping, but tests the window's left x instead of the finger
     * position.
     */
    private void setLocalOrientation(int x) {
        if (x <= screenWidth / 2) {
            mOrientation = 1;
        } else {
            mOrientation = 2;
        }
    }

    /**
     * Any previous item views are first detached from the window. One hidden view is then built
     * per button, so items always matches list index for index. The starting x = (width + spacing)
     * * (i + 1) is replaced in showMenu.
     */
    void addItems(List<SeaButtonModel> list, Map<String, Drawable> drawableMap) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            removeItems();
        }
        mList = list;
        mFeedbackRelativeLayout = null;
        for (int i = 0; i < list.size(); i++) {
            SeaButtonModel model = list.get(i);
            // A key with no downloaded icon leaves the item with a null background.
            Drawable drawable = drawableMap.get(model.key);
            RelativeLayout fab = new GBFloatButton(mActivity);
            fab.setBackground(drawable);
            // The index is stored as a string; showWebView parses it back to find the item and its
            // model.
            fab.setTag(i + "");
            // This local shadows the field; this.windowParams.y copies the main button's y.
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            windowParams.width = dip2px(mActivity, 40);
            windowParams.height = dip2px(mActivity, 40);
            windowParams.gravity = Gravity.START | Gravity.TOP;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.x = (windowParams.width + fabSpacing) * (i + 1);
            windowParams.y = this.windowParams.y;

            fab.setOnClickListener(new SeaCustomClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    showWebView(v, model);
                }

                @Override
                protected void onFastClick(View v) {

                }
            });
            if (model.key.equalsIgnoreCase("feedback")) {
                mFeedbackRelativeLayout = fab;
            }
            if (fab.getWindowToken() == null) {
                mWindowManager.addView(fab, windowParams);
            }
            fab.setVisibility(View.GONE);
            items.add(fab);
        }
    }

    /**
     * The item is marked as seen before its content URL is loaded.
     */
    private void showWebView(View v, SeaButtonModel gbButtonModel) {
        onMenuItemClick(Integer.parseInt((String) v.getTag()));
        WebViewManager.getInstance().loadWithUrl(mActivity, gbButtonModel.contentUrl,gbsdkListener);
    }


    // 开启/关闭 菜单栏
    private void onFloatViewClick() {
        // When a remind is pending, the feedback item is clicked instead of opening the menu, and
        // the flag is cleared. If no feedback item exists, only an error is logged and the flag
        // stays set. Either way the collapse timer restarts.
        if (mIsMenuShow) {
            hideMenu(animateDuration);
        } else {
            if (GameModel.getInstance().isShowRemind){
               if (mFeedbackRelativeLayout!=null){
                   mFeedbackRelativeLayout.performClick();
                   GameModel.getInstance().isShowRemind = false;
               }else {
                   Log.e("feedback","key值不对了");
               }
                changeDrawable();
            }else {
                showMenu();
            }

        }
    }

    /**
     * The main button docks to its edge and the items line up beside it. For a left dock at
     * density 2 with spacing 20, itemWidth grows 100, 200, 300, which gives x = 100, 200, 300 px.
     * For a right dock, END gravity counts x from the right edge, so the first item sits 100 px
     * from the right, leaving a 20 px gap beside the 80 px button.
     */
    private void showMenu() {
        if (mIsMenuShow) {
            return;
        }
        if (mWindowManager == null || windowParams == null) return;
        mIsMenuShow = true;
        // 更新show的位置为边缘位置
        if (mOrientation == 1) {
            windowParams.x = 0;
        } else if (mOrientation == 2) {
            windowParams.x = screenWidth - windowParams.width;
        }

        if (mRelativeLayout != null && mRelativeLayout.getWindowToken() != null) {
            mWindowManager.updateViewLayout(mRelativeLayout, windowParams);
        }

        int itemWidth = 0;
        for (int i = 0; i < items.size(); i++) {

            // mList and items must have the same length; addItems builds both from the same list.
            final SeaButtonModel model = mList.get(i);
            final GBFloatButton item = (GBFloatButton) items.get(i);
            item.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) item.getLayoutParams();
            if (mOrientation == 2) {
                layoutParams.gravity = Gravity.END | Gravity.TOP;
            } else if (mOrientation == 1) {
                layoutParams.gravity = Gravity.START | Gravity.TOP;
            }
            layoutParams.width = dip2px(mActivity, 40);
            layoutParams.height = dip2px(mActivity, 40);
            itemWidth += dip2px(mActivity, 40) + fabSpacing;
            layoutParams.y = windowParams.y;
            if (mOrientation == 2) {
                layoutParams.x = itemWidth;
            } else {
                layoutParams.x = windowParams.x + itemWidth;
            }
            mWindowManager.updateViewLayout(item, layoutParams);
        }
        refleshRemind();
        removeHandler();
    }

    /**
     * With the menu open, the main button's badges are cleared (a pending remind still forces its
     * number on), and each new item gets a dot; the n < items.size() check guards a longer mList.
     * With the menu closed, the overall new state is recomputed and shown as the main button's
     * number badge.
     */
    private void refleshRemind(){
        if (mIsMenuShow){
            ((GBFloatButton) mRelativeLayout).remindInfo(false, false);
            for (int n = 0; n < mList.size(); n++) {
                if (n < items.size()) {
                    SeaButtonModel gbButtonModel = mList.get(n);
                    GBFloatButton item = (GBFloatButton) items.get(n);
                    if (gbButtonModel.isNew) {
                        item.remindInfo(true, false);
                    }
                }
            }
        }else {
            GameModel.getInstance().platformModel.checkHasNew();
            ((GBFloatButton) mRelativeLayout).remindInfo(GameModel.getInstance().platformModel.isNew, true);
        }
    }

    /**
     * Hides the items, moves the badges back to the main button, and schedules the collapse.
     */
    private void hideMenu(int delay) {
        if (!mIsMenuShow) {
            return;
        }
        mIsMenuShow = false;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setVisibility(View.GONE);
        }
        refleshRemind();
        changeDrawable();
    }

    /**
     * Clears the item's new flag, saves its time under its key, and hides its badges.
     */
    private void onMenuItemClick(int position) {
        GBFloatButton view = (GBFloatButton) items.get(position);
        SeaButtonModel buttonModel = mList.get(position);
        buttonModel.isNew = false;
        GBSharedPreferences.saveMenuTimeStamp(mActivity, buttonModel.key, buttonModel.time);
        view.remindInfo(false, false);
    }

    /**
     * Acts only while the button is on screen. The views stay attached to the window, so a later
     * showFloatView can reveal them again.
     */
    void hideFloatView() {
        if (mWindowManager == null) return;
        if (mRelativeLayout != null && mRelativeLayout.isShown()) {
            mRelativeLayout.setVisibility(View.GONE);
            hideMenu(0);
        }
    }

    /**
     * After this, showFloatView returns early because windowParams is null, and initUI can run its
     * full setup again.
     */
    void hideFloatViewLogout() {
        ResetUI();
        isShowBtn = false;
    }

    private void ResetUI() {
        removeItems();
        if (windowParams != null) {
            windowParams = null;
        }
        if (mRelativeLayout != null && mWindowManager != null) {
            mRelativeLayout.setVisibility(View.GONE);
            if (mRelativeLayout.getWindowToken() != null) {
                mWindowManager.removeViewImmediate(mRelativeLayout);
            }
        }
    }

    private void removeItems() {
        if (mWindowManager != null) {
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getWindowToken() != null) {
                        mWindowManager.removeViewImmediate(items.get(i));
                    }
                }
                items.clear();
            }
        }
    }

    /**
     * Closes the menu, recomputes the docking side, moves the button and schedules a collapse. 200
     * ms later the second overload reveals the button and reports the result.
     */
    void showFloatView(int x, int y, FunSDKListener gbSdkListener) {
        if (windowParams == null) return;
        hideMenu(0);
        setLocalOrientation(x);
        windowParams.x = x;
        windowParams.y = y;

        if (mWindowManager != null) {
            if (mRelativeLayout != null) {
                if (windowParams != null) {
                    mWindowManager.updateViewLayout(mRelativeLayout, windowParams);
                }
            }
        }
        changeDrawable();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFloatView(gbSdkListener);
            }
        }, 200);
    }

    /**
     * The button is made visible only for a logged-in user. message(true) is sent whenever no web
     * view is showing, even if the button stayed hidden. Otherwise the button is hidden and
     * message(false) is sent.
     */
    void showFloatView(FunSDKListener gbSdkListener) {
        if (mWindowManager != null && mRelativeLayout != null) {
            if (!mRelativeLayout.isShown() && GameModel.getInstance().isLogined) {
                mRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

        if (!WebViewManager.getInstance().isShowWebView && !WebViewTipsManager.isShowWebView) {
            gbSdkListener.message(true);
        }else {
            hideFloatView();
            gbSdkListener.message(false);
        }


    }

    /**
     * With the menu open, the full drawable is restored at once. With it closed, the button is
     * tucked after 3000 ms, or at once while isInsideHidden. A collapse still pending is cancelled
     * first, so only the latest one is posted and removeHandler cancels it.
     */
    private void changeDrawable(){
        int delay;
        if (isInsideHidden){
            delay = 0;
        }else {
            delay = 3000;
        }
        if (mIsMenuShow){
            mRelativeLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.gb_float_btn));
        }else {
            // The handler field is set by its initializer, so this branch runs and a fresh
            // collapse runnable replaces the cancelled one.
            if (handler !=null){
                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuPositionAndDrawable();
                            }
                        });
                    }
                };
            }
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * With a width of 80 px, a left dock gives x = -(80 / 3 * 2) = -52, leaving 28 px visible. A
     * right dock gives x = screenWidth - 26, leaving 26 px visible.
     */
    private void menuPositionAndDrawable(){
        if (mIsMenuShow){
            return;
        }
        if (windowParams == null) return;
        changeBlur();
        if (mOrientation == 1) {
            windowParams.x = -(windowParams.width / 3 * 2);
        } else if (mOrientation == 2) {
            windowParams.x = screenWidth - windowParams.width / 3;
        }
        if (mRelativeLayout != null && mRelativeLayout.getWindowToken() != null) {
            mWindowManager.updateViewLayout(mRelativeLayout, windowParams);
        }
    }

    private void changeBlur(){
        if (mIsMenuShow)return;
        mRelativeLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.gb_float_btn_blur));
    }

    /**
     * The most recently scheduled collapse; removeHandler cancels it.
     */
    private Runnable runnable;
    /**
     * Bound to the Looper of the thread that creates the menu, which is why the collapse hops to
     * the UI thread through runOnUiThread.
     */
    private Handler handler = new Handler();

    /**
     * Restores the full drawable and cancels any pending collapse.
     */
    private void removeHandler(){
        if (mRelativeLayout.getBackground()!=ContextCompat.getDrawable(mActivity, R.drawable.gb_float_btn)){
            mRelativeLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.gb_float_btn));
        }
        if (handler !=null && runnable!=null){
            handler.removeCallbacks(runnable);
        }
    }




    /**
     * Rounds to the nearest pixel for positive values: 3dp at density 2.75 gives 8.25 + 0.5 =
     * 8.75, truncated to 8.
     */
    static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
