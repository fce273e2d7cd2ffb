/*
 * Drives a bottom banner ad. The host activity supplies the ad view, its container and a close
 * button through setters, then calls loadAd. An AdEventListener attached on each load calls back
 * into showAd or setContainerVisibility once the load succeeds or fails. The closed flag, set when
 * the user taps close, blocks further loads and resumes until destroyAd or setClosed(false) clears
 * it. The three setters must run before loadAd, showAd or hideAd, since those use the views
 * without null checks, and the activity must implement AdHandlerController for loadAd to ask
 * whether ads are enabled.
 */
package com.eldanor.sidebar.util;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.eldanor.sidebar.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBannerController {

    /**
     * Implemented by the host activity; loadAd asks it on every call whether an ad may be
     * requested.
     */
    public interface AdHandlerController {

        boolean isAdEnabled();

    }

    private AppCompatActivity activity;
    private AdHandlerController handler;
    private String adUnitId;
    private AdView adView;
    private View container;
    private ImageButton closeButton;
    /**
     * True after the user taps close; loadAd and isResumable check it, and destroyAd resets it.
     */
    private boolean closed = false;

    public AdBannerController(AppCompatActivity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        // Ad gating comes from the activity itself; if the cast fails, the error is logged and
        // handler stays null.
        try {
            this.handler = (AdHandlerController) activity;
        } catch (ClassCastException ex) {
            Log.e(getClass().getSimpleName(), "class must implement AdHandlerController: " + activity, ex);
        }
    }

    /**
     * Marks the ad closed before hiding it, so a later loadAd or resumeAd does nothing; then
     * reports the cancel to analytics.
     */
    private void closeAd() {
        closed = true;
        hideAd();
        AnalyticsTracker.sendAdCancelled(activity, adUnitId);
    }

    /**
     * Hides container and button at once, then plays the slide-out on both. The ad view is paused
     * and destroyed only when the animation ends, so it stays alive while the animation runs.
     */
    void hideAd() {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (adView != null) {
                    adView.pause();
                    adView.destroy();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        container.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        container.startAnimation(anim);
        closeButton.startAnimation(anim);
    }

    void showAd() {
        // Makes both views visible and slides them in from the bottom; AdEventListener.onAdLoaded
        // calls this.
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        closeButton.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        container.startAnimation(anim);
        closeButton.startAnimation(anim);
    }

    public void loadAd() {
        // The container is hidden first, so it only becomes visible when the load succeeds and the
        // listener calls showAd.
        setContainerVisibility(View.GONE);

        if (closed || !handler.isAdEnabled()) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // A fresh listener is set before each request, so success and failure route back to this
        // controller.
        adView.setAdListener(new AdEventListener(activity, adUnitId, this));
        adView.loadAd(adRequest);
    }

    void setContainerVisibility(int visibility) {
        container.setVisibility(visibility);
        closeButton.setVisibility(visibility);
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAd() {
        if (isResumable()) {
            adView.resume();
        }
    }

    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Resetting closed lets the next loadAd request an ad again.
        closed = false;
    }

    private boolean isResumable() {
        return adView != null && !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    public void setContainer(View container) {
        this.container = container;
    }

    public void setCloseButton(ImageButton closeButton) {
        this.closeButton = closeButton;
        // The click listener is only attached when a button is given.
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
    }
}
