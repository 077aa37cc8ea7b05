package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service, which cannot be reached here. It answers unpaid:
 * nothing is owned and no purchase goes through until the test's own call to pay. It sells the
 * products added with addProduct, signs purchase data with its own RSA key (getPublicKey is the
 * key to give the billing code), lists owned purchases and sku details, and consumes by token.
 * The purchase screen is not shown: purchaseResult is what it would hand back to the activity.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private static final String INAPP = "inapp";

    /** Whether subscriptions are supported on this "device". */
    public boolean subscriptionsSupported = true;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> productTypes = new HashMap<String, String>();
    private final Set<String> paid = new HashSet<String>();
    /** The owned purchases, by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private JSONObject pending;
    private int lastOrder;

    public InAppBillingStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /** Base64 of the X.509 encoding of the public key. */
    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addProduct(String sku, String type) {
        productTypes.put(sku, type);
    }

    /** The test's own call: the next purchase of the sku is paid for. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /**
     * The result data of the purchase of the last buy intent: the signed purchase when it was
     * paid for, otherwise the response code of a user who did not pay.
     */
    public synchronized Intent purchaseResult() throws GeneralSecurityException {
        Intent data = new Intent();
        if (pending == null || !paid.remove(pending.optString("productId"))) {
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        String purchaseData = pending.toString();
        owned.put(pending.optString("purchaseToken"), pending);
        pending = null;
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData));
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores apiVersion, unlike Play, which answers 3 for an API version it does not support;
        // any type but inapp counts as subscriptions.
        return INAPP.equals(type) || subscriptionsSupported ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (type.equals(productTypes.get(sku)))
                    details.add(new JSONObject().put("productId", sku).put("type", type).toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) throws RemoteException {
        Bundle bundle = new Bundle();
        if (!type.equals(productTypes.get(sku))) {
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        lastOrder++;
        try {
            pending = new JSONObject().put("orderId", "order." + lastOrder)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token." + lastOrder);
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        // The buy intent opens an activity of the calling app itself, unlike Play's, which opens
        // Play's purchase screen.
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage(context.getPackageName()).putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, lastOrder, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (JSONObject purchase : owned.values()) {
                String sku = purchase.optString("productId");
                if (type.equals(productTypes.get(sku))) {
                    skus.add(sku);
                    dataList.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RemoteException(e.getMessage());
        }
        // Every owned purchase comes in one answer: continuationToken is ignored and no
        // INAPP_CONTINUATION_TOKEN is set, unlike Play, which pages long lists.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
            String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
