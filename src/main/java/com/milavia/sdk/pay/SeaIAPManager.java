/*
 * Opens a web pay page for one product and reports the outcome to the caller's FunSDKListener. A
 * public buy stores the activity, listener and loading flag, and the private buy builds the page
 * URL from the user and server state in GameModel, loads it through WebViewManager and then sets
 * isBuying. The purchase ends through either userCancelResult, reached from the web view's
 * callback, or buyResult. Each of these reports once, clears the listener and resets isBuying, and
 * only then can a new purchase start.
 */
package com.milavia.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.tracker.SeaTrackerManager;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.ui.webview.jsjava.GBCharge;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;
import java.util.Map;

public class SeaIAPManager {
    private static String TAG = "SeaIAPManager";

    /**
     * Activity from the latest accepted buy call, used for the loading dialog, the preference
     * lookup and the web view.
     */
    private Activity mContext;
    /**
     * Listener of the open purchase; it is cleared after its single purchase report, so a later
     * cancel or result cannot report twice.
     */
    private FunSDKListener mGBsdkListener;
    private static SeaIAPManager mInstance;
    private boolean mIsShowLoading = true;
    /**
     * True from a loaded pay page until userCancelResult or buyResult runs, and blocks new
     * purchases in between.
     */
    private boolean isBuying;

    public static synchronized SeaIAPManager getInstance() {
        if (mInstance == null)
            mInstance = new SeaIAPManager();
        return mInstance;
    }

    public void buy(Activity angivity, String productId, String callback,
            Map<String, String> paramsMap, FunSDKListener listener) {
        buy(angivity, productId, callback, paramsMap, true, listener);
    }

    public void buy(Activity angivity, String productId, String callback,
            Map<String, String> paramsMap, boolean isShowLoading, FunSDKListener listener) {
        // A call made while a purchase is open starts nothing and keeps the open purchase's
        // activity and listener.
        if (isBuying)
            return;
        this.mIsShowLoading = isShowLoading;
        mContext = angivity;
        mGBsdkListener = listener;
        buy(productId, callback, paramsMap);
    }

    private void buy(String productId, String callback, Map<String, String> paramsMap) {
        if (isBuying)
            return;

        // Caller entries go in first, so the fixed keys put below override them: a paramsMap of
        // {quantity=5} still sends quantity=1.
        Map<String, String> params = new HashMap<>();
        if (paramsMap != null) {
            params.putAll(paramsMap);
        }
        // Returns before isBuying is set and without calling the listener, so a missing user or
        // serverId gives the caller no purchase report at all.
        if (GameModel.getInstance().userModel == null) {
            GBLog.i("SeaSDK", "用户信息为空了");
            return;
        }
        params.put("uid", GameModel.getInstance().userModel.uid);
        if (GameModel.getInstance().serverId == null) {
            Log.e("SeaSDK",
                    "serverId is null,区服id为空，请先调用\"SeaSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
            if (GameModel.getInstance().isLog || GameModel.getInstance().isDebug) {
                GBToast.showToast(mContext,
                        "serverId is null,区服id为空，请先调用\"SeaSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
            }
            return;
        }
        params.put("serverId", GameModel.getInstance().serverId);
        params.put("productId", productId);
        params.put("quantity", "1");
        params.put("callback", callback);
        String urlParam = URLConnectionHelper.makeUrlParam(params);
        String url = HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_PAY_PAGE);
        String allUrl = URLConnectionHelper.url(url, urlParam);

        // The wait dialog shows only when the config hides the pay page, loading was requested,
        // isQLUser() is false and the stored hidden-pay flag is set.
        if (GameModel.getInstance().configModel.hidePayPage && mIsShowLoading) {
            if (!GameModel.getInstance().userModel.isQLUser()) {
                if (GBSharedPreferences.getHiddenPay(mContext.getBaseContext())) {
                    GBDialogLoading.showWaitDialog(mContext);
                }
            }
        }

        // The web view's message callback is treated as a cancel and routed to userCancelResult.
        WebViewManager.getInstance().loadWithUrl(mContext, allUrl, "GBSDK",
                GBCharge.class, new FunSDKListener() {
                    @Override
                    public void message(boolean isCancel) {
                        super.message(isCancel);
                        userCancelResult();
                    }
                });

        SeaTrackerManager.getInstance().trackIAPClick(productId);
        // Set only after the page load call, so the early returns above leave the manager free for
        // another attempt.
        isBuying = true;
    }

    private void buy(String productId, String callback) {
        buy(productId, callback, null);
    }

    private void userCancelResult() {
        if (mGBsdkListener != null) {
            mGBsdkListener.purchase(false, "Cancel");
            mGBsdkListener = null;
        }
        // Closes the dialog only under the same config and loading flags that could have opened
        // it.
        if (GameModel.getInstance().configModel.hidePayPage && mIsShowLoading) {
            GBDialogLoading.closeDialog();
        }
        isBuying = false;
    }

    /**
     * Ends a purchase with the given outcome; unlike the cancel path, it closes the dialog
     * whenever the pay page is hidden, whatever mIsShowLoading is.
     */
    public void buyResult(boolean isSuccess, String msg) {
        if (mGBsdkListener != null) {
            mGBsdkListener.purchase(isSuccess, msg);
            mGBsdkListener = null;
        }
        if (GameModel.getInstance().configModel.hidePayPage) {
            GBDialogLoading.closeDialog();
        }
        isBuying = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode =" + requestCode);
        Log.d(TAG, "data =" + data);

        switch (requestCode) {
            case 18:

                break;
        }
    }

}
