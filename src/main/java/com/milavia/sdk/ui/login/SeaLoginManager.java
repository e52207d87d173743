/*
 * Runs the SDK's login flow from one shared instance. login records the caller's activity and
 * listener, then, once remote config has loaded, either verifies a saved user's token or lays the
 * login screen over the activity's content. Clicks on that screen start account login,
 * registration or Facebook login. The result lands in a shared inner listener that closes the
 * loading dialog, saves the user, shows the banner, tips and floating button, and then calls the
 * caller's listener on the UI thread. The same screen is reused for account binding, marked by
 * GameModel.isAccountBind. mContext is shared state that most public methods overwrite, so later
 * callbacks use the activity passed most recently.
 */
package com.milavia.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.request.SeaHttpCustomerRequest;
import com.milavia.sdk.http.request.SeaHttpUrlConfigRequest;
import com.milavia.sdk.http.request.login.SeaHttpLogoutRequest;
import com.milavia.sdk.http.request.login.SeaHttpVerifyTokenRequest;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.thirdparty.facebook.SeaFacebook;
import com.milavia.sdk.tracker.SeaTrackerManager;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.ui.userinfo.SeaUserInfoView;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.ui.webview.WebViewTipsManager;
import com.milavia.sdk.ui.webview.cookiemanager.SeaCookieManager;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBDialog;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.log.GBLog;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The manager itself is set in initUI as the click listener of the login buttons, so their clicks
 * reach onMultiClick.
 */
public class SeaLoginManager extends GBOnMultiClickListener {

    private static String TAG = "SeaLoginManager";
    private static SeaLoginManager mInstance;

    /**
     * Within this class it is only set, and only on the branch where a saved account name leads to
     * SeaLogin.
     */
    public boolean initSeaLogin = false;
    /**
     * Guards against overlapping logins: set when login starts and cleared at the end of the inner
     * listener's login callback.
     */
    private boolean mIsInLogining;
    private Activity mContext;
    private FunSDKListener mFunSDKListener;
    /**
     * Root of the inflated login screen; it is non-null only while that screen is attached, and
     * removeLoginView nulls it.
     */
    private View mContianView;
    private ArrayList<ImageButton> mButtonList;
    private ArrayList<TextView> mTitleList;
    /**
     * Prevents stacking banners: it stays true from loadBanner until removeBanner runs 3000 ms
     * later.
     */
    private boolean isShowBannber;
    public boolean mIsInUserInfo;
    private SeaUserInfoView mUserInfoView;
    private FunSDKListener mGBInnerListener;

    /**
     * Keeps the caller's listener and builds a wrapper that hides the floating button and then
     * forwards logout(true); the no-listener overloads of logout and userInfo pass this wrapper,
     * which is null until this setter has been called.
     */
    public void setLogoutOrCookieExpireListener(FunSDKListener logoutOrCookieExpireListener) {
        this.logoutOrCookieExpireListener = logoutOrCookieExpireListener;
        innerLogoutOrCookieExpireListener = new FunSDKListener() {
            @Override
            public void logout(boolean success) {
                super.logout(success);
                GBFloatManager.getInstance().logouHide();
                if (SeaLoginManager.this.logoutOrCookieExpireListener != null) {
                    SeaLoginManager.this.logoutOrCookieExpireListener.logout(true);
                }
            }
        };
    }

    public FunSDKListener logoutOrCookieExpireListener;
    public FunSDKListener innerLogoutOrCookieExpireListener;


