/*
 * Posts the caller's parameters to the URL_GB_SDK_GUEST_FB_BIND endpoint on a new thread. On a
 * code of "1" it builds the user from the reply's data object under the "Facebook" label via
 * SeaLoginModel.setUserModel. The result reaches listener.login as a success flag, message and
 * user model, on the worker thread rather than the UI thread.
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

public class SeaHttpFBBindRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // paramMap is read here on the worker thread, so it must stay unchanged after
                // request returns.
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaLoginModel loginModel = new SeaLoginModel();
                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GUEST_FB_BIND),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        loginModel.message = desc;
                    }

                    if(code != null && code.equalsIgnoreCase("1")){

                        // optJSONObject returns null when data is missing or not an object; that
                        // null is passed on to setUserModel as is.
                        JSONObject dataJson = jsonObject.optJSONObject("data");

                        loginModel.setUserModel(dataJson,"Facebook");
                        // isSuccess is set only after setUserModel returns, so an exception inside
                        // it reports failure.
                        loginModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    loginModel.isSuccess = false; // failed
                }

                if(listener != null){
                    listener.login(loginModel.isSuccess, loginModel.message, loginModel.userModel);
                }
            }
        }).start();
    }
}
