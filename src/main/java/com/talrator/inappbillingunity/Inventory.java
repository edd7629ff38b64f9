/*
 * Maps product ids to purchases; adding a second purchase with the same product id replaces the
 * first, and erasing an absent id does nothing.
 */
package com.talrator.inappbillingunity;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases by product id.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
