/*
 * Fetches the SDK configuration on a worker thread and copies the server's "data" object into the
 * shared ConfigModel held by GameModel. Third-party SDK setup (AppsFlyer, the TapDB tracker and
 * Google billing) is posted to the UI thread, and only when the matching keys are non-empty. After
 * a full parse it sets isConfigSuccess and starts a pending login. Any exception shows a toast and
 * schedules the whole request again after five seconds. request() relies on mActivity, so
 * request(Activity) has to be called before it.
 */
package com.milavia.sdk.http.request;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.ConfigModel;
import com.milavia.sdk.model.FunSDKUserModel;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.pay.SeaGoogleIAPManager;
import com.milavia.sdk.ui.login.SeaLoginManager;
import com.milavia.sdk.util.GBConvertUtil;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.alert.GBToast;
import com.milavia.sdk.util.log.GBLog;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeaHttpConfigRequest {
	
	/**
	 * Set by request(Activity) and reused by every retry, since reRequest() calls the no-argument
	 * request().
	 */
	private Activity mActivity;
	
	public SeaHttpConfigRequest() {
		super();
	}
	
	
	/**
	 * Stores the activity first because the worker thread, the UI posts and the retry path all
	 * read mActivity.
	 */
	public void request(Activity context){
		mActivity = context;
		request();
	}
	
	/**
	 * Also the retry entry point: each call starts a new thread that does one blocking GET and
	 * parses the reply.
	 */
	public void request() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// No request-specific parameters are added, so the map passed to makeUrlParam
				// stays empty.
				HashMap<String, String> infoMap = new HashMap<String, String>();
				
				String param = URLConnectionHelper.makeUrlParam(infoMap);
				try{
					// Blocking network call on this worker thread; GameModel's isDebug is passed
					// to HttpURL.URLString together with the config path.
					String jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_CONFIG), param);
					JSONObject jsonObject = new JSONObject(jsonString);
					String code = jsonObject.optString("code");
					// Only code "1", in any case, counts as success. Other codes are only logged
					// and are not retried. A missing code gives "" from optString and takes the
					// error branch.
					if (code != null && code.equalsIgnoreCase("1")){
						final ConfigModel configModel = GameModel.getInstance().configModel;
						JSONObject dataObject =  jsonObject.optJSONObject("data");
						// Returning here skips isConfigSuccess, the pending-login start and the
						// response log, and it does not schedule a retry.
						if(dataObject == null) {
							return;
						}
                        //是否是Debug模式（测试包）
                        if(!configModel.isDebug) {
                            // The server can only turn debug on: once configModel.isDebug is true,
                            // this branch is skipped on later loads and the flag stays set.
                            configModel.isDebug = dataObject.optBoolean("debug");

                            if(!configModel.isDebug) {
                                // isTestUser runs here, before testUsers is read further down, so
                                // it checks whatever testUserList configModel already holds from a
                                // previous load.
                                FunSDKUserModel userModel = GBSharedPreferences.getUser(mActivity);
                                if((userModel != null) && (userModel.uid != null) && configModel.isTestUser(userModel.uid)) {
                                    GBLog.init(true, "FunSDK");
                                    GameModel.getInstance().isLog = true;
                                }
                            }
                        }
						
						//Facebook
						configModel.facebookAppId = dataObject.optString("facebookId");
						JSONObject faceBookObject =  dataObject.optJSONObject("facebook");
						// The four Facebook fields change only when the "facebook" object is
						// present. A present object with a missing key sets that field to "".
						if(faceBookObject != null) {
							configModel.facebookFansPage = faceBookObject.optString("fansPage");
							configModel.facebookInviteButtonUrl = faceBookObject.optString("inviteButtonUrl");
							configModel.facebookAppLinkUrl = faceBookObject.optString("appLinkUrl");
							configModel.facebookPreviewImageUrl = faceBookObject.optString("previewImageUrl");
						}

						//view
						JSONObject viewObject =  dataObject.optJSONObject("view");
						if(viewObject != null) {
							JSONArray marginArray = viewObject.optJSONArray("margin");
							if (marginArray == null) {
								marginArray = new JSONArray();
							}
							// Entries 0..3 are read as left, top, right, bottom, with 0 passed as
							// the fallback, also for a missing margin array.
							int intMarginLeft = GBConvertUtil.convertToInt(marginArray.optString(0), 0);
							int intMarginTop = GBConvertUtil.convertToInt(marginArray.optString(1), 0);
							int intMarginRight = GBConvertUtil.convertToInt(marginArray.optString(2), 0);
							int intMarginBottom = GBConvertUtil.convertToInt(marginArray.optString(3), 0);
							// For margin ["10","20"], indices 2 and 3 read as "" and take the
							// fallback 0. If convertToInt parses the first two, this gives
							// Rect(10, 20, 0, 0).
							configModel.marginRect = new Rect(intMarginLeft, intMarginTop, intMarginRight, intMarginBottom);
						}

						//hidePayPage
						configModel.hidePayPage = dataObject.optBoolean("hidePayPage");

						//language
						configModel.language = dataObject.optString("language");
						
						//publisher
						configModel.publisher = dataObject.optString("publisher");

                        //Copyright
                        configModel.copyrightIssue = dataObject.optInt("copyrightIssue");



                        //testUsers
                        JSONArray testUsers = dataObject.optJSONArray("testUsers");
                        // An absent array keeps the previous list, while an empty array clears it.
                        // The login and product lists below follow the same rule.
                        if(testUsers != null){
                            configModel.testUserList.clear();
                            for(int j = 0; j < testUsers.length(); j++){
                                configModel.testUserList.add(testUsers.optString(j));
                            }
                        }
                        
                        //loginList
                        JSONArray loginList = dataObject.optJSONArray("loginList");
                        if(loginList != null) {
                        	configModel.loginTypeList.clear();
                        	for(int j = 0; j < loginList.length(); j++) {
                        		configModel.loginTypeList.add(loginList.getString(j));
                        	}
                        }
                        
                        //productList
                        JSONArray productIdSet = dataObject.optJSONArray("productIdSet");
                        if(productIdSet != null) {
                        	configModel.productList.clear();
                        	for(int j = 0; j < productIdSet.length(); j++) {
                        		configModel.productList.add(productIdSet.optString(j));
                        	}
                        }
                        
                        //AppsFlyer
                        JSONObject appsInfo = dataObject.optJSONObject("AppsFlyer");
                        if(appsInfo != null){
                            configModel.appsFlyerDevKey = appsInfo.optString("devKey");
                            // optString returns "" for a missing devKey, so this length check is
                            // what skips AppsFlyer setup when no key was sent.
                            if(configModel.appsFlyerDevKey.length() > 0) {
            					// AppsFlyer calls run on the UI thread in this order: init with
            					// the key, then start tracking, deep-link data and session report,
            					// all on mActivity.
            					mActivity.runOnUiThread(
            							new Runnable() {
											
											@Override
											public void run() {
												AppsFlyerLib.getInstance().init(configModel.appsFlyerDevKey, null, mActivity.getApplicationContext());
	    	                        			AppsFlyerLib.getInstance().startTracking(mActivity.getApplication());
	    	                        			AppsFlyerLib.getInstance().sendDeepLinkData(mActivity);
	    	                        			AppsFlyerLib.getInstance().reportTrackSession(mActivity); 
											}
										});
                            }else {
                            	GBLog.i("GameBegin = ", "appsFlyerDevKey为空，没有传，找平台看下");
                            }
                        }
                        
                        
                        //TapDB
                        JSONObject tapObject = dataObject.optJSONObject("tyrantdb");
                        if(tapObject != null){
                            configModel.tapdbAppId = tapObject.optString("appId");
                            configModel.tapdbChannel = tapObject.optString("channel");
                            configModel.tapdbDebug = tapObject.optBoolean("tapdbDebug");
                            // Both appId and channel must be non-empty. Otherwise only a log line
                            // is written and the tracker is not initialised.
                            if(configModel.tapdbAppId.length() > 0 && configModel.tapdbChannel.length() > 0) {
            					mActivity.runOnUiThread(
            							new Runnable() {
											@Override
											public void run() {
												TyrantdbGameTracker.init(mActivity, configModel.tapdbAppId, configModel.tapdbChannel, null, false);
											}
										});
                            }else {
                            	GBLog.i("GameBegin = ", "tapDBAppId为空，没有传，找平台看下");
                            }
                        }
                        
                        //谷歌公钥
                        JSONObject googleObject = dataObject.optJSONObject("google");
                        if(googleObject != null) {
                        	configModel.googleBase64 = googleObject.optString("base64");
                        	if(configModel.googleBase64.length() > 0) {
                        		// Billing setup is posted to the UI thread only when a non-empty
                        		// "base64" value arrived in the "google" object.
                        		mActivity.runOnUiThread(
    									new Runnable() {			
    										@Override
    										public void run() {
    											SeaGoogleIAPManager.getInstance().googleIAPInit(mActivity);
    										}
    									});
                        	}else {
                        		GBLog.e("Config", "平台服务端oogleBase64没有配置啊，去捶一下");
                        	}
                        }
                        
                        //googleServerClientId
                        configModel.googleServerClientId = dataObject.optString("googleServerClientId");
						// lineChannelId
						configModel.lineChannelId = dataObject.optString("lineChannelId");

						
						//支付界面返回按钮
                        configModel.payCloseType = dataObject.optInt("payCloseType");

                        //share
						JSONObject shareObject = dataObject.optJSONObject("share");
						if(shareObject != null) {
							configModel.shareLink = shareObject.optString("link");
						}
						
						//fortumo
						JSONObject fortumo = dataObject.optJSONObject("fortumo");
						if(fortumo != null) {
							configModel.fortumoServiceId = fortumo.optString("serviceId");
							configModel.fortumoInAppSecret = fortumo.optString("inAppSecret");
						}
						
						//upay
						JSONObject upayObject = dataObject.optJSONObject("upay");
						if(upayObject != null) {
							configModel.upayappKey = upayObject.optString("appKey");
							configModel.upaysecret = upayObject.optString("secret");
							configModel.upaychannelKey = upayObject.optString("channelKey");
							configModel.upaybuildDate = upayObject.optString("buildDate");
						}
						
						//BluePay
						JSONObject bluePayObject = dataObject.optJSONObject("bluepay");
						if(bluePayObject != null) {
							configModel.bluePaySecret = bluePayObject.optString("secret");
							configModel.bluePayProductId = bluePayObject.optString("productId");
						}

                        //BulletinUrl
                        configModel.tipsUrl = dataObject.optString("bulletinUrl");

                        //隐私声明
                        configModel.privacyUrl = dataObject.optString("privacyUrl");

                        //remindTimerInterval
                        String updateCustomerTime = dataObject.optString("updateCustomerTime");
                        // An empty or missing value keeps the previous interval. A non-numeric
                        // value makes parseInt throw, which leads to the toast and a retry.
                        // SeaHttpCustomerRequest reads this field as minutes between polls.
                        if((updateCustomerTime != null) && (updateCustomerTime.length() > 0)) {
                            configModel.updateCustomerTime = Integer.parseInt(updateCustomerTime);
                        }

                        // Only the exact value 1 hides the float button. A missing key defaults to
                        // 0, which shows it.
                        int ishide = dataObject.optInt("isHideFloatBtn", 0);
                        configModel.isHideFloatBtn = ishide == 1;

                        JSONObject location = dataObject.optJSONObject("menuView");
                        // btnX and btnY change only when "menuView" is present and otherwise keep
                        // their earlier values.
                        if(location != null){
                            configModel.btnX = location.optInt("x");
                            configModel.btnY = location.optInt("y");
                        }

                        // Reached only after every field above was parsed without an exception, so
                        // a failed or cut-off load leaves this flag as it was.
                        configModel.isConfigSuccess = true;
                        // A pending login flag starts login on the UI thread. The flag is cleared
                        // right after posting so that a later config load does not start login
                        // again.
                        if(GameModel.getInstance().isClickLogin){
                            mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            SeaLoginManager.getInstance().initLogin();
                                        }
                                    });
                            GameModel.getInstance().isClickLogin = false;
                        }
					}else {
						GBLog.i("SeaHttpConfigRequest", "config请求到了错误信息了");
					}

					// Logged for both success and error codes, but not after the early return on a
					// missing data object.
					GBLog.i("jsonString = ", jsonString);
					
				}catch (Exception e) {
					e.printStackTrace();
					// Covers network, JSON and parseInt failures alike: the toast is shown on the
					// UI thread, and then another request is scheduled.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GBToast.showToast(mActivity, "Can't to connect to the server...");
						}
					});
					// There is no retry counter, so each failure schedules another attempt until a
					// request gets through without an exception.
					reRequest();

				}
			}
		}).start();
	}

	/**
	 * Waits five seconds, then calls request(), which starts a fresh worker thread.
	 */
	private void reRequest(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is built inside the UI-thread runnable so that it binds to the main
				// looper. The no-argument Handler constructor throws on a thread that has no
				// looper, such as the request thread.
				Handler handler = new Handler();
				Runnable run = new Runnable(){
					@Override
					public void run() {
						request();
					}
				};
				handler.postDelayed(run, 5*1000);
			}
		});
	}
}
