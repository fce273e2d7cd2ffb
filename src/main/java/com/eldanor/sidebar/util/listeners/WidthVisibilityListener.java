/*
 * Makes a view invisible whenever a layout pass leaves it narrower than the
 * sidebar_search_min_width dimension, and visible again once it is at least that wide.
 */
package com.eldanor.sidebar.util.listeners;

import android.animation.LayoutTransition;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.eldanor.sidebar.R;

public class WidthVisibilityListener implements View.OnLayoutChangeListener {

    private float minWidth;

    public WidthVisibilityListener(View view) {
        this.minWidth = view.getResources().getDimension(R.dimen.sidebar_search_min_width);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateVisibility(v, false);
    }

    private void updateVisibility(View view, boolean animate) {
        int newVisibility = view.getWidth() < minWidth ? View.INVISIBLE : View.VISIBLE;
        // Visibility is set only when it changes, so repeated layout passes do no work.
        if (view.getVisibility() != newVisibility) {
            // Before the view's first layout, the parent's CHANGING animation is turned off around
            // the change so the initial state appears without animating, then turned back on.
            if (ViewCompat.isLaidOut(view)) {
                view.setVisibility(newVisibility);
            } else {
                // change the visibility without running the parent's CHANGING transition
                ((ViewGroup) view.getParent()).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
                view.setVisibility(newVisibility);
                ((ViewGroup) view.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }
}
