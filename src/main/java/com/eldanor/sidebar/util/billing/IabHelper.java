/*
 * Wraps InAppBillingService with a callback API for setup, inventory queries and purchases. Each
 * operation calls the service at once on the caller's thread, then posts the listener call to a
 * main-thread Handler, so results always arrive later on the main thread. A purchase stores its
 * request code and listener in fields, and handleActivityResult consumes them once, so only one
 * purchase flow is pending at a time. getResponseDescription turns response codes into text, which
 * IabResult uses in its messages.
 */
package com.eldanor.sidebar.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service: setup, inventory queries and the purchase flow.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    /**
     * The index equals the response code: code 3 gives "3:Billing Unavailable".
     * getResponseDescription relies on this order.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeListener {
    }

    private final Context context;
    /**
     * Bound to the main looper, so every listener runs on the main thread, whichever thread
     * started the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * The remembered SKU list; refreshInventoryAsync reuses the last list given to
     * queryInventoryAsync.
     */
    private List<String> skus = new ArrayList<>();
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public IabHelper(Context context) {
        // Only the application context is kept, so the helper holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /** Purchases are checked against the app's key by {@link BillingSecurity#verifyPurchase}, not here. */
    public void setPublicKey(String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupListener listener) {
        // The response is read now; the listener is told in a posted Runnable, never during this
        // call.
        final int response = InAppBillingService.isBillingSupported(context.getPackageName());
        logDebug("Setup: " + getResponseDescription(response));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing is not available."));
            }
        });
    }

    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned purchases and, if asked, the details of the given SKUs (remembered for a refresh).
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        if (moreSkus != null) {
            // Copied, so later changes to the caller's list do not change what a refresh queries;
            // a null list keeps the previous one.
            skus = new ArrayList<>(moreSkus);
        }
        final Inventory inventory = new Inventory();
        IabResult result;
        try {
            for (String[] owned : InAppBillingService.getPurchases()) {
                // Each owned entry is JSON, then signature. The Purchase constructor throws on bad
                // JSON, which ends the loop and turns the result into IABHELPER_BAD_RESPONSE,
                // while the purchases read so far stay in the inventory.
                inventory.addPurchase(new Purchase(owned[0], owned[1]));
            }
            if (querySkuDetails) {
                for (String details : InAppBillingService.getSkuDetails(skus)) {
                    inventory.addSkuDetails(new SkuDetails(details));
                }
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        logDebug("Inventory: " + result);
        // A final copy so that the Runnable can capture it.
        final IabResult inventoryResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(inventoryResult, inventory);
            }
        });
    }

    public void refreshInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Starts buying the SKU; the outcome of Google Play's purchase screen comes to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode, PurchaseListener listener,
                                   String extraData) {
        logDebug("Launching purchase flow for " + sku);
        // Stored for handleActivityResult, which matches results by this code; a second launch
        // before the result replaces the first listener.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        final int resultCode = InAppBillingService.buy(sku, extraData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted call goes through handleActivityResult with the same request code, so
                // it passes the same checks as a result coming from an activity.
                handleActivityResult(requestCode, resultCode, null);
            }
        });
    }

    /**
     * @return true if the result belonged to the purchase flow and was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, or no flow pending, means the result is not ours: false lets the
        // caller handle it.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so the same result is never delivered twice and the
        // listener may start a new flow.
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        try {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
        } catch (JSONException | NullPointerException e) {
            response = IABHELPER_BAD_RESPONSE;
        }
        listener.onPurchaseFinished(new IabResult(response, "Purchase finished."), purchase);
        return true;
    }

    public static String getResponseDescription(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        // Outside the table: -1005 gives "-1005:User cancelled", -1002 gives "-1002:Bad response
        // received", and a code such as 12 gives "12:Unknown".
        return code + (code == IABHELPER_USER_CANCELLED ? ":User cancelled" : code == IABHELPER_BAD_RESPONSE
                ? ":Bad response received" : ":Unknown");
    }

    public void dispose() {
        logDebug("Disposing.");
        // With the listener dropped, any later purchase result makes handleActivityResult return
        // false.
        purchaseListener = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
