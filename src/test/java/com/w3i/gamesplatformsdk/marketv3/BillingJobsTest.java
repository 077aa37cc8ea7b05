/*
 * Exercises the SDK's Google Play billing against InAppBillingStandIn. bindPlay registers the Play
 * bind intent with Robolectric, so the SDK's bindService gets that object as its binder, in the
 * same process. Each test initializes the market with a public key and waits for the first
 * inventory load. It then buys through buy, which starts BillingActivity from the intent the SDK
 * launched, has Play paid or not, and feeds the Play result back. buy then waits for the purchase
 * outcome and for the inventory reload that the listener is told of. The listener's counts and
 * lists let the tests check order and outcome.
 */
package com.w3i.gamesplatformsdk.marketv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingStandIn;
import com.w3i.gamesplatformsdk.SdkTestCase;
import com.w3i.gamesplatformsdk.rest.entities.Item;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Google Play jobs, with the billing stand-in bound the way Android binds the Play service. */
public class BillingJobsTest extends SdkTestCase {

    /** The game's billing listener: records what it is told. */
    class Listener implements BillingListener {
        boolean connected;
        boolean initialized;
        /**
         * Counts onGetPurchasesCompleted calls; initialize and buy wait for it to rise as the sign
         * that an inventory load has finished.
         */
        int inventories;
        final List<Boolean> purchased = new ArrayList<Boolean>();
        final List<BillingResult> results = new ArrayList<BillingResult>();
        final List<Purchase> consumed = new ArrayList<Purchase>();
        List<Item> consumeOnPurchase;

        public void onServiceConnected(boolean connected) { this.connected = connected; }
        public void onServiceDisconnected() { }
        public void onServiceInitialized(boolean success, boolean iabSupported, boolean subSupported) {
            // Counts as initialized only when setup succeeded and in-app billing is supported;
            // subscription support is read from the SDK instead.
            initialized = success && iabSupported;
        }
        public void onItemPurchased(boolean success, BillingResult result) {
            if (consumeOnPurchase != null)
                sdk.consumeItemsFromMarket(consumeOnPurchase);
            results.add(result);
            purchased.add(success);
        }
        public void onItemsConsumed(List<Purchase> purchases) { consumed.addAll(purchases); }
        public void onGetPurchasesCompleted(BillingResult result) { inventories++; }
        public void onGetSkuDetailsCompleted(BillingResult result) { }
    }

    private InAppBillingStandIn play;
    private final Listener listener = new Listener();
    private Item sword, potion, vip;

    @Before
    public void bindPlay() throws Exception {
        play = new InAppBillingStandIn(app);
        // Registered so that a bindService for this action and package resolves to play as the
        // service binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        // Each product is registered with Play and fetched as an SDK Item, because the buy calls
        // take Items; vip is a subscription.
        sword = item(1, "sku.sword", "inapp");
        potion = item(2, "sku.potion", "inapp");
        vip = item(3, "sku.vip", "subs");
    }

    private Item item(int id, String sku, String type) throws Exception {
        play.addProduct(sku, type);
        server.put("items/" + id, new JSONObject().put("androidProductId", sku));
        Result item = new Result();
        sdk.getItem((long) id, item);
        // The Item carries androidProductId, the sku that Play knows.
        return item.get();
    }

    private void initialize(String publicKey) {
        sdk.initializeMarketManager(app, publicKey);
        sdk.setBillingListener(listener);
        // Waits until the listener has been told of one purchases query, the end of setup.
        await(() -> listener.inventories > 0);
    }

