package com.milavia.sdk.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.milavia.sdk.ui.webview.jsjava.GBFloat;
import com.milavia.sdk.ui.webview.jsjava.InjectedChromeClient;

/**
 * The SDK's web view: a thin progress bar along its top follows the page's progress and hides
 * once the page is loaded, links open inside it, and the SDK's pages reach GBFloat through the
 * "GBSDK" bridge unless setChomeClient attaches another class.
 */
public class SeaProgressWebView extends WebView {

    private final ProgressBar mProgressBar;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public SeaProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        int height = Math.max(1, (int) (3 * getResources().getDisplayMetrics().density));
        addView(mProgressBar, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        setWebViewClient(new WebViewClient());
        setChomeClient("GBSDK", GBFloat.class);
    }

    /**
     * Pages get the public static methods of cls under the JavaScript name; the progress bar stays.
     */
    public void setChomeClient(String name, Class cls) {
        setWebChromeClient(new InjectedChromeClient(name, cls) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                mProgressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Back and forward stay enabled only while the page can go back or forward, checked on each
     * global layout until removeGlobalLayoutListener.
     */
    public void setWebViewBtn(RelativeLayout bar, final ImageButton back, final ImageButton forward) {
        removeGlobalLayoutListener();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                back.setEnabled(canGoBack());
                forward.setEnabled(canGoForward());
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void removeGlobalLayoutListener() {
        if (mLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
    }
}