    /**
     * The inner null check under the lock stops two threads that both saw null from each creating
     * an instance.
     */
    public static SeaLoginManager getInstance() {
        if (mInstance == null) {
            synchronized (SeaLoginManager.class) {
                if (mInstance == null) {
                    mInstance = new SeaLoginManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The context is cast to Activity, so it must be one. If config has not succeeded yet, the
     * call only records the request in GameModel.isClickLogin and returns without calling
     * initLogin. mIsInLogining stays true in that case, so repeated calls are ignored until the
     * inner listener clears it.
     */
    public void login(Context context, boolean isCanCloseLoginView, FunSDKListener listener) {
        if (mIsInLogining) {
            return;
        }
        mIsInLogining = true;
        mContext = (Activity) context;
        mFunSDKListener = listener;
        GameModel.getInstance().isCanCloseLoginView = isCanCloseLoginView;
        if (!GameModel.getInstance().configModel.isConfigSuccess) {
            GameModel.getInstance().isClickLogin = true;
            return;
        }
        initLogin();
    }

    /**
     * innerLister must run first, because verifyToken passes mGBInnerListener to the request at
     * the moment of the call.
     */
    public void initLogin() {
        innerLister();
        verifyToken();
    }

    public void userInfo(Context context) {
        this.userInfo(context, innerLogoutOrCookieExpireListener);
    }

    public void userInfo(Context context, View container) {
        this.userInfo(context, container, innerLogoutOrCookieExpireListener);

    }

    public void userInfo(Context context, FunSDKListener listener) {
        this.userInfo(context, null, listener);

    }

    /**
     * All userInfo overloads end here. Nothing happens while mIsInUserInfo is set; otherwise each
     * call builds a new SeaUserInfoView, and container may be null.
     */
    public void userInfo(Context context, View container, FunSDKListener listener) {
        if (mIsInUserInfo) {
            return;
        }
        mContext = (Activity) context;
        mUserInfoView = new SeaUserInfoView(mContext, container, listener);
    }

    /**
     * Opens the in-app web view on the URL that GameModel returns for the "user" key; feedback
     * below does the same with "feedback".
     */
    public void personal(Context context) {

        mContext = (Activity) context;

        String url = GameModel.getInstance().getUrlString("user");

        WebViewManager.getInstance().loadWithUrl(mContext, url);

    }

    public void feedback(Context context) {

        mContext = (Activity) context;

        String url = GameModel.getInstance().getUrlString("feedback");

        WebViewManager.getInstance().loadWithUrl(mContext, url);

    }

    /**
     * Opens the tips page on every call, without the once-per-timestamp check that showTips
     * applies after login.
     */
    public void bulletin(Context context) {

        mContext = (Activity) context;

        String tipsUrl = GameModel.getInstance().configModel.tipsUrl;

        new WebViewTipsManager().loadWithUrl(mContext, tipsUrl);
    }

    public void removeUserInfoView() {
        if (null != mUserInfoView) {
            mUserInfoView.removeUserInfoView();
        }
    }

    public void logout(Context context) {
        logout(context, innerLogoutOrCookieExpireListener);
    }

    /**
     * The server logout request gets the current uid and token, and its result goes to listener.
     */
    public void logout(Context context, FunSDKListener listener) {
        mContext = (Activity) context;
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", GameModel.getInstance().userModel.uid);
        params.put("token", GameModel.getInstance().userModel.token);
        new SeaHttpLogoutRequest().request(context, params, listener);
        //Facebook Logout
        if (GameModel.getInstance().userModel.logintype.equalsIgnoreCase("Facebook")) {
            SeaFacebook.getInstance().facebookLogout();
        }
        // Local state is cleared at once, without waiting for the logout response.
        GameModel.getInstance().isLogined = false;
        GBSharedPreferences.clearCookies(mContext);
        SeaCookieManager.getInstance().clearCookie();
    }

    /**
     * Loads the saved user into GameModel, even when it is null. A non-empty uid sends a token
     * check whose result arrives at mGBInnerListener, and a wait dialog is shown that the listener
     * closes. Any other case goes straight to the login screen.
     */
    private void verifyToken() {
        FunSDKUserModel userModel = GBSharedPreferences.getUser(mContext);
        GameModel.getInstance().userModel = userModel;
        if (userModel != null && userModel.uid != null && userModel.uid.length() > 0) {
            GameModel.getInstance().userModel = userModel;
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", userModel.uid);
            params.put("token", userModel.token);
            SeaHttpVerifyTokenRequest request = new SeaHttpVerifyTokenRequest();
            request.request(params, mGBInnerListener);
            GBDialogLoading.showWaitDialog(mContext, 0);
        } else {
            initLoginUI();
        }
    }

    /**
     * Builds the single callback shared by token verification, account login, registration and
     * Facebook login outside bind mode.
     */
    private void innerLister() {
        mGBInnerListener = new FunSDKListener() {
            @Override
            public void login(final boolean isSuccess, final String message, FunSDKUserModel userModel, boolean isBind) {
                super.login(isSuccess, message, userModel, isBind);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GBDialogLoading.closeDialog();
                    }
                });
                // A failed bind re-shows the login screen and returns at once, skipping every step
                // below.
                if (isBind) {
                    if (!isSuccess) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initLoginUI();
                            }
                        });
                        return;
                    } else {
                        // For a successful bind, the user already held in GameModel is used
                        // instead of the model passed to the callback.
                        userModel = GameModel.getInstance().userModel;
                        bindAlert(userModel, true);
                    }
                } else {
                    if (isSuccess) {
                        removeLoginView();
                        // A normal successful login replaces and saves the current user; a failed
                        // save is only printed, and the flow carries on.
                        GameModel.getInstance().userModel = userModel;
                        //Save userData
                        try {
                            GBSharedPreferences.saveUser(mContext, userModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bindAlert(userModel, false);
                    }
                }
                // After success it marks the user logged in, sends the URL config request with the
                // uid, reports the login to the tracker, shows the UI extras on the UI thread, and
                // sends the customer request.
                if (isSuccess) {
                    GameModel.getInstance().isLogined = true;
                    SeaHttpUrlConfigRequest request = new SeaHttpUrlConfigRequest();
                    HashMap<String, String> params = new HashMap<>();
                    if (userModel != null) {
                        params.put("uid", userModel.uid);
                        SeaTrackerManager.getInstance().logined(userModel.uid);
                    }
                    request.request(mContext, params);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBanner();
                            showTips();
                            GBFloatManager.getInstance().show(GameModel.getInstance().configModel.btnX, GameModel.getInstance().configModel.btnY);

                        }
                    });
                    RepeatRequest();
                } else {
                    GameModel.getInstance().isLogined = false;
                }
                // The caller is notified on the UI thread. After a success the listener is dropped
                // so later results do not reach it. After a failure it is kept, so a retry reports
                // to the same caller.
                if (mFunSDKListener != null) {
                    final FunSDKUserModel finalUserModel = userModel;
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFunSDKListener.login(isSuccess, message, finalUserModel);
                            if (isSuccess) {
                                mFunSDKListener = null;
                            }
                        }
                    });

                }
                // Cleared on the callback's own thread, possibly before the posted caller callback
                // has run.
                mIsInLogining = false;
            }
        };
    }

    /**
     * Sends the current uid and gameId, read from GameModel, to the customer request.
     */
    private void RepeatRequest() {
        SeaHttpCustomerRequest request = new SeaHttpCustomerRequest();
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", GameModel.getInstance().userModel.uid);
        params.put("gameId", GameModel.getInstance().gameID);
        request.request(mContext, params);
    }

    /**
     * mBindUserListener is the caller's bind callback; mInnerBindUserListener wraps it and is
     * rebuilt by each bindUser call.
     */
    private FunSDKListener mInnerBindUserListener;
    private FunSDKListener mBindUserListener;

    /**
     * On a bind result it closes the login screen, forwards the result, and then clears bind mode.
     */
    private void bindUserInnerListener() {
        mInnerBindUserListener = new FunSDKListener() {
            @Override
            public void message(boolean isSuccess) {
                super.message(isSuccess);
                removeLoginView();
                if (mBindUserListener != null) {
                    mBindUserListener.message(isSuccess);
                }
                GameModel.getInstance().isAccountBind = false;
            }
        };
    }

    /**
     * Only users for whom isQLUser returns true continue. With isNewLogin false the method returns
     * without showing anything.
     */
    private void bindAlert(FunSDKUserModel userModel, boolean isNewLogin) {
        if (!userModel.isQLUser()) {
            return;
        }
        if (isNewLogin) {
            Random random = new Random();
            // nextInt(5) yields 0 to 4 and only 1 goes on, so the prompt appears on about one new
            // login in five.
            int index = random.nextInt(5);
            if (index != 1) {
                return;
            }
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = mContext.getString(R.string.gb_gamebegin_user_bind_alert);
                    String ok = mContext.getString(R.string.gb_privacy_ok);
                    String cancel = mContext.getString(R.string.gb_privacy_cancel);
                    GBDialog.dialogExit(mContext, "", message, ok, cancel, new FunSDKListener() {
                        @Override
                        public void message(int what) {
                            super.message(what);
                            if (what == DialogInterface.BUTTON_POSITIVE) {
                                // Confirming starts binding with no caller listener.
                                callBind(null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Switches the shared activity before starting the bind.
     */
    public void callBind(Activity context, FunSDKListener listener) {
        mContext = context;
        callBind(listener);
    }

    public void callBind(final FunSDKListener listener) {
        // The flag is set before the login screen is shown, so Facebook clicks route to the bind
        // listener. listener may be null, and a successful bind also shows a toast.
        GameModel.getInstance().isAccountBind = true;
        bindUser(new FunSDKListener() {
            @Override
            public void message(boolean isSuccess) {
                super.message(isSuccess);
                if (isSuccess) {
                    showBindSuccess();
                }
                if (null != listener) {
                    listener.message(isSuccess);
                }
            }
        });
    }

    private void showBindSuccess() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GBToast.showToast(mContext, mContext.getString(R.string.gb_gamebegin_user_bind_success));
            }
        });
    }

    /**
     * Posted to the UI thread. Nulling mContianView makes repeat calls harmless, and the sync
     * listener is unregistered together with the view. Bind mode is cleared even when no screen
     * was shown.
     */
    public void removeLoginView() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContianView != null) {
                    ViewGroup parent = (ViewGroup) mContianView.getParent();
                    parent.removeView(mContianView);
                    mContianView = null;
                    GBFuncSynManager.getInstance().unRegisterDataSynListener(funcSynListener);
                }
                GameModel.getInstance().isAccountBind = false;
            }
        });
    }

    @Override
    public void onMultiClick(View view) {
        clickLogin(view);
    }

    private void clickLogin(View view) {
        // Views without a tag are ignored. Tags come from the layout, and "GameBegin" is also
        // matched by funcSynListener.
        String tag = (String) view.getTag();
        if (tag == null) {
            return;
        }
        GBLog.i(TAG, tag);
        FunSDKListener listener = mGBInnerListener;
        if (GameModel.getInstance().isAccountBind) {
            listener = mInnerBindUserListener;
        }
        switch (tag) {
            case "GameBegin":
                // A stored name under "_name" opens the account login; otherwise registration
                // opens. Both report to mGBInnerListener even in bind mode, while only Facebook
                // switches listeners.
                String name = (String) GBSharedPreferences.getNamePsd(mContext, "_name", "_psd").get("_name");
                if (name != null && name.length() > 0) {
                    //Login
                    new SeaLogin().initGBLogin(mContext, mGBInnerListener);
                    initSeaLogin = true;
                } else {
                    new SeaRegister6().initGBRegister(mContext, mGBInnerListener, false);
                }
                break;
            case "Facebook":
                SeaFacebook.getInstance().facebookLogin(mContext, listener);
                break;
            default:
                GBLog.i(TAG, "未知选项" + tag);
                break;
        }
    }

    /**
     * The screen is added over the activity's content at full size, and its two buttons are looked
     * up by id in the activity window.
     */
    private void initUI() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mContianView = inflater.inflate(R.layout.gb_login_main, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContext.addContentView(mContianView, param);
        mButtonList = new ArrayList<>();
        for (int id : new int[]{R.id.gb_login_fb, R.id.gb_login_account}) {
            ImageButton button = (ImageButton) mContext.findViewById(id);
            button.setOnClickListener(this);
            mButtonList.add(button);
        }
        // The test panel appears when logging or debug is on, with its checkboxes set to mirror
        // both flags.
        if (GameModel.getInstance().isLog || GameModel.getInstance().isDebug) {
            mContext.findViewById(R.id.gb_sdk_test).setVisibility(View.VISIBLE);
            CheckBox isDebug = (CheckBox) mContext.findViewById(R.id.gb_sdk_isdebug);
            isDebug.setChecked(GameModel.getInstance().isDebug);
            CheckBox isLog = (CheckBox) mContext.findViewById(R.id.gb_sdk_islog);
            isLog.setChecked(GameModel.getInstance().isLog);
        }
    }

    private void bindUser(FunSDKListener listener) {
        mBindUserListener = listener;
        bindUserInnerListener();
        initLoginUI();
    }

    /**
     * Registers the sync listener before building the screen; removeLoginView unregisters it.
     */
    private void initLoginUI() {
        GBFuncSynManager.getInstance().registerDataSynListener(funcSynListener);
        initUI();
    }

    private GBFuncSynManager.GBFuncSynListener funcSynListener = new GBFuncSynManager.GBFuncSynListener() {
        @Override
        public void removeView(int what) {
            // The value 100 simulates a click on every button tagged "GameBegin", which goes
            // through onMultiClick. Any other value closes the login screen.
            if (what == 100) {
                for (int i = 0; i < mButtonList.size(); i++) {
                    if ("GameBegin".equals(mButtonList.get(i).getTag())) {
                        mButtonList.get(i).performClick();
                    }
                }
            } else {
                removeLoginView();
            }
        }
    };

    /**
     * The banner is inflated into android.R.id.content and shows the user name followed by the
     * success text. A Handler created on the UI thread removes it after 3000 ms.
     */
    private void loadBanner() {
        if (isShowBannber) {
            return;
        }
        isShowBannber = true;
        String userName = GameModel.getInstance().userModel.userName;
        ViewGroup root = (ViewGroup) mContext.findViewById(android.R.id.content);
        LayoutInflater.from(mContext).inflate(R.layout.gb_user_logined_banner, root, true);
        ((TextView) mContext.findViewById(R.id.gb_login_success_banner_text)).setText(userName + " " + mContext.getString(R.string.gb_login_success));
        mContext.findViewById(R.id.gb_login_success_banner_linearlayout).startAnimation(AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.gb_login_banner_anim));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeBanner();
            }
        }, 3000);
    }

    private void removeBanner() {
        // The flag is reset first, so a later login can show a banner even if the view has already
        // gone.
        isShowBannber = false;
        View view = mContext.findViewById(R.id.gb_login_success_banner_linearlayout);
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    /**
     * One second after login it opens the tips page, but only when
     * GBSharedPreferences.isNewTipsTimeStamp returns true for the URL. It then records the URL
     * with saveTipsTimeStamp, and a null tipsUrl is skipped.
     */
    private void showTips() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String tipsUrl = GameModel.getInstance().configModel.tipsUrl;
                if (tipsUrl != null) {
                    if (GBSharedPreferences.isNewTipsTimeStamp(mContext, tipsUrl)) {
                        new WebViewTipsManager().loadWithUrl(mContext, tipsUrl);
                        GBSharedPreferences.saveTipsTimeStamp(mContext, tipsUrl);
                    }
                }
            }
        }, 1000);
    }
}