    /** Buys through BillingActivity, paying or not, and returns the outcome told to the game. */
    private BillingListener.BillingResult buy(Runnable buyCall, boolean pay, int resultCode) throws Exception {
        // The number of outcomes before this buy; this buy's outcome is the one at this index.
        int told = listener.purchased.size();
        buyCall.run();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The activity may already be finishing after create, when the purchase ended there; then
        // no Play result is fed to it.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, started).create().get();
        if (!activity.isFinishing()) {
            if (pay)
                play.pay(started.getStringExtra(BillingActivity.EXTRA_SKU));
            // The Play result is delivered with the request code the activity used for its
            // IntentSender, as Android would deliver it after the purchase screen.
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    resultCode, play.purchaseResult());
        }
        assertTrue(activity.isFinishing());
        await(() -> listener.purchased.size() > told);
        int inventories = listener.inventories;
        // Each buy also waits for the inventory load that follows the outcome, so the next step
        // starts after it.
        await(() -> listener.inventories > inventories);
        return listener.results.get(told);
    }

    private List<String> owned() {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : sdk.getOwnedItemsFromMarket())
            skus.add(purchase.getSku());
        // Sorted, so tests compare against a fixed alphabetical list whatever order Play lists
        // them in.
        Collections.sort(skus);
        return skus;
    }

    @Test
    public void marketSetUpAndUnbind() {
        // Initialized with play's own key, so its signatures verify.
        initialize(play.getPublicKey());
        assertTrue(listener.connected && listener.initialized);
        assertTrue(sdk.isMarketManagerInitialized());
        assertTrue(sdk.isMarketBillingSupported());
        assertTrue(sdk.isMarketSubscriptionsSupported());
        sdk.unbindService();
        assertFalse(sdk.isMarketManagerInitialized());
    }

    @Test
    public void buyingEachKindReachesTheListener() throws Exception {
        initialize(play.getPublicKey());
        BillingListener.BillingResult bought = buy(() -> sdk.buyStandardItemFromMarket(sword, "payload"), true, Activity.RESULT_OK);
        assertEquals("sku.sword", bought.getPurchase().getSku());
        // With true as the last argument, the potion is consumed right after purchase, so one
        // consumption is reported and only the sword stays owned.
        buy(() -> sdk.buyConsumableItemFromMarket(potion, "payload", true), true, Activity.RESULT_OK);
        await(() -> listener.consumed.size() == 1 && owned().size() == 1);
        // Result code 0 means success.
        assertEquals(0, listener.consumed.get(0).result.getResultCode());
        // The potion can be bought again only because the first one was consumed; Play refuses a
        // sku that is still owned.
        buy(() -> sdk.buyConsumableItemFromMarket(potion, "payload", false), true, Activity.RESULT_OK);
        bought = buy(() -> sdk.buySubscriptionFromMarket(vip, "payload"), true, Activity.RESULT_OK);
        // mItemType tells a subscription purchase from an in-app one.
        assertEquals("subs", bought.getPurchase().mItemType);
        assertEquals(List.of(true, true, true, true), listener.purchased);
        // Owned at the end: the sword, the second potion and vip, sorted.
        await(() -> owned().equals(List.of("sku.potion", "sku.sword", "sku.vip")));
    }

    @Test
    public void unpaidOrCancelledPurchaseFails() throws Exception {
        initialize(play.getPublicKey());
        // The activity returns RESULT_OK but nothing was paid, so Play's code 1 comes back as
        // BILLING_RESPONSE_RESULT_USER_CANCELED.
        assertEquals(BillingServiceV3.BILLING_RESPONSE_RESULT_USER_CANCELED,
                buy(() -> sdk.buyStandardItemFromMarket(sword, "payload"), false, Activity.RESULT_OK).getResultCode());
        // A RESULT_CANCELED activity result gives the helper's own IABHELPER_USER_CANCELLED code
        // instead.
        assertEquals(BillingServiceV3.IABHELPER_USER_CANCELLED,
                buy(() -> sdk.buyStandardItemFromMarket(sword, "payload"), false, Activity.RESULT_CANCELED).getResultCode());
        assertEquals(List.of(false, false), listener.purchased);
        assertEquals(List.of(), owned());
    }

    @Test
    public void ownedItemsAreListedAndConsumed() throws Exception {
        initialize(play.getPublicKey());
        buy(() -> sdk.buyStandardItemFromMarket(sword, "payload"), true, Activity.RESULT_OK);
        buy(() -> sdk.buyConsumableItemFromMarket(potion, "payload", false), true, Activity.RESULT_OK);
        assertEquals(List.of("sku.potion", "sku.sword"), owned());
        sdk.consumeItemsFromMarket(new ArrayList<Item>(List.of(potion)));
        // Consuming the potion leaves only the sword, both in the listener's record and in Play.
        await(() -> listener.consumed.size() == 1 && owned().equals(List.of("sku.sword")));

        // Asked while the inventory loads (Play, held here, has not answered yet): queued until it is loaded.
        sdk.unbindService();
        // Holding play's lock blocks its synchronized methods, so getPurchases cannot answer
        // inside this block. isBillingSupported is not synchronized, so setup still completes and
        // the listener is told. The consume request is therefore made while the inventory is still
        // loading.
        synchronized (play) {
            // Reset so that the wait below sees this setup, not the first one.
            listener.initialized = false;
            sdk.initializeMarketManager(app, play.getPublicKey());
            sdk.setBillingListener(listener);
            await(() -> listener.initialized);
            sdk.consumeItemsFromMarket(new ArrayList<Item>(List.of(sword)));
        }
        // Once the lock is released, the inventory loads and the queued consume of the sword runs.
        // The result is a second consumption, an initialized manager and nothing owned.
        await(() -> listener.consumed.size() == 2 && sdk.isMarketManagerInitialized() && owned().isEmpty()
                && listener.consumed.get(1).getSku().equals("sku.sword"));
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() throws Exception {
        // A fresh instance's key does not match play's signing key, so the purchase fails
        // verification and nothing is owned.
        initialize(new InAppBillingStandIn(app).getPublicKey());
        assertEquals(BillingServiceV3.IABHELPER_VERIFICATION_FAILED,
                buy(() -> sdk.buyStandardItemFromMarket(sword, "payload"), true, Activity.RESULT_OK).getResultCode());
        assertEquals(List.of(), owned());
    }

    @Test
    public void subscriptionsUnsupportedAndNotConsumable() throws Exception {
        initialize(play.getPublicKey());
        buy(() -> sdk.buySubscriptionFromMarket(vip, "payload"), true, Activity.RESULT_OK);
        // The SDK refuses to consume a subscription, and still reports the refusal through
        // onItemsConsumed with IABHELPER_INVALID_CONSUMPTION.
        sdk.consumeItemsFromMarket(new ArrayList<Item>(List.of(vip)));
        await(() -> listener.consumed.size() == 1);
        assertEquals(BillingServiceV3.IABHELPER_INVALID_CONSUMPTION, listener.consumed.get(0).result.getResultCode());
        sdk.unbindService();

        // Play now answers 3 for subs in isBillingSupported. inventories is reset so that
        // initialize waits for this new setup's load.
        play.subscriptionsSupported = false;
        listener.inventories = 0;
        initialize(play.getPublicKey());
        assertFalse(sdk.isMarketSubscriptionsSupported());
        // With subscriptions unsupported, the buy ends with the helper's
        // IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE code.
        assertEquals(BillingServiceV3.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                buy(() -> sdk.buySubscriptionFromMarket(vip, "payload"), true, Activity.RESULT_OK).getResultCode());
    }

    @Test
    public void responseCodesFromIntegerLongOrAbsent() {
        BillingServiceV3 service = new BillingServiceV3(app, "key");
        Bundle bundle = new Bundle();
        // An absent code reads as 0, success.
        assertEquals(0, service.getResponseCodeFromBundle(bundle));
        // A code stored as a long is accepted too, and read as the int 7.
        bundle.putLong(BillingServiceV3.RESPONSE_CODE, 7L);
        assertEquals(7, service.getResponseCodeFromBundle(bundle));
        // putInt replaces the long under the same key, so 8 is read.
        bundle.putInt(BillingServiceV3.RESPONSE_CODE, 8);
        assertEquals(8, service.getResponseCodeFromBundle(bundle));
        Intent intent = new Intent().putExtras(bundle);
        // From an intent, the code is read from its extras.
        assertEquals(8, service.getResponseCodeFromIntent(intent));
        // Overwriting the extra with the long 5 gives 5.
        intent.putExtra(BillingServiceV3.RESPONSE_CODE, 5L);
        assertEquals(5, service.getResponseCodeFromIntent(intent));
    }
}
