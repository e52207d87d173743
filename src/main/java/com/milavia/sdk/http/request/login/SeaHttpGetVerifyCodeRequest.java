/*
 * Sends the caller's parameters as a GET to the URL_GB_SDK_SEND_VERIFY_CODE endpoint on a new
 * thread. It reports the success flag and the server's message through listener.message on the
 * worker thread, with the URL chosen by GameModel's isDebug flag.
 */
package com.milavia.sdk.http.request.login;

import android.content.Context;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.model.SeaCallbackModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpGetVerifyCodeRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaCallbackModel callbackModel = new SeaCallbackModel();
                try
                {
                    String jsonStr = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_SEND_VERIFY_CODE),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    // optString gives an empty string, never null, for a missing key, so the
                    // length test is what skips absent messages.
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        callbackModel.message = desc;
                    }

                    // Example: {"code":"1","message":"sent"} gives isSuccess true and message
                    // "sent". {"code":"0"} leaves isSuccess at the model's default and the message
                    // unchanged.
                    if(code != null && code.equalsIgnoreCase("1")){
                        callbackModel.data = jsonObject.optJSONObject("data");
                        callbackModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    callbackModel.isSuccess = false; // failed
                }

                // Runs on the worker thread, and also after a caught exception, so the listener is
                // told in both cases.
                if(listener != null){
                    listener.message(callbackModel.isSuccess, callbackModel.message);
                }
            }
        }).start();
    }
}
