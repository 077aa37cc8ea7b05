/*
 * Keeps only the product id from Google Play's product details JSON.
 */
package com.w3i.gamesplatformsdk.marketv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play's details of a product.
 */
public class SkuDetails {

    private String sku;

    /**
     * @param itemType ITEM_TYPE_INAPP or ITEM_TYPE_SUBS.
     * @param json The product's details.
     * @throws JSONException when the details are not a JSON object.
     */
    SkuDetails(String itemType, String json) throws JSONException {
        // getString throws JSONException when productId is missing, so such details never become
        // an object.
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() { return sku; }
}
