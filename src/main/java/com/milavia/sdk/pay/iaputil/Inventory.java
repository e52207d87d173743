/*
 * Holds owned purchases keyed by product id. A second purchase with the same id replaces the
 * first, and an unknown id gives null.
 */
package com.milavia.sdk.pay.iaputil;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned in-app purchases, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
