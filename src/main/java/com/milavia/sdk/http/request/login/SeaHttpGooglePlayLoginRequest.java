/*
 * Posts the caller's parameters to the URL_GB_SDK_GOOGLE_AUTH endpoint on a new thread. It
 * converts the JSON reply into a SeaLoginModel whose user comes from the data object under the
 * "GooglePlay" label. Only code "1" counts as success, and the flag, message and user model go to
 * listener.login on the worker thread.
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

public class SeaHttpGooglePlayLoginRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // paramMap is encoded here, after request has returned, so the caller must leave
                // it unchanged.
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaLoginModel loginModel = new SeaLoginModel();
                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GOOGLE_AUTH),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        loginModel.message = desc;
                    }

                    if(code != null && code.equalsIgnoreCase("1")){

                        // Null when data is absent or not a JSON object; setUserModel receives it
                        // either way.
                        JSONObject dataJson = jsonObject.optJSONObject("data");

                        loginModel.setUserModel(dataJson,"GooglePlay");
                        // Set after setUserModel, so a throw there leaves the catch block to set
                        // false.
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
