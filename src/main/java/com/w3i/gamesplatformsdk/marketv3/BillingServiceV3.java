package com.w3i.gamesplatformsdk.marketv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.w3i.gamesplatformsdk.Log;
import com.w3i.gamesplatformsdk.rest.entities.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Wraps the Google Play In App Billing version 3 service: binding, support checks, purchases,
 * consumption and inventory queries. Only one async operation may run at a time, tracked by
 * inProgress.
 */
class BillingServiceV3 {

    /**
     * ResponseCodes sent by the Android Billing IPC.
     */
    public static final int BILLING_RESPONSE_RESULT_OK                = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED     = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR             = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED    = 8;

    /**
     * IAB Helper error codes.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_NOT_INITIALIZED = -1011;

    /**
     * Keys for the responses from InAppBillingService.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";


    /**
     * The Item Type of purchase request for in app products, used for methods of the
     * In App Billing Version 3 or higher.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";


    /**
     * The Item Type of purchase request for subscription products, used for methods of the
     * In App Billing Version 3 or higher.
     */
    public static final String ITEM_TYPE_SUBS = "subs";


    /**
     * Package Keys
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    private BillingServiceConnection serviceConnection;
    private IInAppBillingService service;
    private BillingListener listener;
    /**
     * Null means support is not yet known, and isInitialized treats that as not initialized.
     */
    private Boolean supportedIAB = null;
    private Boolean supportedSubscription = null;
    private Context context;
    private String publicKey;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync while a purchase launch, consume or
     * inventory refresh is running.
     */
    private boolean inProgress = false;
    private String operation;
    /**
     * Remembered at launch so that handleActivityResult can build the Purchase with this type,
     * which it does not read from the result intent.
     */
    private String purchasingItemType;

    /**
     * Base constructor of the BillingServiceV3 class, it stores the application context and
     * makes sure that a non-empty public key has been given.
     */
    BillingServiceV3(Context context, String pubKey){
        if(context == null){
            throw new IllegalArgumentException("BillingService: Context cannot be null");
        } else if(pubKey == null || pubKey.trim().length() == 0){
            throw new IllegalArgumentException("The 64-bit Public Key cannot be empty or null");
        } else {
            // Keeping the application context avoids holding the caller's activity for as long as
            // the binding lasts.
            this.context = context.getApplicationContext();
            this.publicKey = pubKey;
        }
    }

    /**
     * Initializes the billing service: if it is already initialized the listener is notified
     * right away, otherwise the service connection is created and bound to Google Play's
     * In App Billing service.
     */
    public void initialize(){

        context = context.getApplicationContext();

        // We already have a billing service going.
        if(isInitialized()){

            if(listener != null)
                listener.onServiceInitialized(true, supportedIAB, supportedSubscription);

        } else {

            implementServiceConnection();
            bindToService();
        }
    }

