/*
 * Shows a short-duration Toast with the given text in the given context.
 */
package com.milavia.sdk.util.alert;

import android.content.Context;
import android.widget.Toast;

public class GBToast {
    public static void showToast(Context mContext, String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

}
