/*
 * Verifies Google Play purchase signatures. The app's public key text is read through Utils,
 * turned into an RSA key, and used to check the signature over the purchase's original JSON. Any
 * failure along the way yields false rather than an exception. The class also supplies the payload
 * sent with a purchase request.
 */
package com.eldanor.sidebar.util.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.eldanor.sidebar.util.Utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play with the app's public key.
 */
public class BillingSecurity {

    private static final String TAG = "BillingSecurity";

    /**
     * @return true if the purchase JSON carries a valid SHA1withRSA signature for the app's public key
     */
    public static boolean verifyPurchase(Purchase purchase, Context context) {
        // An empty or null signature fails at once, before any key work.
        if (TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            String key = Utils.xorString(Utils.getConfigValue(context, ""), 2);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // The signed bytes are the exact original JSON string, so it must not be reparsed or
            // reformatted before this check.
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase could not be verified", e);
            return false;
        }
    }

    /**
     * Payload that is sent along with a purchase request and returned in the purchase.
     */
    public static String createDeveloperPayload(Context context) {
        // The package name is the payload, so it is the same for every purchase of this app.
        return context.getPackageName();
    }
}