    private void bindToService(){

        // The explicit package limits the bind intent to the Play Store package.
        Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        service.setPackage("com.android.vending");
        List<ResolveInfo> inAppBillingService = context.getPackageManager().queryIntentServices(service, 0);

        // With no matching service, the listener receives onServiceConnected(false) and never
        // receives onServiceInitialized.
        if (inAppBillingService.isEmpty())
        {
            serviceConnection = null;

            if (listener != null)
                listener.onServiceConnected(false);

        } else {
            // The outcome of the bind arrives asynchronously in BillingServiceConnection.
            context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * We can check whether or not the service is well initialized or not by simply checking if
     * the service itself and its properties are not null. Disposes of the service when not.
     */
    public boolean isInitialized(){

        // Initialized means a connection or service object exists and both support flags are set.
        // The flags are set only by initializeInAppBilling, so calling this while those checks are
        // pending unbinds the connection.
        if((serviceConnection == null && service == null) ||
                supportedIAB == null ||
                supportedSubscription == null)
        {
            dispose();

            return false;

        }else{
            return true;
        }
    }

    private void implementServiceConnection(){

        // Reusing the existing object keeps bind and unbind pointing at the same connection
        // instance.
        if (serviceConnection != null)
            return;

        serviceConnection = new BillingServiceConnection();
    }

    /**
     * Check whether the device supports subscriptions or not. Returns false while the
     * support has not been determined yet.
     */
    public boolean isSubscriptionsAvailable(){
        return (supportedSubscription != null)? supportedSubscription : false;
    }

    /**
     * Verifies if we support InApp Billing or not.
     */
    public boolean isInAppBillingAvailable(){
        return (supportedIAB != null)? supportedIAB : false;
    }

    /**
     * Should be used to set/change the active Billing Listener for this service, of course if you
     * plan to change it, please wait until the Service has been initialized.
     * @param listener
     */
    public void setBillingListener(BillingListener listener){
        this.listener = listener;
    }

    /**
     * Unbinds from the currently bound billing service, logging any failure.
     */
    private void unbindFromService() {

        // Unbind the service.
        try{
            // On Android, unbinding a connection that was never bound throws
            // IllegalArgumentException; it is caught and logged here.
            if(serviceConnection != null && context != null)
                context.unbindService(serviceConnection);

        }catch(Exception e){
            Log.e("BillingServiceV3: Exception caught while disposing of the service", e);

        }
    }

    /**
     * Kills the billing service, use this method wisely.
     */
    public void dispose(){

        unbindFromService();
        resetFields();
    }

    /**
     * Clearing these fields makes isInitialized return false.
     */
    private void resetFields(){

        serviceConnection = null;
        service = null;
        supportedIAB = null;
        supportedSubscription = null;
    }

    private class BillingServiceConnection implements ServiceConnection {

        public void onServiceDisconnected(ComponentName name) {

            // With the flags cleared, later calls fail checkSetupDone until initialize runs again.
            resetFields();

            if (listener != null)
                listener.onServiceDisconnected();

        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            try{

                if (service != null) {

                    BillingServiceV3.this.service = IInAppBillingService.Stub.asInterface(service);

                    // The support checks run only when a listener is set; without one the flags
                    // stay null and isInitialized stays false.
                    if (listener != null) {
                        listener.onServiceConnected(true);
                        initializeInAppBilling();
                    }

                } else if (listener != null)
                    listener.onServiceConnected(false);

            } catch (Exception e) {

                Log.e("Exception caught while connecting to service", e);

                if (listener != null)
                    listener.onServiceConnected(false);
            }
        }
    }

    private void initializeInAppBilling(){

        boolean success = false;

        try {

            // Uses API version 3. A non-OK reply for inapp marks both flags false, and
            // subscriptions are then not checked.
            int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);

            if (response != BILLING_RESPONSE_RESULT_OK) {
                supportedIAB = false;
                supportedSubscription = false;

                if(listener != null)
                    listener.onServiceInitialized(success, false, false);

                return;

            } else {
                supportedIAB = true;
            }

            // Subscription support is checked only after inapp support has been confirmed.
            response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_SUBS);

            if (response == BILLING_RESPONSE_RESULT_OK)
                supportedSubscription = true;
            else
                supportedSubscription = false;

            success = true;

        }catch (Exception e){

            // Any failure sets both flags to false rather than null, so isInitialized can still
            // report true afterwards.
            supportedIAB = false;
            supportedSubscription = false;
        }

        if(listener != null)
            listener.onServiceInitialized(success, supportedIAB, supportedSubscription);
    }

