/*
 * Verifies a token on a new background thread by posting the parameters to the debug or live
 * verify address picked by GameModel's isDebug flag. It uses the post overload that takes no
 * context. Only the code and message are read and no user model is built; the listener's
 * four-argument login callback receives true as its last argument.
 */
package com.milavia.sdk.http.request.login;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaLoginModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpVerifyTokenRequest {
	
	public void request(final HashMap<String, String> paramMap, final FunSDKListener listener){

		new Thread(new Runnable() {

			@Override
			public void run() {

				String param = URLConnectionHelper.makeUrlParam(paramMap);

				SeaLoginModel loginModel = new SeaLoginModel();
				String jsonString;
				try {
					jsonString = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_VERFY_TOKEN), param); 

					JSONObject jsonObj = new JSONObject(jsonString);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");
					if(message != null && message.length() > 0){
						loginModel.message = message;
					}
					// Success rests on the code "1" alone; the reply's data is not parsed here.
					if(code != null && code.equalsIgnoreCase("1")){
						loginModel.isSuccess = true;
					}
					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					loginModel.isSuccess = false;
				}

				if(listener != null){
					listener.login(loginModel.isSuccess , loginModel.message , loginModel.userModel  , true );
				}
				
			}
		}).start();
		
	}
	
}
