/*
 * Bridges JavaScript calls from the payment web page to native payment, tracking and login code;
 * every public method takes the calling WebView first. The BluePay path runs callBluePay, then on
 * API 23 and up a permission request whose grant reaches mPermissionGrant, then callBluePayGrant,
 * Client.init and buyWithBluePay. The init result and the payment result are both handed back to
 * the page through JsCallback via TaskExecutor. The pending request lives in the static fields
 * mWebView, mJson, mJsCallback and isRequestBluePay. callBluePay, the grant listener and
 * permissionGrant all share these, and the host activity has to forward its permission results to
 * permissionGrant.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.bluepay.interfaceClass.BlueInitCallback;
import com.bluepay.pay.BlueMessage;
import com.bluepay.pay.BluePay;
import com.bluepay.pay.Client;
import com.bluepay.pay.ClientHelper;
import com.bluepay.pay.IPayCallback;
import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaBluePayModel;
import com.milavia.sdk.pay.SeaGoogleIAPManager;
import com.milavia.sdk.pay.SeaIAPManager;
import com.milavia.sdk.tracker.SeaTrackerManager;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.log.GBLog;
import com.milavia.sdk.util.permissions.GBPermissionUtils;

public class GBCharge {

    private static String TAG = "GBCharge";
    /**
     * mJsCallback, mJson and mWebView hold the BluePay request waiting on the permission grant;
     * they are set only by callBluePay.
     */
    private static JsCallback mJsCallback;
    private static String mJson;
    private static WebView mWebView;
    /**
     * True from callBluePay until permissionGrant runs; the grant listener resumes a payment only
     * while it is set.
     */
    private static boolean isRequestBluePay;
    //充值结果
    private static String topupResult;
    /**
     * Resumes the saved BluePay request once the phone and SMS permissions come back granted;
     * grants for other request codes are ignored.
     */
    private static GBPermissionUtils.PermissionGrant mPermissionGrant = new GBPermissionUtils.PermissionGrant() {

        @Override
        public void onPermissionGranted(int requestCode) {
            // 短信/电话状态权限请求码
            if (requestCode == GBPermissionUtils.CODE_BLUEPAY) {
                Log.i("pay permssion", "sms phone state grant");
                // Guards against a grant that arrives with no request pending, such as one after
                // permissionGrant has already cleared the flag.
                if (null != mWebView && null != mJson && null != mJsCallback && isRequestBluePay) {
                    callBluePayGrant(mWebView, mJson, mJsCallback);
                }
            }
        }
    };

    /**
     * google 支付
     *
     * @param webView   当前的webview对象
     * @param productID 商品id
     * @param price     商品总价
     * @param info      其他支付信息
     */
    public static void GoogleWallet(WebView webView, String productID, String price, String info) {
        SeaGoogleIAPManager.getInstance().buy(webView, productID, price, info);
    }

    /**
     * bluePay sdk 支付
     */
    public static void callBluePay(WebView view, String json, JsCallback jsCallback) {
        // Below API 23 (M) permissions are granted at install time, so the payment starts at once
        // and no request state is saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callBluePayGrant(view, json, jsCallback);
            return;
        }
        // Saved so the grant listener can start the same payment after the user answers the
        // permission dialog.
        mWebView = view;
        mJson = json;
        mJsCallback = jsCallback;
        isRequestBluePay = true;
        // The view's context must be an Activity; the dialog's click listener does nothing.
        GBPermissionUtils.requestBluePayPermissions((Activity) view.getContext(), mPermissionGrant, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public static void callBluePayGrant(final WebView view, final String json, final JsCallback jsCallback) {
        // A null or empty json returns without initialising BluePay or calling jsCallback.
        if (!(null == json || json.equals(""))) {
            Client.init((Activity) view.getContext(), new BlueInitCallback() {
                @Override
                public void initComplete(final String loginResult, final String resultDesc) {
                    // The page first receives the init code and description; the purchase starts
                    // only when loginResult is exactly "200".
                    TaskExecutor.scheduleTaskOnUiThread(50L, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                jsCallback.apply(Integer.parseInt(loginResult), resultDesc);
                            } catch (JsCallback.JsCallbackException e) {
                                e.printStackTrace();
                            }
                            if (loginResult.equals("200")) {
                                buyWithBluePay(view, json, jsCallback);
                            }
                        }
                    });
                }

            });
        }
    }


    /**
     * BluePay sdk支付模块
     *
     * @param json     根据json内容进行相关支付
     * @param jsCallback 回调函数
     */
    public static void buyWithBluePay(final WebView view, final String json, final JsCallback jsCallback) {
        GBLog.i("json = ", json);
        // SeaBluePayModel parses json into the method, ids, price and card fields used by the
        // switch below.
        final SeaBluePayModel payModel = new SeaBluePayModel(json);
        BluePay bluePay = BluePay.getInstance();
        IPayCallback payCallback = new IPayCallback() {

            @Override
            public void onFinished(BlueMessage message) {
                // Maps the BluePay code to a title: 200 gives "Success", 201 the remaining-steps
                // text, 603 "User cancel", and any other code, such as 500, gives "Fail".
                String finalTitle = "Fail";
                if (message.getCode() == 200) {
                    finalTitle = "Success";

                } else if (message.getCode() == 201) {
                    finalTitle = "Request success, but need to complete the remaining steps.";

                } else if (message.getCode() == 603) {
                    finalTitle = "User cancel";
                }
                final String parentTitle = finalTitle;
                TaskExecutor.scheduleTaskOnUiThread(50L, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The page gets the raw BluePay code together with the mapped title.
                            jsCallback.apply(message.getCode(), parentTitle);
                        } catch (JsCallback.JsCallbackException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public String onPrepared() {
                // BluePay asks for a transaction id before paying; a fresh one comes from
                // ClientHelper.generateTid.
                return ClientHelper.generateTid();
            }

        };

        // Selects the BluePay call by the model's method string; a method not listed here starts
        // no payment and never calls jsCallback.
        switch (payModel.method) {
            case "payBySMS":
                bluePay.payBySMS((Activity) view.getContext(), payModel.transactionId,
                        payModel.currency, payModel.price, 0, payModel.propsName,
                        true, payCallback);
                break;
            case "payBySMSV2":
                bluePay.payBySMSV2((Activity) view.getContext(), payModel.transactionId,
                        payModel.currency, payModel.price, 0,
                        payModel.propsName, "", true, payCallback);
                break;
            case "payByCashcard":
                // The card entry screen follows the game's orientation from GameModel, so this is
                // set before payByCashcard.
                BluePay.setLandscape(GameModel.getInstance().isLandscape());
                bluePay.payByCashcard((Activity) view.getContext(), payModel.customId, payModel.transactionId,
                        payModel.propsName, payModel.publisher, payModel.cardNo, payModel.serialNo, payCallback);
                break;
            case "payByWallet":
                bluePay.payByWallet((Activity) view.getContext(), payModel.customId, payModel.transactionId,
                        payModel.currency, payModel.price, payModel.propsName, payModel.publisher, payModel.scheme,
                        true, payCallback);
                break;
            case "payByBank":
                bluePay.payByBank((Activity) view.getContext(), payModel.transactionId,
                        payModel.currency, payModel.price, payModel.propsName, payModel.publisher, true,
                        payCallback);
                break;
        }
    }

    /**
     * Stores the page's result JSON in topupResult and logs it.
     */
    public static void setTopupResult(WebView view, String json) {
        topupResult = json;
        GBLog.i(TAG, "setTopupResult = " + topupResult);
    }

    /**
     * Does the same as setTopupResult: overwrites topupResult with json and logs it.
     */
    public static void pruchaseResult(WebView view, String json) {
        topupResult = json;
        GBLog.i(TAG, "setTopupResult = " + topupResult);
    }

    /**
     * 微信的充值
     *
     * @param view
     * @param json
     * @param wxCallbackFn
     */
    public static void wxPay(WebView view, String json, String wxCallbackFn) {
        // Only logs the arguments; no payment is started.
        GBLog.i(TAG, "jsonString = " + json);
        GBLog.i(TAG, "callback = " + wxCallbackFn);
    }

    //关闭WebView窗口
    public static void closeWindow(WebView view) {
        GBLog.i(TAG, "关闭WebView窗口");
        WebViewManager.getInstance().closeWebView();
    }

    public static void setHidePayPage(WebView view, boolean bChecked) {
        // Only a false value is written; passing true leaves the saved preference unchanged.
        if (!bChecked) {
            GBSharedPreferences.saveHiddenPay(view.getContext(), bChecked);
        }
    }

    public static boolean isHidePayPage(WebView view) {
        // Reads the flag from the game's config model; the view argument is not used.
        return GameModel.getInstance().configModel.hidePayPage;
    }

    //iap统计功能
    public static void onChargeRequest(WebView view, String orderId, String productId, String amount, String currencyType, String virtualCurrencyAmount, String payment) {
        // Passes the order details straight to the tracker as an IAP request event.
        SeaTrackerManager.getInstance().trackIAPRequest(orderId, productId, amount, currencyType, virtualCurrencyAmount, payment);

    }

    //iap统计功能 //成功
    public static void onChargeSuccess(WebView view, String oid) {
        // Records success with the tracker first, then reports a successful purchase to
        // SeaIAPManager.
        SeaTrackerManager.getInstance().trackIAPSuccess(oid);
        SeaIAPManager.getInstance().buyResult(true, "purchase success");
    }

    //iap统计功能 //失败
    public static void onChargeFailed(WebView view, String oid, String err) {
        SeaTrackerManager.getInstance().trackIAPFailed(oid, err);
        // The page's error text is used both as the tracker's failure reason and as the message
        // given to SeaIAPManager.
        SeaIAPManager.getInstance().buyResult(false, err);
    }


    /**
     * Called by the host activity with its permission results; they reach GBPermissionUtils only
     * while a BluePay request is pending.
     */
    public static void permissionGrant(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (null != mWebView && null != mJson && null != mJsCallback && isRequestBluePay) {
            GBPermissionUtils.requestPermissionsResult((Activity) context, requestCode, permissions, grantResults,
                    mPermissionGrant);
        }
        // Cleared after the results are forwarded, so a grant handled during that call still sees
        // the flag set, and a later grant cannot restart the payment.
        isRequestBluePay = false;
    }



    //登出时候调用
    public static void afterLogout(WebView view) {
        // With no inner logout listener registered, nothing happens, not even the logout itself.
        if (SeaLoginManager.getInstance().innerLogoutOrCookieExpireListener != null) {
            SeaLoginManager.getInstance().logout((Activity) view.getContext(), new FunSDKListener() {
                @Override
                public void logout(boolean success) {
                    super.logout(success);
                    // When logout finishes, the inner listener is always told true, whatever
                    // success was, and the game is marked logged out.
                    SeaLoginManager.getInstance().innerLogoutOrCookieExpireListener.logout(true);
                    GameModel.getInstance().isLogined = false;
                }
            });
        }
    }

    public static void tokenExpire(WebView view) {

    }


    public static void webBinding(WebView view) {
        // Starts the account binding flow from the WebView's activity, with no listener.
        SeaLoginManager.getInstance().callBind((Activity) view.getContext(), null);
    }

}
