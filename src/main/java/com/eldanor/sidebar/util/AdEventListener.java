/*
 * Receives AdView load and interaction callbacks for one AdBannerController. A successful load
 * shows the banner, a failed load hides its container without animation, and opening the ad
 * reports a click to analytics with the ad unit id.
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;

public class AdEventListener extends AdListener {

    Context context;
    String adUnitId;
    AdBannerController adController;

    public AdEventListener(Context context, String adUnitId, AdBannerController adController) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adController = adController;
    }

    @Override
    public void onAdLoaded() {
        logEvent("onAdLoaded");
        adController.showAd();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        logEvent("onAdFailedToLoad: " + errorCode);
        // Hides without animation, keeping the hidden state that loadAd set before the request.
        adController.setContainerVisibility(View.GONE);
    }

    @Override
    public void onAdOpened() {
        logEvent("onAdOpened");
        AnalyticsTracker.sendAdClicked(context, adUnitId);
    }

    @Override
    public void onAdLeftApplication() {
        logEvent("onAdLeftApplication");
    }

    @Override
    public void onAdClosed() {
        logEvent("onAdClosed");
    }

    private void logEvent(String event) {
    }
}
