package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (billing is not rebuilt), answering as the
 * service does with no network: billing is supported, nothing is owned, and a purchase screen
 * started through it ends unpaid (a cancel). Only a test's own call to completeNextPurchase()
 * makes the next purchase screen answer paid: its result then carries the purchase JSON and a
 * signature, and the product stays owned until it is consumed.
 */
public class InAppBillingService {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.stand_in.PURCHASE";
    private static final String TAG = "PlayBilling";
    private static InAppBillingService sInstance;
    private static boolean sPayNext;

    private final Context mContext;
    /** Owned purchases by purchase token: the purchase JSON. */
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    private InAppBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized InAppBillingService connect(Context context) {
        if (sInstance == null) {
            sInstance = new InAppBillingService(context);
        }
        return sInstance;
    }

    /** For tests only: the next purchase screen answers paid. */
    public static void completeNextPurchase() {
        sPayNext = true;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (String json : mOwned.values()) {
            if (sku.equals(productId(json))) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        Intent screen = new Intent(ACTION_PURCHASE)
                .putExtra("packageName", packageName)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : mOwned.values()) {
            items.add(productId(json));
            data.add(json);
            signatures.add(sign(json));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * What the purchase screen started with the buy intent answers: a cancel, or for a purchase a
     * test made paid, RESULT_OK with the purchase JSON and its signature.
     */
    public synchronized Instrumentation.ActivityResult purchaseScreen(Intent screen) {
        if (!sPayNext) {
            Log.i(TAG, "purchase cancelled " + screen.getStringExtra("productId"));
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        sPayNext = false;
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", screen.getStringExtra("productId"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(token, json);
        Log.i(TAG, "purchased " + json);
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static String productId(String json) {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
