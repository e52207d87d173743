/*
 * Sends the caller's parameters as a GET to the URL_GB_SDK_EMAIL_CHANGE_PSD endpoint on a new
 * thread. It reports the outcome through listener.message as a success flag plus the server's
 * message text. The debug or release URL is picked from GameModel's isDebug flag when the thread
 * runs.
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

public class SeaHttpChangePsdRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                SeaCallbackModel callbackModel = new SeaCallbackModel();
                try
                {
                    String jsonStr = URLConnectionHelper.get(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_EMAIL_CHANGE_PSD),
                            UrlParam, true, context);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    String code = jsonObject.optString("code");
                    // The message is copied before the code is checked, so a rejected request
                    // still carries the server's explanation; an empty or missing message leaves
                    // the model's default.
                    String desc = jsonObject.optString("message");

                    if(desc != null && desc.length() > 0)
                    {
                        callbackModel.message = desc;
                    }

                    if(code != null && code.equalsIgnoreCase("1")){
                        callbackModel.isSuccess = true; // success
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    // Any exception from the call or from JSON parsing lands here and forces
                    // isSuccess false; the GBLog line above is then skipped.
                    e.printStackTrace();
                    callbackModel.isSuccess = false; // failed
                }

                if(listener != null){
                    listener.message(callbackModel.isSuccess, callbackModel.message);
                }
            }
        }).start();
    }
}
