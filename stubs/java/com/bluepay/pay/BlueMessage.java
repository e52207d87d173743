package com.bluepay.pay;

/** Stand-in for BluePay's payment outcome: 200 paid, 603 cancelled by the user. */
public class BlueMessage {

    private final int mCode;

    public BlueMessage(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
