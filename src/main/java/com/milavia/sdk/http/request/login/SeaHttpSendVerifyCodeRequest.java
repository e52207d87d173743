/*
 * Checks a verification code on a new background thread, sending the parameters by GET to the
 * debug or live address chosen by GameModel's isDebug flag. A reply code of "1" marks success and
 * stores the reply's "data" object on a SeaCallbackModel. The listener's message callback then
 * receives only the success flag and message, on the worker thread.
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

public class SeaHttpSendVerifyCodeRequest {
	
	public void request(final Context context,final HashMap<String, String> paramMap, final FunSDKListener listener){
		
		new Thread(new Runnable() {
			

			@Override
			public void run() {
					
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				
				SeaCallbackModel callbackModel = new SeaCallbackModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_CHECK_VERIFY_CODE),param, true, context ); 
					
					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");

					if(message != null && message.length() > 0){
						callbackModel.message = message;
					}

					if(code != null && code.equalsIgnoreCase("1")){
						callbackModel.data = jsonObj.optJSONObject("data");
						callbackModel.isSuccess = true;
					}
					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					// A network or parse failure reports failure, so a code that could not be
					// checked is handled like a rejected one.
					callbackModel.isSuccess = false;
				}

				if(listener != null){
					listener.message(callbackModel.isSuccess , callbackModel.message );
				}
			}
		}).start();
	}

}
