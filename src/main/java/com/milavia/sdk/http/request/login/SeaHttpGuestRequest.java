/*
 * Requests a guest login by posting an empty parameter set to the URL_GB_SDK_GUEST endpoint on a
 * new thread. It fills a SeaLoginModel from the JSON reply, building the user under the "Guest"
 * label when code is "1". It takes no parameter map and calls the four-argument listener.login
 * with false as its last argument.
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

public class SeaHttpGuestRequest {
    public void request(final Context context, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh empty map, so makeUrlParam encodes no caller fields for this call.
                HashMap<String, String> paramMap = new HashMap<String, String>();
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);

                SeaLoginModel loginModel = new SeaLoginModel();

                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GUEST),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        loginModel.message = desc;
                    }

                    // Any code other than "1" (ignoring case) keeps the message but leaves
                    // isSuccess and userModel at the model's defaults.
                    if(code != null && code.equalsIgnoreCase("1")){

                        JSONObject dataJson = jsonObject.optJSONObject("data");

                        loginModel.setUserModel(dataJson, "Guest");
                        loginModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();

                    loginModel.isSuccess = false; // failed
                }

                if(listener != null){
                    // Runs on the worker thread, after both the success path and a caught
                    // exception.
                    listener.login(loginModel.isSuccess, loginModel.message, loginModel.userModel, false);
                }
            }
        }).start();
    }
}
