package com.bluepay.pay;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the BluePay billing service (billing is not rebuilt). Every payment asks the
 * callback for its transaction id and then ends unpaid (603, user cancel). Only a test's own call
 * to completeNextPayment() makes the next payment end paid (200).
 */
public class BluePay {

    static final String TAG = "BluePay";
    private static BluePay sInstance;
    private static boolean sPayNext;

    public static synchronized BluePay getInstance() {
        if (sInstance == null) {
            sInstance = new BluePay();
        }
        return sInstance;
    }

    /** For tests only: the next payment ends paid. */
    public static void completeNextPayment() {
        sPayNext = true;
    }

    public static void setLandscape(boolean landscape) {
        Log.i(TAG, "landscape=" + landscape);
    }

    public void payBySMS(Activity activity, String transactionId, String currency, String price, int smsId,
                         String propsName, boolean isShowDialog, IPayCallback callback) {
        pay("payBySMS", price, callback);
    }

    public void payBySMSV2(Activity activity, String transactionId, String currency, String price, int smsId,
                           String propsName, String shortCode, boolean isShowDialog, IPayCallback callback) {
        pay("payBySMSV2", price, callback);
    }

    public void payByCashcard(Activity activity, String customId, String transactionId, String propsName,
                              String publisher, String cardNo, String serialNo, IPayCallback callback) {
        pay("payByCashcard", cardNo, callback);
    }

    public void payByWallet(Activity activity, String customId, String transactionId, String currency, String price,
                            String propsName, String publisher, String scheme, boolean isShowDialog, IPayCallback callback) {
        pay("payByWallet", price, callback);
    }

    public void payByBank(Activity activity, String transactionId, String currency, String price, String propsName,
                          String publisher, boolean isShowDialog, IPayCallback callback) {
        pay("payByBank", price, callback);
    }

    /**
     * Unlike BluePay, no payment screen, SMS or charge happens. Every pay method ends here, gets
     * the transaction id from the callback and reports 603. Only the first payment after
     * completeNextPayment() reports 200.
     */
    private void pay(String method, String amount, IPayCallback callback) {
        String tid = callback.onPrepared();
        int code = sPayNext ? 200 : 603;
        sPayNext = false;
        Log.i(TAG, method + " " + amount + " tid=" + tid + " code=" + code);
        callback.onFinished(new BlueMessage(code));
    }
}
