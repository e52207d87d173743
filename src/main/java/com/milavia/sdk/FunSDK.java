/*
 * Gives the game one singleton entry point that mostly forwards calls to other singletons: login
 * and account pages to SeaLoginManager, purchases to SeaIAPManager, analytics and lifecycle events
 * to SeaTrackerManager, and pages to WebViewManager. initSDK must come first. It stores the
 * activity in mContext and writes the game ID, secret and debug flag into GameModel. It then
 * starts the config request, tracker setup and update request. Later calls such as setLanguage,
 * the three-argument buy, backPressed and the deprecated permission callback read mContext, so
 * they depend on that order. Permission requests and results share one static PermissionGrant
 * callback.
 */
package com.milavia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.milavia.sdk.http.request.SeaHttpConfigRequest;
import com.milavia.sdk.http.request.SeaHttpUpdateRequest;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.pay.SeaGoogleIAPManager;
import com.milavia.sdk.pay.SeaIAPManager;
import com.milavia.sdk.thirdparty.facebook.SeaFacebook;
import com.milavia.sdk.tracker.SeaTrackerManager;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.ui.privacy.PrivacyView;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.ui.webview.jsjava.GBCharge;
import com.milavia.sdk.ui.webview.jsjava.SeaConstant;
import com.milavia.sdk.util.alert.GBDialog;
import com.milavia.sdk.util.display.DensityHelper;
import com.milavia.sdk.util.language.GBChangeLanguageHelper;
import com.milavia.sdk.util.log.GBLog;
import com.milavia.sdk.util.permissions.GBPermissionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the host activity as its own state; everything else it records goes into the
 * GameModel singleton.
 */
