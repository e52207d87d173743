/*
 * Posts the caller's parameters to the URL_GB_SDK_GUEST_LINE_BIND endpoint on a new thread. When
 * the JSON reply's code is "1", it builds a user model from the data object under the "Line"
 * label. listener.login receives the success flag, the server's message and the user model on the
 * worker thread, and the debug or release URL follows GameModel's isDebug flag.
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

public class SeaHttpLineBindRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaLoginModel loginModel = new SeaLoginModel();
                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GUEST_LINE_BIND),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    // optString yields an empty string for a missing key, so the length test alone
                    // skips absent messages.
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        loginModel.message = desc;
                    }

                    if(code != null && code.equalsIgnoreCase("1")){

                        JSONObject dataJson = jsonObject.optJSONObject("data");

                        loginModel.setUserModel(dataJson,"Line");
                        loginModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Covers a throwing request, unparsable JSON or a throw from setUserModel; the
                    // trace is printed and the listener is still called.
                    loginModel.isSuccess = false; // failed
                }

                if(listener != null){
                    listener.login(loginModel.isSuccess, loginModel.message, loginModel.userModel);
                }
            }
        }).start();
    }
}
