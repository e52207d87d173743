package com.bluepay.pay;

import java.util.UUID;

/** Stand-in for BluePay's helper: a fresh unique transaction id each call. */
public class ClientHelper {

    public static String generateTid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
