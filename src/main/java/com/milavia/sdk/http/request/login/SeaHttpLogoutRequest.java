/*
 * Posts the caller's parameters to the URL_GB_SDK_LOGOUT endpoint on a new thread and logs whether
 * the reply's code was "1". It then calls listener.logout(true) on the UI thread, whatever the
 * server answered and even if the request threw.
 */
package com.milavia.sdk.http.request.login;

import android.app.Activity;
import android.content.Context;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.HashMap;

import org.json.JSONObject;

public class SeaHttpLogoutRequest {
    public void request(final Context context, final HashMap<String, String> paramMap, final FunSDKListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UrlParam = URLConnectionHelper.makeUrlParam(paramMap);
                try
                {
                    // Uses the two-argument post overload, with no flag or context.
                    String jsonStr = URLConnectionHelper.post(HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_LOGOUT),
                            UrlParam);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String code = jsonObject.optString("code");
                    if(code != null && code.equalsIgnoreCase("1")){
                        GBLog.i("SeaHttpLogoutRequest", "Logout success");
                    }
                    GBLog.i("jsonString = ", jsonStr);

                } catch (Exception e)
                {
                    // The error is only printed; control still falls through to the UI-thread
                    // callback below.
                    e.printStackTrace();
                }

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // context must be an Activity for the cast above to succeed. The cast sits
                        // outside the try, so a non-Activity context throws on the worker thread
                        // and the listener is never called.
                        if(listener != null){
                            listener.logout(true);
                        }
                    }
                });
            }
        }).start();
    }
}
