/*
 * JavaScript-callable handlers for the in-game floating menu pages: image upload, logout, the
 * pay-page preference, saving a changed password and refreshing user info. For an image upload,
 * uploadImage saves its arguments in static fields and requests storage permission. The grant
 * listener then runs localImageUpload, which builds the signed upload parameters and opens an
 * image picker for a result. uploadCallback and uploadParamMap are public so the activity-result
 * side can use them. While uploadCallback is non-null, any new upload is ignored, so whoever
 * finishes an upload has to set it back to null.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.log.GBLog;
import com.milavia.sdk.util.permissions.GBPermissionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GBFloat {

    /**
     * Key under which the page's info string is put into the upload parameters before signing.
     */
    public static final String UPLOAD_IMAGE_INFO = "info";
    /**
     * Callback of the upload in progress; non-null blocks further uploads.
     */
    public static JsCallback uploadCallback;
    /**
     * Signed parameters of the upload in progress, including the "signature" entry.
     */
    public static Map<String, String> uploadParamMap;
    private static JsCallback mJSCallback;
    private static String mInfo;
    private static WebView mWebView;
    /**
     * Continues the saved upload once external storage write permission is granted; other request
     * codes are ignored.
     */
    private static GBPermissionUtils.PermissionGrant mPermissionGrant = new GBPermissionUtils.PermissionGrant() {

        @Override
        public void onPermissionGranted(int requestCode) {
            // 写外部存储权限请求码
            if (requestCode == GBPermissionUtils.CODE_WRITE_EXTERNAL_STORAGE) {
                Log.i("FortumoActivity", "CODE_WRITE_EXTERNAL_STORAGE grant");
                localImageUpload(mWebView, mInfo, mJSCallback);
            }
        }
    };

    /**
     * 本地上传图片
     *
     * @param info
     * @param webviewCallbackFn 回调
     */
    public static void uploadImage(WebView view, String info, JsCallback webviewCallbackFn) {
        // Saved for the grant listener, because the permission result arrives later and on a
        // separate call path.
        mWebView = view;
        mInfo = info;
        mJSCallback = webviewCallbackFn;
        GBPermissionUtils.requestPermission((Activity) view.getContext(),
                GBPermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, mPermissionGrant);
    }


    //登出时候调用
    public static void afterLogout(WebView view) {
        // The WebView, user info view and login view are removed first, even when no inner logout
        // listener is registered.
        WebViewManager.getInstance().closeWebView();
        SeaLoginManager.getInstance().removeUserInfoView();
        SeaLoginManager.getInstance().removeLoginView();
        if (SeaLoginManager.getInstance().innerLogoutOrCookieExpireListener != null) {
            SeaLoginManager.getInstance().logout((Activity) view.getContext(), new FunSDKListener() {
                @Override
                public void logout(boolean success) {
                    super.logout(success);
                    SeaLoginManager.getInstance().innerLogoutOrCookieExpireListener.logout(true);
                    // Marks the game logged out only after logout reports back and the inner
                    // listener has been told true.
                    GameModel.getInstance().isLogined = false;
                }
            });

        }
    }

    public static void setHidePayPage(WebView view, boolean bChecked) {
        // Only false is saved; true leaves the stored preference as it was.
        if (!bChecked) {
            GBSharedPreferences.saveHiddenPay(view.getContext(), bChecked);
        }
    }

    public static void psdchange(WebView view, String pssward) {
        GBLog.e("pssward", "psdchange");
        // A null or empty password is ignored; otherwise it is saved with the current user's name.
        if (pssward != null && pssward.length() > 0) {
            saveUserNamePsd(view.getContext(), GameModel.getInstance().userModel.userName, pssward);
        }
    }

    private static void saveUserNamePsd(Context context, String name, String psd) {
        HashMap<String, String> map = new HashMap<>();
        // The keys "_name" and "_psd" are passed alongside the map so GBSharedPreferences knows
        // which entries hold the name and the password.
        String usernameField = "_name";
        map.put(usernameField, name);
        String pwdField = "_psd";
        map.put(pwdField, psd);
        GBSharedPreferences.safeNamePsd(context, map, usernameField, pwdField);
    }

    /**
     * 图片上传 GB_WEBVIEW_UPLOAD_REQUESTCODE
     *
     * @param info
     * @param webCallback
     */
    private static void localImageUpload(WebView view, String info, JsCallback webCallback) {
        // An upload whose callback is still set blocks this one; the new webCallback is dropped
        // and never called.
        if (uploadCallback != null) {
            return;
        }
        uploadCallback = webCallback;
        Map<String, String> params = new HashMap<>();
        params.put(UPLOAD_IMAGE_INFO, info);
        uploadParamMap = URLConnectionHelper.fillParamMap(params);
        // The signature is computed before it is added, so it covers every parameter except
        // itself.
        String signStr = URLConnectionHelper.makeSign(uploadParamMap);
        uploadParamMap.put("signature", signStr);
        // Photos go to a "TestApp" folder under the public Pictures directory, which is created
        // when missing.
        File externalDirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File fileDir = new File(externalDirs, "TestApp");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The file is named from the current time in milliseconds, for example IMG_123456.png for
        // 123456.
        SeaConstant.picUri = Uri.fromFile(new File(fileDir
                + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".png"));

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("capture", true);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, SeaConstant.picUri);
        // Asks for any openable image through ACTION_GET_CONTENT; the choice comes back to the
        // activity under GB_WEBVIEW_UPLOAD_REQUESTCODE.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.putExtra("file", true);
        pickIntent.setType("image/*");

        ((Activity) view.getContext()).startActivityForResult(pickIntent, SeaConstant.GB_WEBVIEW_UPLOAD_REQUESTCODE);
    }

    //获取用户信息
    public static void simulatedLogin(WebView view) {
        // Asks the login manager to load user info for the WebView's context.
        SeaLoginManager.getInstance().userInfo(view.getContext());
    }

}