public class FunSDK {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FunSDK mInstance;
    /**
     * Static callback handed both to the initial permission request and to every result dispatch.
     * It reacts only to request code 103, and then only writes a log line; other granted codes
     * pass through without effect here.
     */
    private static GBPermissionUtils.PermissionGrant mPermissionGrant = new GBPermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // 103: pay permission request code
            if (requestCode == 103) {
                Log.i("FortumoActivity", "CODE_PAY_PERMISSION grant");
            }
        }
    };
    /**
     * The host activity. initSDK sets it, or setLanguage(Activity, String) sets it if it is still
     * null. It stays null until then.
     */
    private Activity mContext;

    /**
     * Lazy creation on first use; every later call returns the same object.
     */
    public static FunSDK getInstance() {
        if (null == mInstance) {
            mInstance = new FunSDK();
        }
        return mInstance;
    }

    /**
     * 代理商名称
     *
     * @param market "TapTap";
     */
    public void setMarket(String market) {
        GameModel.getInstance().setMarket(market);
    }


    /**
     * Set the permissions you need to use
     * 设置CP需要使用的权限
     *
     * @param permissions 权限组
     */
    public void setSDKPermission(String[] permissions) {
        setSDKPermission(permissions, null);
    }

    /**
     * Set the permissions you need to use
     * 设置CP需要使用的权限
     *
     * @param permissions 权限组
     * @param listener    权限申请回调
     */
    public void setSDKPermission(String[] permissions, FunSDKListener listener) {
        // The flag and permission list are saved in GameModel even before init. The runtime
        // request itself is only sent here when mContext is already set, so calling this before
        // initSDK only records the list.
        GameModel.getInstance().isSDKPermission = true;
        GameModel.getInstance().permissions = permissions;
        if (null != mContext) {
            GBPermissionUtils.requestMultiPermissions(mContext, permissions, mPermissionGrant, listener);
        }
    }

    /**
     * 版本号
     */
    public String sdkVersion() {
        Log.i("GameBegin SDK Version=", FunSDKConstant.SDKVersion);
        return FunSDKConstant.SDKVersion;
    }

    /**
     * 初始化SDK
     *
     * @param activity 当前Activity应用的上下文
     * @param gameID   游戏ID
     * @param appKey   SDK分配秘钥
     * @param language 初始化语言
     * @param isDebug  是否开启调试模式
     */
    public void initSDK(final Activity activity, String gameID, String appKey, String language, boolean isDebug) {
        // Runs the four-argument init first so that mContext is set. Otherwise setLanguage would
        // see null, log, and return without applying the language.
        initSDK(activity, gameID, appKey, isDebug);
        setLanguage(language);
    }

    /**
     * 初始化SDK
     *
     * @param activity 当前Activity应用的上下文
     * @param gameID   游戏ID
     * @param appKey   SDK分配秘钥
     * @param isDebug  是否开启调试模式
     */
    public void initSDK(final Activity activity, String gameID, String appKey, boolean isDebug) {
        // Must be stored before updateRequest at the end of this method, which sends its request
        // with mContext.
        mContext = activity;

        //隐藏底层虚拟按钮
        hideBottomMenu(activity);

        //最优后宽为基准实现 全屏适配
        new DensityHelper(activity.getApplication(), 750f).activate();

        // GameModel is filled before the config request, tracker setup and update request below
        // are started.
        GameModel.getInstance().setmContext(activity);
        GameModel.getInstance().gameID = gameID;
        GameModel.getInstance().sdkSecret = appKey;
        GameModel.getInstance().isDebug = isDebug;

        // Logging is switched on here only in debug mode; log() can switch it on separately
        // without debug.
        if (isDebug) {
            GBLog.init(isDebug, "FunSDK");
        }

        // The sequence is: fetch remote config, initialise tracking, log the version, then request
        // update information.
        new SeaHttpConfigRequest().request(activity);

        SeaTrackerManager.getInstance().initTrackerManager(activity);
        sdkVersion();
        updateRequest();

    }

    /**
     * On API 12 to 18 only the navigation bar is hidden. On API 19 and up, IMMERSIVE_STICKY is
     * added so a swipe shows the bars only briefly before they hide again. API 11 and below are
     * left unchanged.
     */
    protected void hideBottomMenu(Activity mContext) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = mContext.getWindow().getDecorView();
            if (null != v) {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = mContext.getWindow().getDecorView();
            if (null != decorView) {
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * SDK Log
     */
    public void log() {
        // Marks logging in GameModel and starts GBLog whatever isDebug was at init.
        GameModel.getInstance().isLog = true;
        GBLog.init(true, "FunSDK");
    }

    /**
     * Cookie过期消息回调
     */
    public void setLogoutLister(FunSDKListener listener) {
        SeaLoginManager.getInstance().setLogoutOrCookieExpireListener(listener);
    }

    /**
     * 版本信息更新请求
     */
    private void updateRequest() {
        // Reads mContext, so it is only valid after initSDK has stored the activity; initSDK is
        // its only caller here.
        new SeaHttpUpdateRequest().request(mContext);
    }

    /**
     * 系统配置变化回调，仅检查SDK是否已初始化
     */
    public void configurationChanged(Configuration newConfig) {
        // When initialised, the method does nothing further with newConfig; the only effect is the
        // log line when uninitialised.
        if (null == mContext) {
            GBLog.i("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
            return;
        }
    }

    /**
     * Set multilingual support / 设置多语言
     *
     * @param language post chinese to China
     */
    @Deprecated
    public void setLanguage(String language) {
        // Before initSDK the call only logs: neither the language change nor the GameModel value
        // is applied.
        if (null == mContext) {
            GBLog.i("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
            return;
        }
        GBChangeLanguageHelper.changeLanguage(language);
        GameModel.getInstance().language = language;
    }


    @Deprecated
    public void setLanguage(Activity activity, String language) {
        // Unlike the one-argument version, this adopts the given activity when none is stored yet.
        // It never replaces an existing mContext.
        if (null == mContext) {
            mContext = activity;
        }
        GBChangeLanguageHelper.changeLanguage(language);
        GameModel.getInstance().language = language;
    }

    public Context languageNewContent(Context context, String language) {
        // Returns the Context built by GBChangeLanguageHelper for the given language; nothing is
        // stored on this object.
        return GBChangeLanguageHelper.newContext(context, language);
    }

    /**
     * 切换多语言
     */
    public void changeLanuage(String language) {
        // Switches the language but, unlike setLanguage, does not record it in GameModel and does
        // not check for init.
        GBChangeLanguageHelper.changeLanguage(language);
    }

    /**
     * Login status / 是否是登录状态
     *
     * @return 是否登录
     */
    public boolean isLogined() {
        return GameModel.getInstance().isLogined;
    }

    /**
     * 登录接口
     *
     * @param activity User activity context
     * @param listener 用户去帐号系统登录回调
     */
    public void login(Context activity, final FunSDKListener listener) {
        // Defaults isAutoRegister to false.
        login(activity, false, listener);
    }

    /**
     * 登录接口
     *
     * @param activity 用户activity上下文
     * @param listener 用户去帐号系统登录回调
     */
    public void login(final Context activity, boolean isAutoRegister, final FunSDKListener listener) {
        SeaLoginManager.getInstance().login(activity, isAutoRegister, listener);
    }

    /**
     * 注销接口
     *
     * @param activity 用户activity上下文
     * @param listener 用户去帐号系统注销回调
     */
    public void logout(final Context activity, final FunSDKListener listener) {
        SeaLoginManager.getInstance().logout(activity, listener);
    }

    /**
     * 注销登录
     */
    public void logout(final Context activity) {
        SeaLoginManager.getInstance().logout(activity);
    }

    /**
     * 用户中心信息接口
     *
     * @param activity User activity context
     * @param listener 用户中心回调
     */
    public void userInfo(final Context activity, final FunSDKListener listener) {
        SeaLoginManager.getInstance().userInfo(activity, listener);
    }

    /**
     * 进入用户中心
     */
    public void userInfo(final Context context) {
        SeaLoginManager.getInstance().userInfo(context);
    }

    /**
     * 用户中心位置移动
     *
     * @param view     位置移动view
     */
    public void userInfo(final Context activity, final View view) {
        SeaLoginManager.getInstance().userInfo(activity, view);
    }

    /**
     * 用户中心悬浮功能入口
     */
    public void floatingButton(int x, int y) {
        // The x and y values go unchanged to the floating button manager.
        GBFloatManager.getInstance().show(x, y);
    }

    /**
     * 关闭悬浮按钮接口
     */
    public void hideFloatingButton() {
        GBFloatManager.getInstance().hide();
    }

    /**
     * 反馈入口
     *
     * @param context 上下文
     */
    public void feedback(final Context context) {
        SeaLoginManager.getInstance().feedback(context);
    }

    /**
     * 进入用户中心个人信息页面
     */
    public void personal(final Context context) {
        SeaLoginManager.getInstance().personal(context);
    }

    /**
     * SDK游戏公告
     */
    public void bulletin(final Context context) {
        SeaLoginManager.getInstance().bulletin(context);
    }

    public void showWebView(Activity mContext, String url) {
        WebViewManager.getInstance().loadWithUrl(mContext,url);
    }

    /**
     * @param activity activity上下文 为了Alert窗体需要绑定Activity
     * @param isForce  是否强制隐私政策
     * @param content  未使用
     * @param listener 回调
     */
    public static void privacyPolicy(Activity activity, boolean isForce, String content, FunSDKListener listener) {
        // Static, so it works without getInstance or initSDK. The content argument is never used;
        // only the activity, force flag and listener reach PrivacyView.
        new PrivacyView(activity, isForce, listener);
    }

    public void buy(String productId, String goodsName, FunSDKListener listener) {
        // Uses the stored mContext as the activity, no extra data and second confirmation on, so
        // initSDK must have run first.
        buy(mContext, productId, goodsName, null, true, listener);
    }

    /**
     * @param activity 上下文
     * @param productId 商品编号
     * @param goodsName 商品名称
     * @param isTwiceConfirm true 谷歌支付成功后的二次确认
     * @param listener  商品回调
     */
    public void buy(Activity activity, String productId, String goodsName, boolean isTwiceConfirm, FunSDKListener listener) {
        // Same purchase with no extra map.
        buy(activity, productId, goodsName, null, isTwiceConfirm, listener);
    }

    /**
     * 谷歌支付，默认二次确认
     * @param activity 上下文
     * @param productId 商品编号
     * @param goodsName 商品名称
     * @param listener  商品回调
     */
    public void buy(Activity activity, String productId, String goodsName, FunSDKListener listener) {
        // Same as the five-argument overload with isTwiceConfirm set to true.
        buy(activity, productId, goodsName, null, true, listener);
    }

    /**
     * 支付
     * @param activity 上下文
     * @param productId 商品编号
     * @param productName 商品名称
     * @param extra   {gameCoin:1000}
     * @param isTwiceConfirm true 谷歌支付成功后的二次确认
     * @param listener 商品回调
     */
    public void buy(Activity activity, String productId, String productName, Map<String, String> extra, boolean isTwiceConfirm, FunSDKListener listener) {
        // Every buy overload ends here, so SeaIAPManager sees one call shape whatever defaults
        // were filled in.
        SeaIAPManager.getInstance().buy(activity, productId, productName, extra, isTwiceConfirm, listener);
    }

    public void goGooglePlay(Context context) {
        // The store link is built from the app's own package name and opened with an ACTION_VIEW
        // intent, leaving the choice of handler to the system.
        String pkgName = context.getPackageName();
        String url = "http://play.google.com/store/apps/details?id=" + pkgName;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * 发送服务器相关信息
     */
    public void serverInfo(HashMap<String, String> hashMap) {
        SeaTrackerManager.getInstance().serverInfo(hashMap);
    }

    /**
     * 发送角色相关信息
     */
    public void roleInfo(HashMap<String, String> hashMap) {
        SeaTrackerManager.getInstance().serverInfo(hashMap);
    }

    /**
     * 开始游戏加载
     */
    public void startLoading() {
        SeaTrackerManager.getInstance().startLoading();
    }

    /**
     * 游戏加载结束
     */
    public void endLoading() {
        SeaTrackerManager.getInstance().endLoading();
    }

    /**
     * 开始资源下载
     */
    public void startResDownload() {
        SeaTrackerManager.getInstance().startResDownload();
    }

    /**
     * 资源下载结束
     */
    public void endResDownload() {
        SeaTrackerManager.getInstance().endResDownload();
    }

    /**
     * 开始新手引导
     */
    public void startGuide() {
        SeaTrackerManager.getInstance().startGuide();
    }

    /**
     * 新手引导结束
     */
    public void endGuide() {
        SeaTrackerManager.getInstance().endGuide();
    }

    /**
     * 开始资源更新
     */
    public void startUpdate() {
        SeaTrackerManager.getInstance().startUpdate();
    }

    /**
     * 资源更新结束
     */
    public void endUpdate() {
        SeaTrackerManager.getInstance().endUpdate();
    }

    /**
     * 等级提升
     */
    public void level(String level) {
        SeaTrackerManager.getInstance().level(level);
    }

    /**
     * 场景
     */
    public void scene(String scene) {
        SeaTrackerManager.getInstance().scenes(scene);
    }

    /**
     * 事件跟踪
     */
    public void track(String eventName) {
        SeaTrackerManager.getInstance().track(eventName, true);
    }

    /**
     * 自定义事件
     */
    public void track(String eventName, String eventValue) {
        SeaTrackerManager.getInstance().track(eventName, eventValue, true);
    }

    /**
     * 事件跟踪
     */
    public void track(String eventName, HashMap<String, String> extras) {
        SeaTrackerManager.getInstance().track(eventName, extras, true);
    }

    /**
     * These lifecycle forwards only take effect if the host activity calls them from its own
     * matching callbacks.
     */
    public void onStart(Activity activity) {
        SeaTrackerManager.getInstance().onStart(activity);
    }

    public void onPause(Activity activity) {
        SeaTrackerManager.getInstance().onPause(activity);
    }

    public void onDestroy(Activity activity) {
        SeaTrackerManager.getInstance().onDestroy(activity);
    }

    public void onResume(Activity activity) {
        SeaTrackerManager.getInstance().onResume(activity);
    }

    public void onStop(Activity activity) {
        SeaTrackerManager.getInstance().onStop(activity);
    }

    /**
     * Android back key / Android返回回调
     */
    public void backPressed(final FunSDKListener listener) {
        // Does nothing until GameModel's isInitGBSDK is true; this class reads that flag but never
        // sets it. The prompt strings then come from mContext's resources, with an empty title.
        if (!GameModel.getInstance().isInitGBSDK) {
            return;
        }
        String title = "";
        String content = mContext.getString(R.string.gb_exit_game);
        String cancel = mContext.getString(R.string.gb_exit_NO);
        String confirm = mContext.getString(R.string.gb_exit_OK);
        backPressed(title, content, confirm, cancel, listener);
    }

    /**
     * Android back key / Android返回回调
     */
    public void backPressed(String title, String content, String confirm, String cancel, final FunSDKListener listener) {
        if (!GameModel.getInstance().isInitGBSDK) {
            return;
        }
        // An open web view takes priority: the back key closes it and no exit dialog is shown.
        if (WebViewManager.getInstance().isShowWebView) {
            WebViewManager.getInstance().closeWebView();
            return;
        }
        // dialogExit receives cancel before confirm. The callback treats
        // DialogInterface.BUTTON_NEGATIVE as the exit choice: it reports true to the listener,
        // finishes the activity and ends the process with System.exit(0). Any other button only
        // logs the value.
        GBDialog.dialogExit(mContext, title, content, cancel, confirm, new FunSDKListener() {
            @Override
            public void message(int which) {
                super.message(which);
                GBLog.i("backPressed", "" + which);
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (null != listener) {
                        listener.message(true);
                    }
                    mContext.finish();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Activity callback / Activity 回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook handler sees every result. The web view upload handler and the Google IAP
        // handler only get their own request codes; for Google IAP that code is
        // GOOGLE_IAP_REQUEST_CODE, 18.
        SeaFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == SeaConstant.GB_WEBVIEW_UPLOAD_REQUESTCODE) {
            WebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == FunSDKConstant.GOOGLE_IAP_REQUEST_CODE) {
            SeaGoogleIAPManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Android 6.0 Permissions callback / Android 6.0 权限回调
     */
    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result goes to all three handlers: the tracker, GBPermissionUtils with the shared
        // grant callback, and GBCharge. This deprecated form passes the stored mContext, so it
        // needs initSDK to have run.
        SeaTrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        GBPermissionUtils.requestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionGrant);
        GBCharge.permissionGrant(mContext, requestCode, permissions, grantResults);
    }

    /**
     * Same dispatch as the deprecated overload, but the caller's activity replaces the stored
     * mContext, so it does not depend on initSDK having run.
     */
    public void onRequestPermissionsResult(Activity mContext, int requestCode, String[] permissions, int[] grantResults) {
        SeaTrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        GBPermissionUtils.requestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionGrant);
        GBCharge.permissionGrant(mContext, requestCode, permissions, grantResults);
    }


}
