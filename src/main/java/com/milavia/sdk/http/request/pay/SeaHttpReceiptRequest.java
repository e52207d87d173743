/*
 * Sends a receipt to the server and reports the reply. The sorted parameter map is turned into a
 * parameter string and posted to the receipt URL, which the debug flag selects. The JSON answer's
 * status, message and topupId then go to the listener, along with the status value that was sent.
 */
package com.milavia.sdk.http.request.pay;

import com.milavia.sdk.FunSDKListener;
import com.milavia.sdk.http.HttpURL;
import com.milavia.sdk.http.URLConnectionHelper;
import com.milavia.sdk.model.GameModel;
import com.milavia.sdk.util.log.GBLog;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SeaHttpReceiptRequest {

    private static String TAG = SeaHttpReceiptRequest.class.getSimpleName();

    public void request(TreeMap<String, String> tm, final FunSDKListener listener) {
        String paramStr = URLConnectionHelper.makeUrlParam(tm);
        GBLog.i(TAG,"paramStr = "+paramStr);
        String requestUrl = HttpURL.URLString(GameModel.getInstance().isDebug, HttpURL.URL_GB_SDK_GP_RECEIPT);
        GBLog.i(TAG,"url = "+requestUrl);
        // Read before the post so the callback can hand the sent status back, which lets the
        // caller decide which step follows.
        final String receiptStatus = tm.get("status");
        URLConnectionHelper.postVoucher(requestUrl, paramStr, 0L, 5 * 1000L, new URLConnectionHelper.ConnectVoucherListener() {

            @Override
            public void afterConnected(String receipt) {
                GBLog.i(TAG,"receipt = "+receipt);
                try {
                    JSONObject jsonObject = new JSONObject(receipt);
                    // A reply without a boolean status throws here and is caught below, so the
                    // listener is not called at all.
                    final boolean status = jsonObject.getBoolean("status");
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    String message = "";
                    String topupId = "";
                    // Without a data object, message and topupId reach the listener as empty
                    // strings.
                    if(dataJson!=null){
                        message = dataJson.optString("message");
                        topupId = dataJson.optString("topupId");
                    }
                    if(listener!=null){
                        listener.purchase(status,message,topupId,receiptStatus);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
