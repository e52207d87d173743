/*
 * Keeps the latest Set-Cookie header values from HTTP responses in a lazily created singleton,
 * saves them through GBSharedPreferences, and writes them into the WebView cookie store for a
 * given URL. setmCookieList captures and saves the values. syncWebCookie reloads the saved values
 * when the in-memory list is null or empty, then replaces everything in the WebView store with
 * that list. clearCookie drops only the in-memory copy, so the next sync reads the saved values
 * back from preferences.
 */
package com.milavia.sdk.ui.webview.cookiemanager;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.util.GBSharedPreferences;

import java.net.URLConnection;
import java.util.List;

public class SeaCookieManager {

    private static SeaCookieManager mInstance = null;
    /**
     * One entry per Set-Cookie header value of the last accepted response; null when that response
     * had none or after clearCookie.
     */
    public List<String> mCookieList;

    /**
     * Creates the instance on the first call; the second null check inside the lock stops two
     * threads that both passed the first check from each creating one.
     */
    public static SeaCookieManager getInstance() {
        if (mInstance == null) {
            synchronized (SeaLoginManager.class) {
                if (mInstance == null) {
                    mInstance = new SeaCookieManager();
                }
            }
        }
        return mInstance;
    }

    public void setmCookieList(Context context, URLConnection urlConnection) {
        // Each list entry is one Set-Cookie header value; a response without them gives null, and
        // that null still replaces the held list and the saved cookies below.
        List<String> cookieList = urlConnection.getHeaderFields().get("set-cookie");
        if (urlConnection != null) {
            String url = urlConnection.getURL().toString();
            // Responses from the guest and email binding URLs return early, leaving the held list
            // and the saved cookies as they were.
            if (url.contains(HttpURL.URL_GB_SDK_GUEST_FB_BIND) ||
                    url.contains(HttpURL.URL_GB_SDK_GUEST_GP_BIND) ||
                    url.contains(HttpURL.URL_GB_SDK_GUEST_TW_BIND) ||
                    url.contains(HttpURL.URL_GB_SDK_GUEST_LINE_BIND) ||
                    url.contains(HttpURL.URL_GB_SDK_EMAIL_BIND)) {
                return;
            }
        }
        mCookieList = cookieList;
        GBSharedPreferences.safeCookies(context, cookieList);
    }

    public void clearCookie() {
        mCookieList = null;
    }

    SeaCookieManager() {
    }

    /**
     * webview同步cookie
     *
     * @param context
     */
    public void syncWebCookie(Context context, String url) {
        if (url == null) {
            Log.i("SeaCookieManager", "url不能为空");
            return;
        }
        // An empty or cleared list falls back to the saved cookies, so cookies survive clearCookie
        // and a new process.
        if (mCookieList == null || mCookieList.size() == 0) {
            mCookieList = GBSharedPreferences.getCookies(context);
        }
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session and persistent cookies are both wiped first, so afterwards the store holds only
        // the entries of mCookieList.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        if (mCookieList != null) {
            for (String mCookie : mCookieList) {
                // Every held cookie is set against the one url passed in, whatever domain the
                // response originally came from.
                cookieManager.setCookie(url, mCookie);
            }
        }
        // Flushes the cookies just written so the WebView sees them.
        CookieSyncManager.getInstance().sync();
    }
}
