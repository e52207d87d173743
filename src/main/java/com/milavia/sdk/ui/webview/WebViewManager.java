/*
 * Shows web pages in a full-screen overlay added on top of an Activity, with back, forward, reload
 * and close buttons, and uploads a picture returned from a pick or capture request. One shared
 * instance keeps the newest overlay, its WebView and the Activity. loadWithUrl fills these and
 * hides the floating button; closeWebView removes the overlay, notifies the stored listeners and
 * shows the button again. The Activity must pass its onActivityResult calls here; the chosen image
 * is then uploaded through UploadFileTask, and the reply reaches the page through
 * GBFloat.uploadCallback on the UI thread.
 */
package com.milavia.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.R;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.ui.webview.cookiemanager.SeaCookieManager;
import com.milavia.sdk.ui.webview.jsjava.GBFloat;
import com.milavia.sdk.ui.webview.jsjava.JsCallback;
import com.milavia.sdk.ui.webview.jsjava.MiPictureHelper;
import com.milavia.sdk.ui.webview.jsjava.SeaConstant;
import com.milavia.sdk.ui.webview.jsjava.TaskExecutor;
import com.milavia.sdk.util.log.GBLog;

public class WebViewManager {

	/**
	 * 单利WebViewManager实例，唯一
	 */
	private static WebViewManager mInstance;
	/**
	 * WebView实例
	 */
	private SeaProgressWebView mWebView;
	/**
	 * WebView父容器
	 */
	private View mContianView;
	/**
	 * activity context
	 */
	private Context mContext;
	/**
	 * WebView内的事件监听
	 */
	private View.OnClickListener mWebviewListener = new View.OnClickListener() {

		// Every button acts on mWebView, which is the WebView of the most recently loaded overlay.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_webview_back) {
				mWebView.goBack();
			} else if (id == R.id.btn_webview_forward) {
				mWebView.goForward();
			} else if (id == R.id.btn_webview_refresh) {
				mWebView.reload();
			} else if (id == R.id.btn_webview_close) {
				closeWebView();
			}
		}
	};

	/**
	 * 用户关闭Webview后的SDK回调，回调一次后清空
	 */
	private FunSDKListener mCloseListener;
	/**
	 * 关闭带chomeClient的WebView时的SDK回调
	 */
	private FunSDKListener mIAPsdkListener;
	/**
	 * 是否有webview显示出来
	 */
	public boolean isShowWebView = false;

	/**
	 * Creates the shared instance lazily; the null check is repeated inside the lock so that two
	 * threads racing past the first check create only one.
	 */
	public static WebViewManager getInstance() {

		if (mInstance == null) {
			synchronized (SeaLoginManager.class) {
				if (mInstance == null) {
					mInstance = new WebViewManager();
				}
			}
		}

		return mInstance;
	}

	WebViewManager() {

	}

	/**
	 * 加载WebView并设置chomeClient <br/>
	 * @param activity
	 * @param url
	 * @param chomeClientName 可添加网页调用android方法
	 * @param chomeClient
	 */
	public void loadWithUrl(Activity activity, String url, String chomeClientName, Class chomeClient) {
		//首先加载
		loadWithUrl(activity, url);
		//设置chomeClient回调
		mWebView.setChomeClient(chomeClientName, chomeClient);
		// Runs after the base load because mWebView exists only once that load has inflated the
		// overlay. With hidePayPage set, the container is made invisible while the page still
		// loads and runs.
		if(GameModel.getInstance().configModel.hidePayPage){
			invisibleWebView();
		}
	}

	/**
	 * 加载WebView并设置chomeClient和关闭回调 <br/>
	 * @param activity
	 * @param url
	 * @param chomeClientName 可添加网页调用android方法
	 * @param chomeClient
	 */
	public void loadWithUrl(Activity activity, String url, String chomeClientName, Class chomeClient, FunSDKListener funlistener) {
		this.mIAPsdkListener = funlistener;
		//首先加载
		loadWithUrl(activity, url);
		//设置chomeClient回调
		mWebView.setChomeClient(chomeClientName, chomeClient);
		if(GameModel.getInstance().configModel.hidePayPage){
			invisibleWebView();
		}
	}

	public void loadWithUrl(Activity activity, String url, FunSDKListener funlistener) {
		// Stored before loading; closeWebView fires it once and then clears it.
		this.mCloseListener = funlistener;
		loadWithUrl(activity, url);
	}

	/**
	 * 加载WebView<br/>
	 * @param activity
	 * @param url
	 */
	public void loadWithUrl(Activity activity, String url) {
		// Each call inflates and adds a new overlay to the activity. Its views are looked up in
		// that overlay, so the WebView and bar buttons are the newest ones.
		isShowWebView = true;

		hideFoatingButton();
		// Kept for URI path lookup and for the upload task, which casts it back to Activity.
		mContext = activity;
		mContianView = LayoutInflater.from(activity).inflate(R.layout.gb_webview, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		activity.addContentView(mContianView, params);
		//装入URL
		mWebView = (SeaProgressWebView) mContianView.findViewById(R.id.gbwebview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Cookies are synced before loadUrl so that the first request already carries them.
		SeaCookieManager.getInstance().syncWebCookie(activity, url);
		mWebView.loadUrl(url);
		GBLog.i("WebView", url + "");
		//添加监听
		ImageButton backBtn = (ImageButton) mContianView.findViewById(R.id.btn_webview_back);
		backBtn.setOnClickListener(mWebviewListener);
		ImageButton forwardBtn = (ImageButton) mContianView.findViewById(R.id.btn_webview_forward);
		forwardBtn.setOnClickListener(mWebviewListener);
		mContianView.findViewById(R.id.btn_webview_refresh).setOnClickListener(mWebviewListener);
		mContianView.findViewById(R.id.btn_webview_close).setOnClickListener(mWebviewListener);
		RelativeLayout seaBar = (RelativeLayout) mContianView.findViewById(R.id.gb_webview_bar);
		//检测返回键动态监听
		mWebView.setWebViewBtn(seaBar, backBtn, forwardBtn);
	}

	public void invisibleWebView(){
		if(null != mContianView)
			mContianView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 关闭webView
	 * 1.移除view
	 * 2.通知关闭回调
	 */
	public void closeWebView() {
		// Does nothing unless loadWithUrl has run. The layout listener is removed and JavaScript
		// turned off before the view leaves its parent.
		if (null != mContianView && null != mWebView) {
			mWebView.removeGlobalLayoutListener();
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(false);
			if (null != mContianView && null != mContianView.getParent()) {
				((ViewGroup) mContianView.getParent()).removeView(mContianView);
			}
			// mIAPsdkListener fires on every close and stays set until another load replaces it,
			// while mCloseListener fires once and is cleared.
			if(mIAPsdkListener != null)
				mIAPsdkListener.message(true);
			if (mCloseListener != null) {
				mCloseListener.message(true);
				mCloseListener = null;
			}

		}
		// Cleared, and the floating button shown, even when no overlay was open. The fields still
		// point at the closed overlay, so a second close finds no parent but calls mIAPsdkListener
		// again.
		isShowWebView = false;
		showFloatingButton();
	}

	/**
	 * 处理webview上传文件请求
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture uploads nothing, even with SeaConstant.picUri set, and lets
		// the page ask for a picture again.
		if (requestCode == SeaConstant.GB_WEBVIEW_UPLOAD_REQUESTCODE && resultCode != Activity.RESULT_OK) {
			GBFloat.uploadCallback = null;
		} else if (requestCode == SeaConstant.GB_WEBVIEW_UPLOAD_REQUESTCODE) {
			handleData(data, 0);
		}
	}

	/**
	 * With no result Intent, the URI saved in SeaConstant.picUri is used; if neither exists,
	 * nothing is uploaded.
	 */
	private void handleData(Intent data, int from) {
		Uri uri = null;
		if(data == null)
			uri = SeaConstant.picUri;
		else
			uri = data.getData();
		if (uri == null){
			return;
		}

		// Uses the Activity stored by loadWithUrl, so a result that arrives before any load has no
		// context to pass here.
		String path = MiPictureHelper.getPath(mContext, uri);

		uploadImage(path);
	}

	/**
	 * 上传文件到服务器
	 * @param srcPath
	 */
	private void uploadImage(String srcPath) {
		String mSavePath = HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_UPLOAD_IMAGE);
		// The MIME type comes from the path's extension, so /sdcard/DCIM/a.jpg gives image/jpeg;
		// an unknown or missing extension falls back to image/png.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(srcPath));
		if (mimeType == null) {
			mimeType = "image/png";
		}
		GBLog.e("mimeType ", mimeType);
		UploadFileTask uploadFileTask = new UploadFileTask((Activity)mContext,
			new UploadFileListener() {
				@Override
				public String afterUpload(final String result, final String key) {
					// The reply is handed to the page 50 ms later on the UI thread. The callback
					// is cleared after one use, even when it throws, so a later upload needs a new
					// callback.
					if (GBFloat.uploadCallback != null) {
						TaskExecutor.scheduleTaskOnUiThread(50L, new Runnable() {

							@Override
							public void run() {
								try {
									GBFloat.uploadCallback.apply(result, key);
									GBFloat.uploadCallback = null;
								}catch (JsCallback.JsCallbackException e){
									GBFloat.uploadCallback = null;
										e.printStackTrace();
								}
							}
						});
					}
					return null;
				}
			}, GBFloat.uploadParamMap);
		// Extra form fields come from GBFloat.uploadParamMap as it stands when the task is built.
		uploadFileTask.execute(srcPath, mimeType, mSavePath, "upload");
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
