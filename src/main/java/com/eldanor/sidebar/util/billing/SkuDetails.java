/*
 * Parses one product entry of a SKU details response into its productId and display price.
 */
package com.eldanor.sidebar.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an in-app product as Google Play lists it.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        // Bad JSON throws JSONException here, which queryInventoryAsync turns into a bad-response
        // result.
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
