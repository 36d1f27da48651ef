package com.drasano.emojipoptw.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and SKU details, by SKU, as read by IapHelper.queryInventoryAsync.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    /** The owned purchase of the SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** The details of the SKU, or null when they were not queried or the store has none. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuDetails.put(d.getSku(), d);
    }
}
