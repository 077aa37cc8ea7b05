/*
 * Checks a purchase's signature against the app's public key with SHA1withRSA. Missing input and
 * every failure along the way count as a failed check.
 */
package com.w3i.gamesplatformsdk.marketv3;

import android.text.TextUtils;
import android.util.Base64;

import com.w3i.gamesplatformsdk.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that purchase data was signed with the private key of the app's Google Play public key.
 */
class Security {

    /**
     * @param base64PublicKey The app's Google Play public key, Base64 of its X.509 encoding.
     * @param signedData The purchase data.
     * @param signature Base64 of the SHA1withRSA signature of the data.
     * @return whether the signature verifies.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty input is rejected before any key work, so the catch below only sees
        // decoding and crypto failures.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key string is Base64-decoded into X.509 key bytes. Bad Base64 or a key that is
            // not RSA throws and ends in false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is verified as its UTF-8 bytes, so it must be passed exactly as it was
            // signed, not as re-serialized JSON.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("Purchase verification failed.", e);
            return false;
        }
    }
}
