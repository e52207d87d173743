/*
 * Parses a purchase's JSON once and keeps the raw text and signature beside the extracted fields.
 */
package com.milavia.sdk.pay.iaputil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, built from the purchase JSON the billing service returns and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Text that is not valid JSON throws JSONException. handleActivityResult and
        // queryInventoryAsync catch it.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so a purchase without productId is stored in
        // Inventory under "".
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }
}
