package com.bluepay.pay;

/** Stand-in for BluePay's payment outcome: 200 paid, 603 cancelled by the user. */
public class BlueMessage {

    private final int mCode;
    private final String mTransactionId;

    public BlueMessage(int code, String transactionId) {
        mCode = code;
        mTransactionId = transactionId;
    }

    public int getCode() {
        return mCode;
    }

    public String getTransactionId() {
        return mTransactionId;
    }
}
