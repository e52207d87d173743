package com.bluepay.pay;

/** Stand-in for BluePay's payment callback: onPrepared gives the transaction id, onFinished the outcome. */
public interface IPayCallback {

    void onFinished(BlueMessage message);

    String onPrepared();
}
