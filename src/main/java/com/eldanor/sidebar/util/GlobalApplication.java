/*
 * Application object holding process-wide state: the analytics Tracker, the premium flag, and the
 * listeners told when that flag changes. onCreate starts in-app billing setup. Once setup
 * succeeds, it registers PurchaseReceiver for purchase updates and queries the inventory, and each
 * inventory result sets premium from a verified "premium" purchase. Later queries run through
 * queryPurchases or onPurchasesChanged and reuse the same inventory listener. It also starts the
 * initialization service while first-run or app-label setup is pending, and initializes MobileAds.
 */
package com.eldanor.sidebar.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.billing.BillingSecurity;
import com.eldanor.sidebar.util.billing.IabHelper;
import com.eldanor.sidebar.util.billing.IabResult;
import com.eldanor.sidebar.util.billing.Inventory;
import com.eldanor.sidebar.util.billing.PremiumListener;
import com.eldanor.sidebar.util.billing.Purchase;
import com.eldanor.sidebar.util.billing.PurchaseReceiver;
import com.eldanor.sidebar.util.services.AppInitializationService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class GlobalApplication extends Application implements PurchaseReceiver.BillingListener {

    private Tracker tracker;
    /**
     * False until the first inventory query succeeds, so early callers of isPremium see
     * non-premium.
     */
    private boolean premium = false;
    List<PremiumListener> listeners = new ArrayList<>();
    IabHelper billingHelper;
    PurchaseReceiver purchaseReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        Preferences.getInstance().updateAnalyticsSetting(this);
        // The value from Utils.getConfigValue goes through xorString with 2 and is given to the
        // billing helper as its public key.
        final String base64EncodedPublicKey = Utils.xorString(Utils.getConfigValue(this,
                ""), 2);

        billingHelper = new IabHelper(this);
        billingHelper.setPublicKey(base64EncodedPublicKey);
        billingHelper.enableDebugLogging(false);

        // Setup is asynchronous; onCreate goes on to initServices without waiting.
        billingHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    if (billingHelper == null) return;

                    // Runs only after a successful setup; if setup fails, no receiver is
                    // registered and no inventory query starts here.
                    purchaseReceiver = new PurchaseReceiver(GlobalApplication.this);
                    IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    GlobalApplication.this.registerReceiver(purchaseReceiver, intentFilter);

                    billingHelper.queryInventoryAsync(purchaseListener);
                }
            }
        });

        initServices();
    }

    private void initServices() {
        // Starts the service when either flag is not yet set.
        if(!Preferences.getInstance().isFirstRunInitialized(this)
                || !Preferences.getInstance().isAppLabelInitialized(this)){
            Intent intent = new Intent(this, AppInitializationService.class);
            startService(intent);
        }

        MobileAds.initialize(getApplicationContext(), "");
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Created lazily from the analytics XML config; synchronized so concurrent first calls
        // create one tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here because attachBaseContext runs before onCreate.
        MultiDex.install(this);
    }

    protected boolean isPremium() {
        return this.premium;
    }

    protected void queryPurchases() {
        billingHelper.queryInventoryAsync(purchaseListener);
    }

    IabHelper.InventoryListener purchaseListener = new IabHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query leaves premium unchanged.
            if (billingHelper == null || result.isFailure()) return;

            boolean isPremium = false;

            Purchase premiumPurchase = inventory.getPurchase("premium");
            if (premiumPurchase != null && BillingSecurity.verifyPurchase(premiumPurchase, getBaseContext())) {
                isPremium = true;
            }

            // Listeners hear only about changes; a query that confirms the known state notifies
            // nobody.
            if (isPremium != premium) {
                premium = isPremium;
                notifyListeners();
            }
        }
    };

    @Override
    public void onPurchasesChanged() {
        billingHelper.queryInventoryAsync(purchaseListener);
    }

    public void addListener(PremiumListener listener) {
        // Duplicate registrations are ignored, so each listener is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PremiumListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        if (listeners != null && listeners.size() > 0) {
            for (PremiumListener listener : listeners) {
                listener.setPremiumChecked(premium);
            }
        }
    }
}
