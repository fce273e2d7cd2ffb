/*
 * Wraps one purchase record: the signed JSON is kept unchanged for the signature check, and its
 * productId is read once as the SKU.
 */
package com.eldanor.sidebar.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product: the purchase JSON as Google Play signed it, and its signature.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Parsing here makes bad JSON fail at construction; optString means a missing productId
        // does not throw.
        this.sku = new JSONObject(originalJson).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
