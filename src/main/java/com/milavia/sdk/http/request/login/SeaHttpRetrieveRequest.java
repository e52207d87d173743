/*
 * Posts the parameters on a new background thread to the debug or live send-email address. Only
 * the reply's message text is handed to the listener's one-argument message callback.
 */
package com.milavia.sdk.http.request.login;

import android.content.Context;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpRetrieveRequest {
	
	public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				String param = URLConnectionHelper.makeUrlParam(paramMap);

				String message;
				String jsonString;
				try {
					jsonString = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_SEND_EMAIL) , param , true, context );

					JSONObject jsonObj = new JSONObject(jsonString);
					// The reply code is not checked here. A reply without a message key yields an
					// empty string, and only an exception replaces the text with "error".
					message = jsonObj.optString("message");

					GBLog.i("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					message = "error";
				}

				if(listener != null){
					listener.message(message);
				}
			}
		}).start();
	}

}
