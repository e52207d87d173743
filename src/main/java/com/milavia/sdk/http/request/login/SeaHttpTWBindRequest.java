/*
 * Posts bind parameters on a new background thread to the debug or live address picked by
 * GameModel's isDebug flag. A reply code of "1" builds the user model from the reply's "data"
 * object, tagged "Twitter". The outcome goes to the listener's login callback on the worker
 * thread.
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

public class SeaHttpTWBindRequest {
	
	public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				String param = URLConnectionHelper.makeUrlParam(paramMap);

				SeaLoginModel loginModel = new SeaLoginModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GUEST_TW_BIND), param , true, context ); 

					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");

					if(message != null && message.length() > 0){
						loginModel.message = message;
					}

					// Both the success flag and the user model depend on this check. Any other
					// code leaves the user model unset by this request, and a non-empty message is
					// still passed on.
					if(code != null && code.equalsIgnoreCase("1")){
						loginModel.setUserModel(jsonObj.optJSONObject("data"), "Twitter");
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
