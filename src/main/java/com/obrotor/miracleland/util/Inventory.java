/*
 * Keyed by SKU, so a later purchase with the same SKU replaces the earlier one, and an SKU the
 * user does not own gives null.
 */
package com.obrotor.miracleland.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app purchases the user owns, by SKU.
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
