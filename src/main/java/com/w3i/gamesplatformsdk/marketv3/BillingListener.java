package com.w3i.gamesplatformsdk.marketv3;

import java.util.List;

/**
 * Callbacks for the billing service lifecycle and for purchase, consume and query outcomes.
 */
public interface BillingListener {

    public void onServiceConnected(boolean connected);
    public void onServiceDisconnected();
    public void onServiceInitialized(boolean success, boolean iabSupported, boolean subSupported);
    public void onItemPurchased(boolean success, BillingResult result);
    public void onItemsConsumed(List<Purchase> purchasesConsumed);
    public void onGetPurchasesCompleted(BillingResult result);
    public void onGetSkuDetailsCompleted(BillingResult result);

    /**
     * Represents the result of a billing item purchase, or a billing inventory request or item sku details.
     * It can be used for error codes or to reference an owned item.
     */
    class BillingResult {
        private String result; // Human-readable description of the outcome.
        private int resultCode;
        private Purchase purchase;

        /**
         * response is either a Play billing response code or one of the negative IABHELPER codes.
         */
        BillingResult(int response, String result, Purchase purchase) {
            this.result = result;
            this.resultCode = response;
            this.purchase = purchase;
        }
        /**
         * Used for outcomes with no owned item; getPurchase then returns null.
         */
        BillingResult(int response, String result){
            this(response, result, null);
        }
        public int getResultCode() { return resultCode; }
        public String getResult() { return result; }
        public Purchase getPurchase() { return purchase; }
    }
}
