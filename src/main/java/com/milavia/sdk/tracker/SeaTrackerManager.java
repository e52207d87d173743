/*
 * Sends game events to up to five places: the SDK's own server through SeaHttpTrackRequest,
 * Facebook app events, AppsFlyer, Firebase Analytics and, for a few calls, TyrantdbGameTracker.
 * initTrackerManager has to run before any tracking call that reaches Firebase, since
 * mFirebaseAnalytics is used without a null check. The track overloads normalize the name with
 * startWithGB, optionally upload it through sentRequest, then log to Facebook under fnEventName
 * and to AppsFlyer and Firebase under afEventName when one is given. Purchases take two steps:
 * trackIAPRequest caches the order details by order id in a static map, and trackIAPSuccess reads
 * them back to log revenue.
 */
package com.milavia.sdk.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.milavia.sdk.http.request.SeaHttpTrackRequest;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.log.GBLog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class SeaTrackerManager {

    private static String TAG = "SeaTrackerManager";

    private static SeaTrackerManager mInstance;
    /**
     * Application context used for AppsFlyer and for the toasts in serverInfo; it stays null until
     * initTrackerManager.
     */
    private Context mContext;
    /**
     * Null until initTrackerManager; every Facebook call in this class checks it first.
     */
    private AppEventsLogger mFBlogger;
    /**
     * Must be set by initTrackerManager before any track call reaches Firebase, because it is
     * dereferenced without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    //start
    private String GBEventStart = "gb_Android_start";
    //	hangup，做游戏统计用
    private String GBEventPause = "hangup";
    //	gb_Android_stop，游戏并没有退出，包括:锁屏、按Home键重新进入游戏等操作
    private String GBEventStop = "gb_Android_stop";
    //	gb_Android_destroy，界面回退导致退出游戏和手动点击退出游戏
    private String GBEventDestroy = "gb_Android_destroy";
    //	wakeup，做游戏统计用
    private String GBEventResume = "wakeup";
    // 人物初始化完成
    private String GBEventReady = "ready";

    // 加载开始
    private String GBEventStartLoading = "gb_Android_start_loading";
    // 加载结束
    private String GBEventEndLoading = "gb_Android_end_loading";
    // 资源下载开始
    private String GBEventResDownloadBegin = "gb_Android_start_res_download";
    // 资源下载结束
    private String GBEventResDownloadEnd = "gb_Android_end_res_download";
    // 更新开始
    private String GBEventStartUpdate = "gb_Android_start_update";
    // 更新结束
    private String GBEventEndUpdate = "gb_Android_end_update";

    private String GBEventLogged = "gb_Android_logined";
    private String GBEventServerID = "gb_Android_server_id";
    private String GBEventCreateRole = "gb_Android_create_role";
    private String GBEventStartGuide = "gb_Android_start_guide";
    private String GBEventEndGuide = "gb_Android_end_guide";
    private String GBEventScenes = "gb_Android_scenes";
    private String GBEventLevel = "gb_Android_level";
    private String GBEventPurchaseClick = "gb_Android_purchase_click";
    private String GBEventPurchaseRequest = "gb_Android_purchase_request";
    private String GBEventPurchaseFailed = "gb_Android_purchase_failed";
    private String GBEventPurchaseSuccess = "gb_Android_purchase_success";

    /**
     * Keys of the per-order detail map stored in orderCache.
     */
    private final static String ORDER_PRODUCT = "product";
    private final static String ORDER_AMOUNT = "amount";
    private final static String ORDER_CURRENCY_TYPE = "currencyType";
    private final static String ORDER_VIRTUAL_CURRENCY_AMOUNT = "virtualCurrencyAmount";
    private final static String ORDER_PAYMENT = "payment";

    /**
     * Static and keyed by order id; trackIAPRequest fills it and trackIAPSuccess reads it. Nothing
     * in this class removes entries, and an id logged twice replaces its details.
     */
    private static Map<String, Map<String, String>> orderCache = new HashMap<>();

    public static synchronized SeaTrackerManager getInstance() {
        if (mInstance == null) {
            mInstance = new SeaTrackerManager();
        }
        return mInstance;
    }

    public void initTrackerManager(Activity activity) {
        // Keeps the application context rather than the activity, so the tracker does not hold on
        // to the activity.
        mContext = activity.getApplicationContext();
        FacebookSdk.setIsDebugEnabled(false);
        // Facebook is initialized and activated before the logger is created from it.
        FacebookSdk.sdkInitialize(activity.getApplication());
        AppEventsLogger.activateApp(activity.getApplication());
        mFBlogger = AppEventsLogger.newLogger(activity);
        GBLog.i("fbversion", FacebookSdk.getSdkVersion());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void serverInfo(HashMap<String, String> playInfoMap) {
        String serverId = playInfoMap.get("serverId");
        String roleId = playInfoMap.get("roleId");
        String roleLevel = playInfoMap.get("roleLevel");
        // The null checks only toast and return when a context exists. Before initTrackerManager,
        // a null serverId or roleId falls through, and the serverId and roleId helpers below then
        // skip their events.
        if (serverId == null && mContext != null) {
            Toast.makeText(mContext, "服务器id（serverId）不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (roleId == null && mContext != null) {
            Toast.makeText(mContext, "角色id（roleId）不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // GameModel.serverId is what SeaIAPManager requires before it opens the pay page.
        GameModel.getInstance().serverId = serverId;
        // sentRequest adds action=play to the caller's playInfoMap itself before uploading it.
        sentRequest("play", playInfoMap);
        serverId(serverId);
        roleId(roleId);
        if (roleLevel != null) {
            level(roleLevel);
        }
    }

    /**************************************************
     * 以下事件为可选事件， 使用的时候自行调换位置。
     **************************************************/
    // 开始loading资源
    public void startLoading() {
        track(GBEventStartLoading, true);
    }

    // loading资源结束
    public void endLoading() {
        track(GBEventEndLoading, true);
    }

    // 开始下载资源
    public void startResDownload() {
        track(GBEventResDownloadBegin, true);
    }

    // 资源下载完成
    public void endResDownload() {
        track(GBEventResDownloadEnd, true);
    }

    // 新手引导开始
    public void startGuide() {
        track(GBEventStartGuide, true);
    }

    // 新手引导结束
    public void endGuide() {
        track(GBEventEndGuide, null, "af_tutorial_completion", true);
    }

    // 开始更新
    public void startUpdate() {
        track(GBEventStartUpdate, true);
    }

    // 更新完成
    public void endUpdate() {
        track(GBEventEndUpdate, null, "af_update", true);
    }

    /**
     * Example: level("12") uploads {gb_Android_level=12, action=gb_Android_level}. Facebook logs
     * gb_Android_level with {gb_Android_level=12}, AppsFlyer logs af_level_achieved with
     * {af_level_achieved=12}, and Firebase logs af_level_achieved with {gb_Android_level=12}.
     */
    public void level(String actionName) {
        track(GBEventLevel, actionName, null, "af_level_achieved", true);
        try {
            // A non-numeric level is still tracked above; only the Tyrantdb level is skipped, and
            // the parse error is printed.
            TyrantdbGameTracker.setLevel(Integer.parseInt(actionName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scenes(String actionName) {
        track(GBEventScenes, actionName, true);
    }

    public void track(String eventName, boolean isUpLoad) {
        track(eventName, null, null, isUpLoad);
    }

    public void track(String eventName, String eventValue, boolean isUpLoad) {
        track(eventName, eventValue, null, null, isUpLoad);
    }

    public void track(String eventName, HashMap<String, String> eventValueMap, boolean isUpLoad) {
        track(eventName, eventValueMap, null, null, isUpLoad);
    }

    /**
     * Only this overload checks isInitGBSDK itself. The value overloads rely on sentRequest's
     * check, so before init they still log to Facebook, AppsFlyer and Firebase.
     */
    public void track(String eventName, String fnEventName, String afEventName, boolean isUpLoad) {
        if (!GameModel.getInstance().isInitGBSDK) {
            Log.i("GameBegin", "GBSDK还没有初始化");
            return;
        }
        if (eventName == null) {
            return;
        }
        GBLog.d(TAG, "eventName = " + eventName);
        eventName = startWithGB(eventName);
        if (isUpLoad) {
            sentRequest(eventName, null);
        }
        // Facebook gets the prefixed name unless a separate name is given.
        if (fnEventName == null) {
            fnEventName = eventName;
        }
        if (mFBlogger != null) {
            mFBlogger.logEvent(fnEventName);
        }
        // AppsFlyer and Firebase share one name: the af name when given, else the prefixed name.
        // For example, endGuide logs gb_Android_end_guide to the server and Facebook but
        // af_tutorial_completion to AppsFlyer and Firebase.
        if (afEventName != null)
            eventName = afEventName;
        Map<String, Object> afEventValues = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, afEventValues);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Does nothing when the name or value is null. The value is keyed by the prefixed name in the
     * upload map, by fnEventName in the shared bundle, and by the final AppsFlyer name in the
     * AppsFlyer map.
     */
    public void track(String eventName, String eventValue, String fnEventName,
                      String afEventName, boolean isUpLoad) {
        HashMap<String, String> eventMap = new HashMap<String, String>();
        if (eventName != null && eventValue != null) {
            GBLog.d(TAG, "eventName = " + eventName + "\t eventValue = " + eventValue);
            eventName = startWithGB(eventName);
            eventMap.put(eventName, eventValue);
            if (isUpLoad) {
                sentRequest(eventName, eventMap);
            }
            if (fnEventName == null) {
                fnEventName = eventName;
            }
            Bundle bundle = new Bundle();
            bundle.putString(fnEventName, eventValue);
            if (mFBlogger != null) {
                mFBlogger.logEvent(fnEventName, bundle);
            }
            if (afEventName != null)
                eventName = afEventName;
            Map<String, Object> afEventValues = new HashMap<String, Object>();
            afEventValues.put(eventName, eventValue);
            AppsFlyerLib.getInstance().trackEvent(mContext, eventName, afEventValues);
            // Firebase reuses the Facebook bundle, so its key is fnEventName, not the AppsFlyer
            // name.
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Does nothing when the name or map is null. The caller's own map goes to sentRequest, which
     * adds an action entry when uploading; that entry then also lands in the bundle and the
     * AppsFlyer values built below.
     */
    public void track(String eventName, HashMap<String, String> eventValueMap, String fnEventName,
                      String afEventName, boolean isUpLoad) {
        if (eventName != null && eventValueMap != null) {
            GBLog.d(TAG, "eventName = " + eventName + "\t eventValue = "
                    + eventValueMap.toString());
            eventName = startWithGB(eventName);
            if (isUpLoad) {
                sentRequest(eventName, eventValueMap);
            }
            if (fnEventName == null) {
                fnEventName = eventName;
            }
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : eventValueMap.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            if (mFBlogger != null) {
                mFBlogger.logEvent(fnEventName, bundle);
            }
            if (afEventName != null)
                eventName = afEventName;
            Map<String, Object> afEventValues = new HashMap<String, Object>();
            afEventValues.putAll(eventValueMap);
            AppsFlyerLib.getInstance().trackEvent(mContext, eventName, afEventValues);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Adds gb_ unless the name already starts with gb_ (case-sensitive) or equals ready or role
     * ignoring case: hangup becomes gb_hangup, while gb_Android_level and Ready stay as they are.
     */
    private String startWithGB(String eventName) {
        if (!eventName.startsWith("gb_") && !eventName.equalsIgnoreCase("ready")
                && !eventName.equalsIgnoreCase("role")) {
            eventName = "gb_" + eventName;
        }
        return eventName;
    }

    /**
     * The login event goes to the trackers only, with no upload; the server instead gets a ready
     * action carrying the uid, sent straight through sentRequest without a gb_ prefix.
     */
    public void logined(String userId) {
        track(GBEventLogged, userId, null, "af_login", false);
        HashMap<String, String> readyMap = new HashMap<String, String>();
        readyMap.put("uid", userId);
        sentRequest(GBEventReady, readyMap);
        TyrantdbGameTracker.setUser(userId, TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
                TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, null);
    }

    /**
     * Bypasses track: there is no gb_ prefix, no upload and no isInitGBSDK check. Facebook and
     * Firebase each get their own bundle keyed by the event name.
     */
    private void serverId(String serverId_) {
        if (serverId_ == null) {
            return;
        }
        TyrantdbGameTracker.setServer(serverId_);
        String eventName = GBEventServerID;
        Bundle bundle = new Bundle();
        bundle.putString(eventName, serverId_);
        if (mFBlogger != null) {
            mFBlogger.logEvent(eventName, bundle);
        }
        Map<String, Object> afEventValues = new HashMap<>();
        afEventValues.put(eventName, serverId_);
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, afEventValues);
        bundle = new Bundle();
        bundle.putString(eventName, serverId_);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Same path as serverId, logging the role id under the create-role event on every serverInfo
     * call.
     */
    private void roleId(String roleId_) {
        if (roleId_ == null) {
            return;
        }
        String eventName = GBEventCreateRole;
        Bundle bundle = new Bundle();
        bundle.putString(eventName, roleId_);
        if (mFBlogger != null) {
            mFBlogger.logEvent(eventName, bundle);
        }
        Map<String, Object> afEventValues = new HashMap<>();
        afEventValues.put(eventName, roleId_);
        AppsFlyerLib.getInstance().trackEvent(mContext, eventName, afEventValues);
        bundle = new Bundle();
        bundle.putString(eventName, roleId_);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void trackIAPClick(String productId) {
        // The click is logged to the trackers only, not uploaded.
        track(GBEventPurchaseClick, productId, false);
    }

    /**
     * new BigDecimal throws on a null or non-decimal amount after AppsFlyer has already logged
     * af_purchase, so Facebook and Firebase then get nothing. Currency.getInstance likewise needs
     * an ISO 4217 code.
     */
    private void trackIAPSuccess(String productId, String amount, String currencyType, String orderId) {
        Map<String, Object> afEventValues = new HashMap<>();
        afEventValues.put("af_revenue", amount);
        afEventValues.put("af_content_id", productId);
        afEventValues.put("af_currency", currencyType);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", afEventValues);
        BigDecimal value = new BigDecimal(amount);
        Bundle bundle = new Bundle();
        bundle.putString("orderId", orderId);
        if (mFBlogger != null) {
            mFBlogger.logPurchase(value, Currency.getInstance(currencyType), bundle);
        }
        bundle = new Bundle();
        bundle.putString("price", amount);
        bundle.putString("productId", productId);
        bundle.putString("currency", currencyType);
        mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
    }

    /**
     * Caches the order details under orderId for trackIAPSuccess, then logs the request with the
     * order id as its value, without uploading.
     */
    public void trackIAPRequest(String orderId, String productId, String amount, String currencyType,
                                String virtualCurrencyAmount, String payment) {
        Map<String, String> dataCache = new HashMap<>();
        dataCache.put(ORDER_PRODUCT, productId);
        dataCache.put(ORDER_AMOUNT, amount);
        dataCache.put(ORDER_CURRENCY_TYPE, currencyType);
        dataCache.put(ORDER_VIRTUAL_CURRENCY_AMOUNT, virtualCurrencyAmount);
        dataCache.put(ORDER_PAYMENT, payment);
        orderCache.put(orderId, dataCache);
        track(GBEventPurchaseRequest, orderId, false);
    }

    public void trackIAPSuccess(String orderId) {
        GBLog.i(TAG, "trackIAPSuccess orderId = " + orderId);
        Map<String, String> dataCache = orderCache.get(orderId);
        // An order id never passed to trackIAPRequest logs nothing.
        if (dataCache == null)
            return;
        String productId = dataCache.get(ORDER_PRODUCT);
        String amount = dataCache.get(ORDER_AMOUNT);
        String currencyType = dataCache.get(ORDER_CURRENCY_TYPE);
        trackIAPSuccess(productId, amount, currencyType, orderId);
    }

    public void trackIAPFailed(String orderId, String reason) {
        GBLog.i(TAG, "trackIAPFailed orderId = " + orderId);
        GBLog.i(TAG, "trackIAPFailed reason = " + reason);
        // The reason is only written to the log; the trackers get the order id alone.
        track(GBEventPurchaseFailed, orderId, false);
    }

    /**
     * Skips the upload silently before SDK init. A null map is replaced with a new one; a given
     * map is changed in place by the action entry, which overwrites any existing action key.
     */
    private void sentRequest(String action, HashMap<String, String> eventValueMap) {
        if (!GameModel.getInstance().isInitGBSDK) {
            Log.i("GameBegin", "GBSDK还没有初始化");
            return;
        }
        if (eventValueMap == null) {
            eventValueMap = new HashMap<String, String>();
        }
        eventValueMap.put("action", action);
        SeaHttpTrackRequest seaHttpTrackRequest = new SeaHttpTrackRequest();
        seaHttpTrackRequest.request(eventValueMap);
    }

    /**
     * Each lifecycle hook uploads and tracks its event every time; names without gb_ are prefixed,
     * so hangup and wakeup go out as gb_hangup and gb_wakeup.
     */
    public void onStart(Activity activity) {
        track(GBEventStart, true);
    }

    public void onPause(Activity activity) {
        track(GBEventPause, true);
    }

    public void onDestroy(Activity activity) {
        track(GBEventDestroy, true);
    }

    public void onResume(Activity activity) {
        // Resume and stop also forward to TyrantdbGameTracker before tracking.
        TyrantdbGameTracker.onResume(activity);
        track(GBEventResume, true);
    }

    public void onStop(Activity activity) {
        TyrantdbGameTracker.onStop(activity);
        track(GBEventStop, true);
    }

    //权限管理
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded only to TyrantdbGameTracker.
        TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
