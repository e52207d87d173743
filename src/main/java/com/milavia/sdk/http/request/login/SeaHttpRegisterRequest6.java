/*
 * Registers an account on a new background thread, posting the parameters to the debug or live
 * register address picked by GameModel's isDebug flag. The reply is read as in the email variant.
 * A code of "1" builds the user model from "data" under the "GameBegin" tag, and the result
 * reaches the listener's login callback on the worker thread.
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

public class SeaHttpRegisterRequest6 {

	public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
					
				String param = URLConnectionHelper.makeUrlParam(paramMap);
				
				SeaLoginModel loginModel = new SeaLoginModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_REGISTER), param , true, context );

					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");

					if(message != null && message.length() > 0){
						loginModel.message = message;
					}
					if(code != null && code.equalsIgnoreCase("1")){
						loginModel.setUserModel(jsonObj.optJSONObject("data"), "GameBegin");
						loginModel.isSuccess = true;
					}
					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure in the network call, in parsing, or in building the user model
					// reports failure. A message already read from the reply is kept.
					loginModel.isSuccess = false;
				}

				if(listener != null){
					listener.login(loginModel.isSuccess , loginModel.message , loginModel.userModel );
				}
			}
		}).start();
	}
}
