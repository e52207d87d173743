/*
 * Posts the caller's parameters to the URL_GB_SDK_LOGIN endpoint on a new thread. When the JSON
 * reply's code is "1", it builds a user model from the data object under the "GameBegin" label.
 * The success flag, server message and user model are passed to listener.login on the worker
 * thread, and GameModel's isDebug flag, read at run time, picks the URL.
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

public class SeaHttpLoginRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaLoginModel loginModel = new SeaLoginModel();
                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_LOGIN),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        // Set before the code check so a rejected login still reports the server's
                        // text; an empty message keeps the model's default.
                        loginModel.message = desc;
                    }

                    if(code != null && code.equalsIgnoreCase("1")){

                        JSONObject dataJson = jsonObject.optJSONObject("data");

                        loginModel.setUserModel(dataJson,"GameBegin");
                        loginModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Any exception, including one from setUserModel, ends here with isSuccess
                    // false before the listener is told.
                    loginModel.isSuccess = false; // failed
                }

                if(listener != null){
                    listener.login(loginModel.isSuccess, loginModel.message, loginModel.userModel);
                }
            }
        }).start();
    }
}
