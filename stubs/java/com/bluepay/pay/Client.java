package com.bluepay.pay;

import android.app.Activity;
import android.util.Log;

import com.bluepay.interfaceClass.BlueInitCallback;

/** Stand-in for BluePay's client set-up: initialisation always completes with "200". */
public class Client {

    public static void init(Activity activity, BlueInitCallback callback) {
        Log.i(BluePay.TAG, "init");
        callback.initComplete("200", "init success");
    }
}
