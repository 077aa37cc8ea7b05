/*
 * Hosts an in-app purchase as a short-lived portrait screen. onCreate reads the item, type,
 * request code, payload and consume flag from the launching intent and asks MarketManagerV3 to
 * start the purchase flow from this activity. The request code is kept in a field so
 * onActivityResult can forward only the matching result, with the consume flag. The activity
 * closes once that result arrives.
 */
package com.w3i.gamesplatformsdk.marketv3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.w3i.gamesplatformsdk.Log;

public class BillingActivity extends Activity {

    // IntentExtras
    public final static String EXTRA_SKU = "itemSku";
    public final static String EXTRA_TYPE = "itemType";
    public final static String EXTRA_REQUEST_CODE = "itemRequestCode";
    public final static String EXTRA_DATA = "itemExtraData";
    public final static String EXTRA_CONSUME = "consumeItem";

    private boolean consume;
    private String itemSku;
    private String itemType;
    private int requestCode;
    private String extraData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        itemSku = getIntent().getExtras().getString(EXTRA_SKU);
        itemType = getIntent().getExtras().getString(EXTRA_TYPE);
        // Defaults to -1 when the extra is absent; onActivityResult then forwards only results
        // carrying that same code.
        requestCode = getIntent().getExtras().getInt(EXTRA_REQUEST_CODE, -1);
        extraData = getIntent().getExtras().getString(EXTRA_DATA);
        consume = getIntent().getExtras().getBoolean(EXTRA_CONSUME);

        try {
            boolean success = MarketManagerV3.launchPurchaseFlow(BillingActivity.this,
                    itemSku, itemType, requestCode, extraData);

            // No purchase screen was started, so closing here keeps an empty activity from
            // lingering.
            if (!success)
                finish();

        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        // Results with any other code are not forwarded, but the activity still finishes below.
        if (requestCode == this.requestCode) {
            try {
                // Any exception is discarded so that finish is still reached.
                MarketManagerV3.handleActivityResult(requestCode, resultCode, data, consume);
            } catch (Exception e) { }
        }

        finish();
    }
}
