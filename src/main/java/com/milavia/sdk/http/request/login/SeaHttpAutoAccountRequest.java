/*
 * Sends the caller's parameters as a POST to the URL_GB_SDK_GET_NAME endpoint on a new thread. It
 * copies the JSON reply's message, and on code "1" its data text, into a SeaCallbackModel, then
 * passes the whole model to listener.message. GameModel's isDebug flag, read when the thread runs,
 * picks the debug or release URL.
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

public class SeaHttpAutoAccountRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The map is encoded here on the worker thread, so the caller must not change it
                // after request returns.
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaCallbackModel callbackModel = new SeaCallbackModel();
                try
                {
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GET_NAME),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        callbackModel.message = desc;
                    }

                    // Example: {"code":"1","message":"ok","data":"x"} gives isSuccess true,
                    // message "ok" and data "x". Any other code keeps the message but leaves
                    // isSuccess and data at the model's defaults.
                    if(code != null && code.equalsIgnoreCase("1")){
                        callbackModel.data = jsonObject.optString("data");
                        callbackModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    callbackModel.isSuccess = false; // failed
                }

                if(listener != null){
                    listener.message(callbackModel);
                }
            }
        }).start();
    }
}
