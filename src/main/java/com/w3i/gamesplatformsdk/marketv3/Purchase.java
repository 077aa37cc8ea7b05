/*
 * Parses a Google Play purchase JSON once, keeping its sku, its purchase token and the raw text.
 * It carries a result field that the consuming code fills in later.
 */
package com.w3i.gamesplatformsdk.marketv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: its signed purchase data and the outcome of consuming it.
 */
public class Purchase {

    String mItemType;
    private String sku;
    private String token;
    private String originalJson;

    /**
     * Outcome of the last consume of this purchase, set once consuming ends.
     */
    public BillingListener.BillingResult result;

    /**
     * @param itemType ITEM_TYPE_INAPP or ITEM_TYPE_SUBS.
     * @param jsonPurchaseInfo The purchase data as signed by Google Play.
     * @param signature Its signature.
     * @throws JSONException when the purchase data is not a JSON object.
     */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.mItemType = itemType;
        // optString yields an empty string when productId or purchaseToken is absent, so such a
        // purchase is built rather than rejected.
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }

    @Override
    public String toString() { return "Purchase(type:" + mItemType + "):" + originalJson; }
}
