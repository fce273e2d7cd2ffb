// Stand-in for Google Play's in-app billing service (IInAppBillingService, API 3, bound through
// com.android.vending.billing.InAppBillingService.BIND), which is not rebuilt. It answers unpaid: it
// knows the SKU "premium" with a price, owns nothing, and its purchase screen ends as cancelled by the
// user. Only a test's own call (recordPurchase) records a purchase; setUnavailable lets a test make
// billing setup fail; reset restores both.
package com.android.vending.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String PREMIUM_DETAILS =
            "{\"productId\":\"premium\",\"type\":\"inapp\",\"price\":\"\u20ac2.99\",\"title\":\"Premium\"}";

    private static boolean unavailable;
    private static final List<String[]> purchases = new ArrayList<>();

    private InAppBillingService() {
    }

    public static int isBillingSupported(String packageName) {
        return unavailable ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_OK;
    }

    /** JSON details of each known SKU among the given ones. */
    public static List<String> getSkuDetails(List<String> skus) {
        List<String> details = new ArrayList<>();
        if (skus.contains("premium")) {
            details.add(PREMIUM_DETAILS);
        }
        return details;
    }

    /** Owned purchases, each as {purchase JSON, base64 signature}. */
    public static synchronized List<String[]> getPurchases() {
        // The list is shared by the whole process and kept until reset, not tied to an account as
        // Play's purchases are.
        return new ArrayList<>(purchases);
    }

    /** Result code of the purchase screen: the user cancels, nothing is bought. */
    public static int buy(String sku, String developerPayload) {
        return Activity.RESULT_CANCELED;
    }

    /** Test hook: records an owned purchase. */
    public static synchronized void recordPurchase(String purchaseJson, String signature) {
        purchases.add(new String[]{purchaseJson, signature});
    }

    /** Test hook: billing setup reports the service unavailable while set. */
    public static void setUnavailable(boolean value) {
        unavailable = value;
    }

    /** Test hook: no purchases, billing available. */
    public static synchronized void reset() {
        purchases.clear();
        unavailable = false;
    }
}
