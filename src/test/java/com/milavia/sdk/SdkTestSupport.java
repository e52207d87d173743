package com.milavia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.milavia.sdk.http.request.login.SeaHttpRegisterRequest6;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.pay.SeaGoogleIAPManager;
import com.milavia.sdk.pay.SeaIAPManager;
import com.milavia.sdk.thirdparty.facebook.SeaFacebook;
import com.milavia.sdk.tracker.SeaTrackerManager;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.ui.floating.GBFloatMenu;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.ui.webview.WebViewManager;
import com.milavia.sdk.ui.webview.WebViewTipsManager;
import com.milavia.sdk.ui.webview.cookiemanager.SeaCookieManager;
import com.milavia.sdk.ui.webview.jsjava.GBCharge;
import com.milavia.sdk.ui.webview.jsjava.GBFloat;
import com.milavia.sdk.util.GBOnMultiClickListener;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.dialogloading.GBDialogLoading;
import com.milavia.sdk.util.synlistener.GBFuncSynManager;

import com.milavia.sdk.ui.webview.jsjava.JsCallback;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKAdapter;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * Runs the game app as Android starts it, against the SDK server stand-in on 127.0.0.1. The SDK
 * keeps its state in singletons, which live as long as the test JVM, so each start clears them.
 */
public final class SdkTestSupport {

    private static int sAccounts;

    public static final SdkServer SERVER;
    /** The last game started, to change its configuration as the system does. */
    public static ActivityController<AppActivity> sGame;

    static {
        try {
            SERVER = SdkServer.startOnce();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private SdkTestSupport() {
    }

    /** Clears the SDK's singletons and launches AppActivity, then waits for the config answer. */
    public static AppActivity startGame() {
        resetSdk();
        sGame = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = sGame.get();
        await(() -> GameModel.getInstance().configModel.isConfigSuccess);
        return activity;
    }

    /** A fresh account made on the server with the SDK's own register request. */
    public static FunSDKUserModel register(Activity activity, String password) {
        AtomicReference<FunSDKUserModel> user = new AtomicReference<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", "user" + (++sAccounts) + "x" + System.nanoTime() % 100000);
        params.put("password", password);
        new SeaHttpRegisterRequest6().request(activity, params, new FunSDKListener() {
            @Override
            public void login(boolean code, String msg, FunSDKUserModel model) {
                user.set(model);
            }
        });
        await(() -> user.get() != null);
        user.get().psd = password;
        return user.get();
    }

    /** Starts the game with a saved account, and logs it in as the game script does. */
    public static AppActivity loggedIn() throws Exception {
        AppActivity activity = startGame();
        FunSDKUserModel user = register(activity, "secret1");
        GBSharedPreferences.saveUser(activity, user);
        SDKAdapter.login();
        await(() -> GameModel.getInstance().isLogined && evals().toString().contains("verifyToken"));
        return activity;
    }

    /** Idles the main looper in 100 ms steps of its clock until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the multi-click guard (500 ms of real time) pass, then clicks. */
    public static void click(View view) {
        try {
            Field last = GBOnMultiClickListener.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    /** Sends a page's bridge call as the page's prompt() would, and returns the answer. */
    public static JSONObject prompt(WebView view, String method, Object... args) throws JSONException {
        JSONArray types = new JSONArray();
        JSONArray values = new JSONArray();
        int functions = 0;
        for (Object arg : args) {
            boolean function = arg == JsCallback.class;
            types.put(function ? "function" : arg instanceof String ? "string" : arg instanceof Boolean ? "boolean" : "number");
            values.put(function ? functions++ : arg);
        }
        String message = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "", message, "", result);
        return new JSONObject(result.getStringResult());
    }

    /** What the game script was handed through the engine's bridge. */
    public static List<String> evals() {
        return logs(Cocos2dxJavascriptJavaBridge.TAG);
    }

    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** What the server stand-in answers for the game, to change in place while the server is held. */
    public static JSONObject serverGame() throws ReflectiveOperationException, JSONException {
        Field data = SdkServer.class.getDeclaredField("mData");
        data.setAccessible(true);
        return ((JSONObject) data.get(SERVER)).getJSONObject("games").getJSONObject("161");
    }

    /** A map of the given keys and values, in turn. */
    public static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void resetSdk() {
        // The last test's SDK threads may still be waiting for the server: let them end and run
        // what they post to its activity, so none of it reaches this test's screens.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Class<?>[] singletons = {FunSDK.class, GameModel.class, SeaLoginManager.class, GBFloatManager.class,
                GBFloatMenu.class, WebViewManager.class, SeaCookieManager.class, SeaIAPManager.class,
                SeaGoogleIAPManager.class, SeaTrackerManager.class, SeaFacebook.class, GBFuncSynManager.class,
                InAppBillingService.class};
        try {
            for (Class<?> type : singletons) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            set(WebViewTipsManager.class, "isShowWebView", false);
            set(GBDialogLoading.class, "finalDialog", null);
            set(GBCharge.class, "isRequestBluePay", false);
            set(GBFloat.class, "uploadCallback", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowLog.clear();
        Log.i("SdkTest", "reset");
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
