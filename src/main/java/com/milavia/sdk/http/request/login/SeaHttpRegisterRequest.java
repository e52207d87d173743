/*
 * Registers an account by email on a new background thread. It sends the parameters by GET to the
 * debug or live address picked by GameModel's isDebug flag. The JSON reply fills a SeaLoginModel,
 * which is passed to the listener's login callback; that callback runs on the worker thread, not
 * the caller's.
 */
package com.milavia.sdk.http.request.login;

import android.content.Context;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaLoginModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpRegisterRequest {

	public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
					
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				
				SeaLoginModel loginModel = new SeaLoginModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_EMAIL_REGISTER), param , true, context );

					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");

					if(message != null && message.length() > 0){
						loginModel.message = message;
					}
					// Only a code of "1" counts as success. A missing code reads as an empty
					// string under optString, so that reply fails, but any non-empty message is
					// still passed on.
					if(code != null && code.equalsIgnoreCase("1")){
						loginModel.setUserModel(jsonObj.optJSONObject("data"), "GameBegin");
						loginModel.isSuccess = true;
					}
					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					loginModel.isSuccess = false;
				}

				if(listener != null){
					listener.login(loginModel.isSuccess , loginModel.message , loginModel.userModel );
				}
			}
		}).start();
	}
}
