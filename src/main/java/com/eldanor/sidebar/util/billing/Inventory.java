/*
 * Collects what one inventory query found, keyed by SKU, for lookups by IabHelper's listeners.
 */
package com.eldanor.sidebar.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details found by an inventory query.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public Purchase getPurchase(String sku) {
        // Null when the SKU is not owned.
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Package-private, so only the billing code fills it; a second purchase with the same SKU
     * replaces the first.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
