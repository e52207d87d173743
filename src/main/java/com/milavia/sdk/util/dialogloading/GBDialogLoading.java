/*
 * Shows a centred, wrap-content loading dialog whose image spins with a rotate animation loaded
 * from resources. The three-argument showWaitDialog returns its dialog for the caller to close
 * with closeDialog(Dialog). The one-argument version stores its dialog in the static finalDialog,
 * keeps the navigation bar hidden and dismisses the dialog after 10 seconds. closeDialog() closes
 * the dialog held in finalDialog. Every show path casts the context to Activity and stores it in
 * the static activity field, so passing a non-Activity context throws ClassCastException.
 */
package com.milavia.sdk.util.dialogloading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.R;

public class GBDialogLoading {

    /**
     * Holds the dialog from the most recent one-argument showWaitDialog. It is cleared by
     * closeDialog() and by the replacing overload, but not by the 10-second timer.
     */
    public static Dialog finalDialog;
    public static Activity activity;

    public static Dialog showWaitDialog(Context context, boolean isTranslucent, boolean cancelable) {
        activity = (Activity) (context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.gb_dialog_loading, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.gb_dialog_view);// 加载布局
        // 布局中的ImageView
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.gb_dialog_img);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.gb_dialog_rotate_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, isTranslucent ? R.style.GBTransDialogStyle : R.style.GBWhiteDialogStyle);
        loadingDialog.setContentView(layout);// 设置布局
        loadingDialog.setCancelable(cancelable);// 是否可以按“返回键”消失 false：屏蔽返回键
        loadingDialog.setCanceledOnTouchOutside(false);// 点击加载框以外的区域

        Window win = loadingDialog.getWindow();
        LayoutParams lp = win.getAttributes();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        win.setGravity(Gravity.CENTER);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.GBPopWindowAnimStyle);  // 添加动画
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(Dialog mDialogWaiting) {
        // A null or already hidden dialog is ignored, so calling this twice is harmless.
        if ((mDialogWaiting != null) && mDialogWaiting.isShowing()) {
            mDialogWaiting.dismiss();
        }
    }

    public static void showWaitDialog(Context context) {
        activity = (Activity) (context);
        // A finishing Activity can no longer host a new dialog window, so nothing is shown.
        if (activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.gb_dialog_loading, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.gb_dialog_view);// 加载布局
        // 布局中的ImageView
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.gb_dialog_img);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.gb_dialog_rotate_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.GBTransDialogStyle);

        final View decorView = activity.getWindow().getDecorView();
        // Whenever the system bars reappear on the Activity, the navigation bar is hidden again in
        // sticky immersive mode.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });

        // 隐藏底部虚拟按键
        int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        loadingDialog.getWindow().getDecorView().setSystemUiVisibility(option);
        // The dialog has its own window, so the same re-hiding is applied to the dialog's decor
        // view.
        loadingDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                loadingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });

        loadingDialog.setContentView(layout);// 设置布局
        loadingDialog.setCancelable(true);// 是否可以按“返回键”消失 false：屏蔽返回键
        loadingDialog.setCanceledOnTouchOutside(false);// 点击加载框以外的区域

        Window win = loadingDialog.getWindow();
        LayoutParams lp = win.getAttributes();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        win.setGravity(Gravity.CENTER);
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.GBPopWindowAnimStyle);  // 添加动画
        loadingDialog.show();
        // Any earlier reference is overwritten without being dismissed here;
        // showWaitDialog(Context, long) is the path that dismisses the old dialog first.
        finalDialog = loadingDialog;
        // 10秒后自动关闭
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer closes this exact dialog, so a newer dialog shown meanwhile stays up.
                // finalDialog keeps pointing at the dismissed dialog until closeDialog() or the
                // replacing overload runs; closeDialog() skips it because it is no longer showing.
                closeDialogInner(loadingDialog);
            }
        }, 10000);
    }

    /**
     * 关闭当前 loading 后重新显示
     *
     * @param context
     * @param showLoadTime
     */
    public static void showWaitDialog(Context context, long showLoadTime) {
        activity = (Activity) (context);
        if (activity.isFinishing()) {
            return;
        }
        // The zero delay defers the swap to the next pass of the message loop instead of doing it
        // inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // dismiss runs here without an isShowing check, and the reference is cleared so
                // that the new dialog can take its place.
                if (finalDialog != null) {
                    finalDialog.dismiss();
                    finalDialog = null;
                }
                showWaitDialog(context);
            }
        }, 0);
    }

    public static void closeDialog() {
        // finalDialog is cleared only when it is still showing. A dialog already closed by the
        // timer stays referenced after this call.
        if ((finalDialog != null) && finalDialog.isShowing()) {
            finalDialog.dismiss();
            finalDialog = null;
        }
    }

    private static void closeDialogInner(Dialog mDialogWaiting) {
        if ((mDialogWaiting != null) && mDialogWaiting.isShowing()) {
            mDialogWaiting.dismiss();
        }
    }
}
