/*
 * Moves a CoordinatorLayout child upward while a Snackbar is shown: it declares Snackbar layouts
 * as dependencies and sets the child's vertical translation from the Snackbar's position each time
 * that changes.
 */
package com.eldanor.sidebar.ui.misc;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Evaluated once when the class loads; below Honeycomb no dependency is declared, so the child
     * never moves.
     */
    private static final boolean snackbarSupported =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public MoveUpwardBehavior() {
    }

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // reacts only to a snackbar
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return snackbarSupported && (dependency instanceof Snackbar.SnackbarLayout);
    }

    // keeps the view above the snackbar
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // With a 48 px Snackbar fully shown (translation 0), min(0, 0 - 48) = -48 lifts the child
        // 48 px. While it slides in at translation 48, the result is 0. Returning true reports
        // that the child changed.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
