package com.bluepay.interfaceClass;

/** Stand-in for BluePay's initialisation callback. */
public interface BlueInitCallback {

    void initComplete(String code, String desc);
}
