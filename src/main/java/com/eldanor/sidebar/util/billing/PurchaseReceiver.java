/*
 * Broadcast receiver that passes every intent it gets to a single listener as a purchases-changed
 * event, without reading the intent.
 */
package com.eldanor.sidebar.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's PURCHASES_UPDATED broadcast and tells its listener that purchases changed.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    public interface BillingListener {

        void onPurchasesChanged();
    }

    /**
     * Set once at construction and never null-checked, so a null listener fails on the first
     * broadcast.
     */
    private final BillingListener listener;

    public PurchaseReceiver(BillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPurchasesChanged();
    }
}
