/*
 * Resets a password by email on a new background thread, sending the parameters by GET to the
 * debug or live address chosen by GameModel's isDebug flag. Only the reply's code and message are
 * used. They fill a SeaCallbackModel, whose success flag and message go to the listener's
 * two-argument message callback on the worker thread.
 */
package com.milavia.sdk.http.request.login;

import android.content.Context;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaCallbackModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpResetPsdRequest {
	
	public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
		
		new Thread(new Runnable() {
			

			@Override
			public void run() {
					
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				
				SeaCallbackModel callbackModel = new SeaCallbackModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_EMAIL_RESET_PSD), param, true, context );

					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");

					if(message != null && message.length() >0){
						callbackModel.message = message;
					}
					// A code of "1" is the sole success case. Any other code, including a missing
					// one, leaves isSuccess untouched here.
					if(code != null && code.equalsIgnoreCase("1")){
						callbackModel.isSuccess = true;
					}
					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					callbackModel.isSuccess = false;
				}

				if(listener != null){
					listener.message(callbackModel.isSuccess , callbackModel.message );
				}
			}
		}).start();
	}
}
