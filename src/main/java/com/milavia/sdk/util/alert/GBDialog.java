/*
 * Shows modal alert dialogs built from the caller's texts and reports which button was pressed to
 * a FunSDKListener through message(int). The two shorter dialog overloads pass null for the
 * buttons they lack to the seven-argument version, where a null negative or neutral label leaves
 * that button out. The overload with a boolean keeps its dialog open after the positive button is
 * tapped. dialogExit differs from the rest by letting the back key close the dialog.
 */
package com.milavia.sdk.util.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.milavia.sdk.FunSDKListener;

public class GBDialog {

    public static void dialog(Context currentActivity, String title, String message, String positiveButton, FunSDKListener listener) {
        dialog(currentActivity, title, message, positiveButton, null, null, listener);
    }

    public static void dialog(Context currentActivity, String title, String message, String positiveButton, String negativeButton, FunSDKListener listener) {
        dialog(currentActivity, title, message, positiveButton, negativeButton, null, listener);
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its buttons. Each click
     * passes the Android button constant to the listener: BUTTON_POSITIVE is -1, BUTTON_NEGATIVE
     * is -2 and BUTTON_NEUTRAL is -3.
     */
    public static void dialog(Context currentActivity, String title, String message, String positiveButton, String negativeButton, String neutralButton, FunSDKListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.message(which);
            }
        });
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.message(which);
                }
            });
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.message(which);
                }
            });
        }
        builder.show();
    }

    /**
     * Each tap on the positive button calls listener.message(BUTTON_POSITIVE) while the dialog
     * stays showing. It is not cancelable, so the back key does not close it either.
     */
    public static void dialog(Context currentActivity, String title, String message, String positiveButton, boolean dismiss, final FunSDKListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // An empty listener is still passed so that the positive button gets created; its real
        // handler is attached in onShow.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // getButton returns the button only once the dialog exists on screen, so the replacement
        // handler is set here rather than before show().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Replace the default click handling so the dialog stays open after the button is pressed
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.message(AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });
        dialog.show();

    }

    /**
     * The dialog is cancelable, so the back key closes it without calling the listener, because no
     * cancel listener is set. Button clicks are reported as in the seven-argument dialog.
     */
    public static void dialogExit(Context currentActivity, String title, String message, String positiveButton, String negativeButton, FunSDKListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.message(which);
            }
        });
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.message(which);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
