/*
 * Shows a tips page in a full-screen overlay over an Activity, with only a close button.
 * loadWithUrl inflates and adds the overlay, enables JavaScript, syncs cookies for the URL and
 * hides the floating button; closeWebView disables JavaScript, removes the overlay and shows the
 * button. isShowWebView is static, so it is shared by every instance.
 */
package com.milavia.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.milavia.sdk.R;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.ui.webview.cookiemanager.SeaCookieManager;
import com.milavia.sdk.util.log.GBLog;

public class WebViewTipsManager {

	private View mContianView;

	private SeaProgressWebView mWebView;

	private View.OnClickListener mWebviewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_tips_webview_close) {
                closeWebView();
            }
		}
	};
	public static boolean isShowWebView = false;

	/**
	 * Only the last overlay is kept in mContianView, so loading twice before closing leaves the
	 * earlier overlay in the activity, out of reach of closeWebView.
	 */
	public void loadWithUrl(Activity activity, String url) {

		mContianView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.gb_webview_tips, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.addContentView(mContianView, params);

		mWebView = (SeaProgressWebView) mContianView.findViewById(R.id.gb_tips_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Cookies for url are synced before loadUrl so that the first request carries them.
		SeaCookieManager.getInstance().syncWebCookie(activity, url);
		mWebView.loadUrl(url);
		GBLog.i("tips url", url);
		mContianView.findViewById(R.id.btn_tips_webview_close).setOnClickListener(mWebviewListener);

		isShowWebView = true;

		hideFoatingButton();
	}

	public void closeWebView() {
		// mContianView and mWebView are both set in loadWithUrl, so a non-null container means the
		// WebView exists. The container is cleared once removed, so a second close removes nothing.
		if (null != mContianView) {
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(false);
			((ViewGroup) mContianView.getParent()).removeView(mContianView);
			mContianView = null;
		}

        // The flag is cleared, and the floating button shown, even when no overlay was open.
        isShowWebView = false;

        showFloatingButton();
    }

	/**
	 * 隐藏浮动按钮
	 */
	private void hideFoatingButton() {

		GBFloatManager.getInstance().insideHide();
	}

	/**
	 * 显示浮动按钮
	 */
	private void showFloatingButton() {

		GBFloatManager.getInstance().insideShow();
	}
}