    /**
     * Launches the item purchase flow from the given activity (normally BillingActivity); the
     * outcome is delivered to that activity's onActivityResult and must be passed on to
     * handleActivityResult.
     *
     * @param act The Activity context which must support the result back.
     * @param itemSku
     * @param itemType
     * @param requestCode
     * @return whether the purchase intent was started.
     * @throws BillingException
     */
    public boolean launchPurchaseFlow(Activity act, String itemSku, String itemType,
                                      int requestCode, String extraData)
                    throws BillingException
    {
        checkSetupDone("purchase flow");

        boolean success = false;

        // Can't launch flow for subs item if subscriptions are not supported.
        if(itemType.equals(ITEM_TYPE_SUBS) && !isSubscriptionsAvailable()){

            if(listener != null)
                listener.onItemPurchased(false, new BillingListener.BillingResult(
                    IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                        "Subscriptions are not available."));

            return false;
        }

        // Throws IllegalStateException if another operation holds the flag; each handled path
        // below releases it.
        flagStartAsync("launchPurchaseFlow");

        try{

            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(),
                    itemSku, itemType, extraData);

            int response = getResponseCodeFromBundle(buyIntentBundle);

            if (response != BILLING_RESPONSE_RESULT_OK) {

                flagEndAsync();

                if(listener != null){

                    listener.onItemPurchased(false, new BillingListener.BillingResult(response,
                            "Unable to buy item"));
                }

            } else{

                // The flag is released before the purchase screen opens; completion of the flow is
                // handled later in handleActivityResult.
                flagEndAsync();
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

                // Let Google Play process the transaction.
                purchasingItemType = itemType;

                // The result comes back to act's onActivityResult with this requestCode and must
                // be passed on to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);

                success = true;
            }

        }catch(IntentSender.SendIntentException e){

            flagEndAsync();
            e.printStackTrace();

            if(listener != null)
                listener.onItemPurchased(false, new BillingListener.BillingResult(
                        IABHELPER_SEND_INTENT_FAILED,"Failed to send intent."));

        }catch(RemoteException e){

            flagEndAsync();
            e.printStackTrace();

            if(listener != null)
                listener.onItemPurchased(false, new BillingListener.BillingResult(
                        IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"));
        }

        return success;
    }

    /**
     * Handles the result of the purchase flow started by launchPurchaseFlow: verifies the
     * purchase, notifies the listener and optionally consumes the purchased item.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean consume)
            throws BillingException
    {
        // The flag is released first, so a finished launch never blocks later operations, even if
        // the setup check below throws.
        flagEndAsync();

        checkSetupDone("handle activity result");

        if (data == null) {

            if (listener != null)
                listener.onItemPurchased(false,
                        new BillingListener.BillingResult(IABHELPER_BAD_RESPONSE,
                                "Null data in IAB result"));

            // Returns true on every path; the outcome is reported only through the listener.
            return true;
        }

        //Intent the response code and array of results, filter them by SKU to
        // discern between all the various values which have been purchased.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // A purchase requires both the activity result and the Play response code to be OK.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {

            if (purchaseData == null || dataSignature == null) {

                if (listener != null)
                    listener.onItemPurchased(false,
                            new BillingListener.BillingResult(IABHELPER_UNKNOWN_ERROR,
                                "IAB returned null purchaseData or dataSignature"));

                return true;
            }

            //Proceed to verify the signature and receive the purchase
            Purchase purchase = null;

            try{

                // Parsing happens before verification so the sku is available for the failure
                // message; malformed JSON is reported as IABHELPER_BAD_RESPONSE.
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                String sku = purchase.getSku();
                boolean verified = Security.verifyPurchase(publicKey, purchaseData, dataSignature);

                if (!verified) {

                    if (listener != null) {

                        listener.onItemPurchased(false,
                                new BillingListener.BillingResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + sku));
                    }

                    return true;
                }

            } catch (JSONException e) {

                e.printStackTrace();

                if (listener != null)
                    listener.onItemPurchased(false,
                            new BillingListener.BillingResult(IABHELPER_BAD_RESPONSE,
                                    "Failed to parse purchase data."));

                return true;
            }

            // Consumption starts before the listener is told of the purchase, so the inventory
            // refresh that the purchase starts cannot hold the async flag first; the outcome
            // arrives later through onItemsConsumed.
            if (consume) {

                List<Purchase> purchases = new ArrayList<Purchase>();
                purchases.add(purchase);

                consumeAsyncInternal(purchases);
            }

            if (listener != null){

                listener.onItemPurchased(true,
                        new BillingListener.BillingResult(BILLING_RESPONSE_RESULT_OK,
                            "Success", purchase));
            }

        } else if (resultCode == Activity.RESULT_OK) {

            //Result was a problem with Google Play, display the results.
            if (listener != null)
                listener.onItemPurchased(false,
                        new BillingListener.BillingResult(responseCode,"Problem purchashing item."));

        } else if (resultCode == Activity.RESULT_CANCELED) {

            //Purchase was canceled.
            if (listener != null)
                listener.onItemPurchased(false, new BillingListener.BillingResult(
                        IABHELPER_USER_CANCELLED,"User canceled."));

        } else {

            //Response was "unknown" so display the results.
            if(listener != null)
                listener.onItemPurchased(false, new BillingListener.BillingResult(
                        IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."));
        }

        return true;
    }

    /**
     * Gets the response code from an Intent; a missing code is treated as OK.
     *
     * @param intent
     */
    int getResponseCodeFromIntent(Intent intent){

        // getExtras() must be non-null here. An absent RESPONSE_CODE counts as OK.
        Object response = intent.getExtras().get(RESPONSE_CODE);

        if(response == null){

            return BILLING_RESPONSE_RESULT_OK;

        } else if (response instanceof Integer) {
            return ((Integer) response).intValue();

        } else if (response instanceof Long) {
            // Long codes are narrowed to int. Values within int range are kept, for example 7L
            // becomes 7.
            return (int)((Long) response).longValue();

        } else{
            // Any other type is raised as an unchecked exception instead of being returned as a
            // response code.
            throw new RuntimeException("Unexpected type for intent response code: " + response.getClass().getName());
        }
    }

    /**
     * Gets the Response code from a Bundle; a missing code is treated as OK.
     *
     * @param bundle
     */
    int getResponseCodeFromBundle(Bundle bundle) {

        Object response = bundle.get(RESPONSE_CODE);

        if(response == null) {

            return BILLING_RESPONSE_RESULT_OK;

        } else if (response instanceof Integer) {
            return ((Integer)response).intValue();

        } else if (response instanceof Long) {
            return (int) ((Long)response).longValue();

        } else{

            throw new RuntimeException("Unexpected type for bundle response code: " + response.getClass().getName());
        }
    }

    /**
     * Flags the start of an async operation, failing if another one is in progress.
     *
     * @param operation
     */
    private synchronized void flagStartAsync(String operation){

        // Synchronized together with flagEndAsync because the consume and inventory worker threads
        // release the flag off the calling thread.
        if(inProgress){

            String msg = "Can't start async operation (" + operation + ") because another async operation" +
                    " (" + this.operation + ") is in progress.";
            Log.e(msg);
            throw new IllegalStateException(msg);
        }

        this.operation = operation;
        inProgress = true;
    }

    /**
     * Flags End of an async operation.
     */
    private synchronized void flagEndAsync() {

        operation = "";
        inProgress = false;
    }

    public void startBillingActivity(Item item, String itemType,
                                     String developerPayload, boolean autoConsume){

        // Does nothing when not initialized, and no listener call is made.
        if(isInitialized()){

            Intent intent = new Intent(context, BillingActivity.class);
            intent.putExtra(BillingActivity.EXTRA_SKU, item.getAndroidProductId());
            // Uses the fixed request code 10001; BillingActivity forwards only results that carry
            // this same code.
            intent.putExtra(BillingActivity.EXTRA_REQUEST_CODE, 10001);
            intent.putExtra(BillingActivity.EXTRA_TYPE, itemType);
            intent.putExtra(BillingActivity.EXTRA_DATA, developerPayload);
            intent.putExtra(BillingActivity.EXTRA_CONSUME, autoConsume);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    void consumeAsyncInternal(final List<Purchase> purchases) {

        // Created on the calling thread so onItemsConsumed is posted back to that thread, which
        // must have a Looper.
        final Handler handler = new Handler();
        // Throws before the worker thread starts if another operation is running.
        flagStartAsync("consume");

        new Thread(new Runnable() {

            public void run() {

                // Purchases are consumed one at a time; a failure is stored in that purchase's
                // result and does not stop the rest.
                for (Purchase purchase : purchases) {

                    try {
                        consume(purchase);
                        purchase.result = new BillingListener.BillingResult(BILLING_RESPONSE_RESULT_OK,
                                "Successful consume of sku " + purchase.getSku(), purchase);

                    } catch (BillingException ex) {
                        purchase.result = ex.getResult();
                    }
                }

                // The flag is released before the listener is notified, so onItemsConsumed can
                // start another operation.
                flagEndAsync();

                if (listener != null) {

                    handler.post(new Runnable() {
                        public void run() {

                            listener.onItemsConsumed(purchases);
                        }
                    });
                }
            }
        }).start();
    }

    void consume(Purchase itemInfo) throws BillingException {

        checkSetupDone("consume purchase");

        // Only inapp items can be consumed; any other type fails with
        // IABHELPER_INVALID_CONSUMPTION.
        if (!itemInfo.mItemType.equals(ITEM_TYPE_INAPP)) {

            throw new BillingException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" +
                    itemInfo.mItemType + "' can't be consumed.");
        }

        try{

            String token = itemInfo.getToken();
            String sku = itemInfo.getSku();

            // Consumption is requested by purchase token, so a purchase with a null or empty token
            // cannot be consumed.
            if (token == null || token.equals("")) {

                throw new BillingException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " +
                        sku + " " + itemInfo);
            }
            int response = service.consumePurchase(3, context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {

                throw new BillingException(response, "Error consuming sku " + sku );
            }

        } catch (RemoteException e) {
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    // Check to see if we managed to actually initialize the BillingService succesfully.
    private void checkSetupDone(String operation) throws BillingException {

        if(!isInitialized()){

            throw new BillingException(IABHELPER_NOT_INITIALIZED, "BillingService not initialized (" +
                    operation + ")." );
        }
    }

    /**
     * Query the owned purchases of the user and add the verified ones to the inventory.
     *
     * @param inv
     * @param itemType
     * @return The response code of the method.
     * @throws JSONException
     * @throws RemoteException
     */
    int queryPurchases(Inventory inv, String itemType)
            throws JSONException, RemoteException {

        // A null token requests the first page of owned items.
        String continueToken = null;
        boolean verificationFailed = false;

        //We will continue to iterate while there are more items to process.
        do {

            Bundle ownedItems = service.getPurchases(3, context.getPackageName(),
                    itemType, continueToken);

            int response = getResponseCodeFromBundle(ownedItems);

            if (response != BILLING_RESPONSE_RESULT_OK) {

                return response;
            }

            // All three lists must be present because they are read in parallel by index.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
                    !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
                    !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {

                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

            //Store the items and verify their purchases in case we find an inconsistency.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);

                // Unverified purchases are left out of the inventory. After all pages have been
                // read, the query then returns IABHELPER_VERIFICATION_FAILED.
                if (Security.verifyPurchase(publicKey, purchaseData, signature)) {

                    Purchase purchase = new Purchase(itemType, purchaseData, signature);

                    // Record ownership and token.
                    inv.addPurchase(purchase);

                } else {

                    verificationFailed = true;
                }
            }

            // An absent or empty continuation token ends the paging loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Refreshes the inventory asynchronously.
     *
     * @param moreSkus
     * @param inventory
     * @throws BillingException
     */
    public void queryInventoryAsync(final List<String> moreSkus, final Inventory inventory) throws BillingException {

        // The Handler is tied to the calling thread, which must have a Looper.
        final Handler handler = new Handler();
        checkSetupDone("refresh inventory");
        // Setup is checked before the flag is taken, so a failed check leaves the flag free.
        flagStartAsync("refresh inventory");

        (new Thread(new Runnable() {

            public void run() {

                BillingListener.BillingResult result = new BillingListener.BillingResult(
                        BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

                try {
                    // The blocking Play calls run on this worker thread.
                    queryInventory(moreSkus, inventory);

                }catch(BillingException ex) {
                    result = ex.getResult();
                }

                flagEndAsync();

                final BillingListener.BillingResult finalResult = result;

                if (listener != null) {

                    handler.post(new Runnable() {
                        public void run() {
                            // The listener receives only the result; the inventory that was passed
                            // in has been filled in place.
                            listener.onGetPurchasesCompleted(finalResult);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Queries the inventory. This will query all owned items from the server, as well as
     * information on additional skus, if specified. This method may block or take long to execute.
     *
     * @param moreItemSkus Additional PRODUCT skus to query information on, regardless of purchase status.
     * @param inv Inventory where skus will be added
     * @return The current inventory
     * @throws BillingException if a problem occurs while refreshing the inventory.
     */
    public Inventory queryInventory(List<String> moreItemSkus, Inventory inv) throws BillingException {

        checkSetupDone("queryInventory");
        try{

            // Owned items are queried first because sku details are then requested for the owned
            // skus found here.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if(r != BILLING_RESPONSE_RESULT_OK){

                throw new BillingException(r, "Error refreshing inventory (querying owned items).");
            }

            r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
            if(r != BILLING_RESPONSE_RESULT_OK){

                throw new BillingException(r, "Error refreshing inventory (querying prices of items).");
            }

            // If subscriptions are supported, then also query for subscriptions
            if(isSubscriptionsAvailable()){

                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if(r != BILLING_RESPONSE_RESULT_OK){

                    throw new BillingException(r, "Error refreshing inventory (querying owned subscriptions).");
                }

                r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreItemSkus);
                if(r != BILLING_RESPONSE_RESULT_OK){

                    throw new BillingException(r, "Error refreshing inventory (querying prices of subscriptions).");
                }
            }

            // The inventory is marked ready only after every query succeeds; any failure throws
            // before this point.
            inv.setReady();
            return inv;

        }catch(RemoteException e){

            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);

        }catch(JSONException e){

            throw new BillingException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Queries the details of the owned skus of the given type plus the additional skus and
     * adds them to the inventory.
     *
     * @return The response code of the method.
     */
    int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {

        ArrayList<String> skuList = new ArrayList<String>();
        // The list holds the owned skus of this type plus the extra skus, without removing
        // duplicates.
        skuList.addAll(inv.getAllOwnedSkus(itemType));

        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }

        // An empty list skips the remote call and counts as success.
        if (skuList.size() == 0) {
            return BillingServiceV3.BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

        Bundle skuDetails =
                service.getSkuDetails(3, context.getPackageName(), itemType, querySkus);

        // The response code is consulted only when no detail list came back.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);

            if (response != BillingServiceV3.BILLING_RESPONSE_RESULT_OK) {
                return response;

            } else {
                // Neither an error nor a detail list was returned.
                return IABHELPER_BAD_RESPONSE;
            }
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

        for (String thisResponse : responseList) {

            SkuDetails d = new SkuDetails(itemType, thisResponse);
            inv.addSkuDetails(d);
        }

        return BillingServiceV3.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * BillingServiceV3 internal exception
     */
    class BillingException extends Exception {

        BillingListener.BillingResult result;

        /**
         * No message is passed to Exception here; the text is available through getResult.
         */
        public BillingException(BillingListener.BillingResult r) {
            result = r;
        }

        public BillingException(int response, String message) {
            this(new BillingListener.BillingResult(response, message));
        }

        public BillingException(BillingListener.BillingResult r, Exception cause) {
            super(r.getResult(), cause);
            result = r;
        }

        public BillingException(int response, String message, Exception cause) {
            this(new BillingListener.BillingResult(response, message), cause);
        }

        public BillingListener.BillingResult getResult() { return result; }
    }
}
