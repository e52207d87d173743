package com.milavia.sdk.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.milavia.sdk.FunSDKListener;

import java.util.ArrayList;

/**
 * Run-time permission requests. A grant reaches the PermissionGrant with the request code; the
 * multi request's listener hears whether every permission was granted.
 */
public class GBPermissionUtils {

    public static final int CODE_WRITE_EXTERNAL_STORAGE = 2;
    public static final int CODE_MULTI_PERMISSION = 100;
    public static final int CODE_BLUEPAY = 102;

    private static FunSDKListener mMultiListener;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    public static void requestMultiPermissions(Activity activity, String[] permissions, PermissionGrant grant, FunSDKListener listener) {
        mMultiListener = listener;
        request(activity, CODE_MULTI_PERMISSION, permissions, grant);
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        if (requestCode == CODE_WRITE_EXTERNAL_STORAGE) {
            request(activity, requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, grant);
        }
    }

    public static void requestBluePayPermissions(Activity activity, PermissionGrant grant, DialogInterface.OnClickListener listener) {
        request(activity, CODE_BLUEPAY, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, grant);
    }

    /**
     * A result counts as granted when every permission in it was granted.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionGrant grant) {
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        finish(requestCode, granted, grant);
    }

    /**
     * Asks only for the permissions not granted yet; with none left the grant is called at once.
     */
    private static void request(Activity activity, int requestCode, String[] permissions, PermissionGrant grant) {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            finish(requestCode, true, grant);
            return;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /**
     * Calls the grant when granted; the multi request's listener hears the outcome either way.
     */
    private static void finish(int requestCode, boolean granted, PermissionGrant grant) {
        if (granted && grant != null) {
            grant.onPermissionGranted(requestCode);
        }
        if (requestCode == CODE_MULTI_PERMISSION && mMultiListener != null) {
            mMultiListener.message(granted);
            mMultiListener = null;
        }
    }
}
