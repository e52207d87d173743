/*
 * Calls back into the page function that JsCallJava queued, addressing it by its index in the
 * injected object's queue. The page never removes queued functions, so apply can be called
 * repeatedly.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A page function handed to Java through the bridge. apply calls it in its page with the given
 * arguments.
 */
public class JsCallback {

    private final WeakReference<WebView> mWebViewRef;
    private final String mInjectedName;
    private final int mIndex;

    public JsCallback(WebView view, String injectedName, int index) {
        // Held weakly so a callback kept in Java does not keep the WebView alive.
        mWebViewRef = new WeakReference<>(view);
        mInjectedName = injectedName;
        mIndex = index;
    }

    public void apply(Object... args) throws JsCallbackException {
        WebView view = mWebViewRef.get();
        if (view == null) {
            throw new JsCallbackException("The WebView of callback " + mIndex + " is gone");
        }
        StringBuilder js = new StringBuilder("javascript:").append(mInjectedName).append(".callback(").append(mIndex);
        for (Object arg : args) {
            // Strings are JSON-quoted and everything else goes in through String.valueOf, so
            // apply("ok", 2) on index 0 under GBSDK loads javascript:GBSDK.callback(0,"ok",2);.
            js.append(',').append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        view.loadUrl(js.append(");").toString());
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String message) {
            super(message);
        }
    }
}
