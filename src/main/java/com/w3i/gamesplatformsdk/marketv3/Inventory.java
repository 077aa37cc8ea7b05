/*
 * Holds purchases and product details keyed by sku, plus a ready flag that the query code sets
 * once it has filled the maps. reset clears both maps and the flag before a new fill.
 */
package com.w3i.gamesplatformsdk.marketv3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details known from Google Play, by sku. It is filled on
 * a worker thread and read on the main thread, so every method is synchronized.
 */
class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private boolean ready;

    /** Whether the last query filled the inventory. */
    synchronized boolean isReady() { return ready; }

    synchronized void setReady() { ready = true; }

    /** Empties the inventory; it is no longer ready. */
    synchronized void reset() {
        purchases.clear();
        skuDetails.clear();
        ready = false;
    }

    /** The owned purchase of the sku, or null. */
    synchronized Purchase getPurchase(String sku) { return purchases.get(sku); }

    /**
     * Returns a copy, so the caller can iterate without holding the lock while the inventory
     * changes.
     */
    synchronized List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(purchases.values()); }

    /** The owned skus of the item type. */
    synchronized List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : purchases.values()) {
            // Compares the purchase's type string with the one asked for, so only exact string
            // matches count.
            if (purchase.mItemType.equals(itemType))
                skus.add(purchase.getSku());
        }
        return skus;
    }

    /**
     * A later purchase with the same sku replaces the earlier one. The same holds for sku details
     * below.
     */
    synchronized void addPurchase(Purchase purchase) { purchases.put(purchase.getSku(), purchase); }

    synchronized void addSkuDetails(SkuDetails details) { skuDetails.put(details.getSku(), details); }
}
