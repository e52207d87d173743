/*
 * A WebChromeClient that injects the JsCallJava bridge script into each page as it loads. It
 * answers JavaScript prompt() calls by passing the message to JsCallJava and returning the result
 * as the prompt's value. Alerts are confirmed without being shown. When built without an object
 * name, it injects nothing and leaves prompts to the default handling.
 */
package com.milavia.sdk.ui.webview.jsjava;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class InjectedChromeClient extends WebChromeClient {

    /**
     * Bridge that builds the injected script and dispatches calls; null when objName was null.
     */
    private JsCallJava mJsCallJava;
    // 是否注入过JS，也是是否第一次加载的判断标志
		private boolean mIsInjectedJS;


		/**
		 * inJSExtedClass is the class whose methods the page may call through objName.
		 */
		public InjectedChromeClient(String objName,Class inJSExtedClass) {
			super();
			if (objName != null)
				mJsCallJava = new JsCallJava(objName, inJSExtedClass);
		}

		/**
		 * Confirming at once and returning true suppresses the alert dialog, so the page continues
		 * as if the user pressed OK.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			/**
			 * 这里屏蔽掉弹窗
			 */
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 首先执行注入JS
			if (mJsCallJava != null) {
				// Progress at or below 10 marks a new load; the first report above 10 injects
				// once, and a later report of 100 re-arms the flag. For reports 10, 30, 70, 100:
				// reset at 10, inject at 30, nothing at 70, reset at 100.
				if (newProgress <= 10) {
					// 当进度大于10时加载JS代码(此处代码是在页面加载的时候注入)
					mIsInjectedJS = false;
				} else {
					if (!mIsInjectedJS) {
						view.loadUrl(mJsCallJava.getPreloadInterfaceJS());
						mIsInjectedJS = true;
					} else if (newProgress >= 100) {
						// 页面加载完成后，复位注入标志
						mIsInjectedJS = false;

					}
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// js调用Java方法；没有注入对象时按默认处理
			if (mJsCallJava == null) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			// The prompt's message is the call request; whatever JsCallJava.call returns becomes
			// the value prompt() gives back to the page.
			result.confirm(mJsCallJava.call(view, message));
			return true;
		}

}
