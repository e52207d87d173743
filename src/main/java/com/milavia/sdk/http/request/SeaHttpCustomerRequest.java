/*
 * Polls the customer-message endpoint and raises a feedback reminder when the server's lastTms is
 * newer than the locally stored timestamp. The first request(Activity, map) call creates a Handler
 * on the UI thread and starts the task loop. Later calls only fire one extra request with the new
 * map. Each task run sends a request and then reschedules itself after updateCustomerTime minutes.
 * It stops when the interval is under 59 seconds or the activity is finishing or destroyed.
 */
package com.milavia.sdk.http.request;

import android.app.Activity;
import android.os.Handler;

import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.ui.floating.GBFloatManager;
import com.milavia.sdk.util.GBSharedPreferences;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpCustomerRequest {
	
	private Activity mContext;
	private HashMap<String, String> mMap;
	
	/**
	 * Stays null until the first call, and serves as the marker that the polling loop has started.
	 */
	private Handler mHanlder;
	
	private Runnable task = new Runnable(){
		@Override
		public void run() {
			// Polling ends with the activity, so the posted task lets it go.
			if (mContext.isFinishing() || mContext.isDestroyed()) {
				return;
			}
			request();
			// updateCustomerTime 2 gives 120000 ms and another poll later. A value of 0 gives 0
			// ms, which is under the 59-second floor, so polling stops after this request.
			long addTime = GameModel.getInstance().configModel.updateCustomerTime * 60 * 1000;
			if(addTime < 59*1000){
				return;
			}
			mHanlder.sendEmptyMessage(1);
			mHanlder.postDelayed(this, addTime);
		}
	};
	
	public SeaHttpCustomerRequest() {
		super();
	}
	
	
	public void request(Activity context, HashMap<String, String> map){
		mMap = map;
		mContext = context;
		if(mHanlder == null){
			mContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mHanlder = new Handler();
					repeatRequest();
				}
			});
		}else{
			// Later calls do not start a second loop; they only send one request with the new map.
			request();
		}
		
	}
	
	private void request() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String param = URLConnectionHelper.makeUrlParam(mMap);
				try{
					String jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_CUSTOMER_MESSAGE), param);
					JSONObject jsonObject = new JSONObject(jsonString);
					String code = jsonObject.optString("code");
					JSONObject dataObject =  jsonObject.optJSONObject("data");
					if (code != null && code.equalsIgnoreCase("1") && dataObject != null){
						String lastTms = dataObject.optString("lastTms");
						GameModel.getInstance().showRemindTimeStamp = lastTms;
						checkFeedback(mContext, lastTms);
					}

					GBLog.i("jsonString = ", jsonString);
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void repeatRequest(){
		// The 10 ms delay makes the first poll run almost at once on the UI thread.
		mHanlder.postDelayed(task, 10);
	}
	
	private void checkFeedback(Activity activity, String remindTime) {
		
		if(activity == null) {
			return;
		}
		
		String localTime = GBSharedPreferences.getFeedbackTimeStamp(activity);

		// "0" means there is nothing to remind about. The check compares text, not numbers, so it
		// follows numeric order only when both stamps have the same number of digits: "9" sorts
		// after "10".
		if((remindTime != null) &&
			(remindTime.compareToIgnoreCase("0") != 0) &&
			(remindTime.compareToIgnoreCase(localTime) > 0)) {
			GameModel.getInstance().isShowRemind = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GBFloatManager.getInstance().feedbackUpdate();
				}
			});
		}else {
			GameModel.getInstance().isShowRemind = false;
		}
	}
}
